/*
 * Stand-in for Firebase Messaging, Google's push service, which can't be reached here: no server
 * and no messages. The push token is made on this device, once a process.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
  val token: Task<String>
    get() = Tasks.forResult(id)

  companion object {
    private val id = UUID.randomUUID().toString()
    private val instance = FirebaseMessaging()

    @JvmStatic fun getInstance() = instance
  }
}

abstract class FirebaseMessagingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null
}
