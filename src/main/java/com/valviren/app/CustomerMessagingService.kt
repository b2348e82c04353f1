package com.valviren.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService

// Receives the app's push messages; owns the notification channel they are shown on.
class CustomerMessagingService : FirebaseMessagingService() {
  companion object {
    const val CHANNEL_ID = "tbf_customer"

    /** Creates the app's notification channel once; Android before 8.0 has no channels. */
    fun ensureChannel(ctx: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return
      nm.createNotificationChannel(
          NotificationChannel(
              CHANNEL_ID, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
    }
  }
}
