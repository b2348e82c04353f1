/*
 * Stand-in for React Native (an engine and renderer that can't run here): no JavaScript runs and
 * no view is drawn. It keeps what the app's code joins: the activity and its delegate start the
 * application's React host, which makes the ReactApplicationContext and every package's native
 * modules, kept by name, and knows which bundle it would run.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

abstract class ReactActivity : Activity() {
  protected abstract fun getMainComponentName(): String?

  protected abstract fun createReactActivityDelegate(): ReactActivityDelegate

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    createReactActivityDelegate().onCreate()
  }
}

open class ReactActivityDelegate(
    private val activity: Activity,
    private val mainComponentName: String?,
) {
  fun onCreate() {
    (activity.application as ReactApplication).reactHost.start(mainComponentName)
  }
}

interface ReactApplication {
  val reactHost: ReactHost
}

/** The APK's own bundle, loaded when no bundle file is given. */
const val APK_BUNDLE = "assets://index.android.bundle"

class ReactHost(
    private val context: Context,
    private val packages: List<ReactPackage>,
    /** The bundle this host runs: an OTA file, else [APK_BUNDLE]. */
    val jsBundle: String,
) {
  var mainComponent: String? = null
    private set
  var reactContext: ReactApplicationContext? = null
    private set
  val nativeModules = LinkedHashMap<String, NativeModule>()

  fun start(component: String?) {
    mainComponent = component
    if (reactContext != null) return
    val ctx = ReactApplicationContext(context)
    for (p in packages) for (m in p.createNativeModules(ctx)) nativeModules[m.getName()] = m
    reactContext = ctx
  }
}

/** The autolinked packages: none here. */
class PackageList(application: Application) {
  val packages = ArrayList<ReactPackage>()
}

object ReactNativeApplicationEntryPoint {
  /** Loads React Native's native libraries: there are none in this stand-in. */
  fun loadReactNative(context: Context) {}
}

interface ReactPackage {
  fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>>
}
