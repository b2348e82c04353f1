package com.valviren.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import java.io.File

class MainApplication : Application(), ReactApplication {
  companion object {
    /** Name of the bundle folder actually running this launch (null = shipped APK asset). */
    @JvmStatic var runningBundle: String? = null
  }

  /**
   * Lazy, so bundleForLaunch runs once per process, and each run counts as one launch try for an
   * unhealthy bundle.
   */
  override val reactHost: ReactHost by lazy {
    // Over-the-air bundles: if an activated bundle exists, load that instead of the APK asset.
    val bundlePath = Ota.bundleForLaunch(applicationContext)
    // Record which bundle folder is running this launch.
    runningBundle = bundlePath?.let { File(it).parentFile?.name }
    getDefaultReactHost(
        context = applicationContext,
        packageList =
            PackageList(this).packages.apply {
              add(CustomerPackage())
            },
        jsBundleFilePath = bundlePath,
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
