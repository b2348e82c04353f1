// What the tests and the start share: Android's part (the launch, the device's own apps) and the
// JavaScript app's (the module it calls, a Promise).
package com.valviren.app

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import java.util.concurrent.CompletableFuture
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Application get() = RuntimeEnvironment.getApplication()

/** The device's apps that the app starts; starting anything else fails, as on a phone. */
fun device() {
  shadowOf(app).checkActivities(true)
  val pm = shadowOf(app.packageManager)
  fun handles(name: String, filter: IntentFilter) {
    val c = ComponentName("android.device", name)
    pm.addActivityIfNotPresent(c)
    pm.addIntentFilterForActivity(c, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
  }
  handles("Browser", IntentFilter(Intent.ACTION_VIEW).apply {
    addCategory(Intent.CATEGORY_BROWSABLE)
    addDataScheme("http")
    addDataScheme("https")
  })
  handles("NotificationSettings", IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS))
  handles("InstallSettings", IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
    addDataScheme("package")
  })
  handles("Installer", IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive").apply {
    addDataScheme("content")
  })
}

/** Launches the app as Android does: the manifest's launch activity, with an open_url extra. */
fun launch(openUrl: String? = null): ActivityController<Activity> {
  device()
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  openUrl?.let { intent.putExtra("open_url", it) }
  @Suppress("UNCHECKED_CAST")
  val activity = Class.forName(intent.component!!.className) as Class<Activity>
  return Robolectric.buildActivity(activity, intent).setup()
}

fun reactHost() = (app as ReactApplication).reactHost

/** The CustomerNative module that the app registered in its React host. */
fun customerNative() = reactHost().nativeModules.getValue("CustomerNative") as CustomerModule

/** Calls a module method with a Promise, as JavaScript does, and waits for its answer. */
fun call(method: (Promise) -> Unit) = Answer().also(method).await()

/** A Promise as JavaScript holds it: "resolve" to the value, or "reject code" to the message. */
class Answer : Promise {
  private val settled = CompletableFuture<Pair<String, Any?>>()

  override fun resolve(value: Any?) {
    settled.complete("resolve" to value)
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    settled.complete("reject $code" to message)
  }

  /** Waits for the answer, running the main thread's work meanwhile. */
  fun await(): Pair<String, Any?> {
    val end = System.currentTimeMillis() + 120_000
    while (!settled.isDone) {
      check(System.currentTimeMillis() < end) { "no answer" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return settled.get()
  }
}
