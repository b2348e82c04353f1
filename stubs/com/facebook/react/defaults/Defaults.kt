/* Stand-in for React Native's default entry points (see com.facebook.react.ReactNative.kt). */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.APK_BUNDLE
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled = true
}

/**
 * fabricEnabled is ignored here; React Native's delegate uses it to enable Fabric rendering.
 */
class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultReactHost {
  fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsBundleFilePath: String? = null,
  ): ReactHost = ReactHost(context, packageList, jsBundleFilePath ?: APK_BUNDLE)
}
