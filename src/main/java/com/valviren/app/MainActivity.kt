package com.valviren.app

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /** JS module name. */
  override fun getMainComponentName(): String = "TBFCustomer"

  override fun onCreate(savedInstanceState: Bundle?) {
    // Hold the native splash until JS signals it is ready (splashReady).
    // Safety: never hide later than 6s so a missed signal can't strand the user on splash.
    // Timed off SystemClock.uptimeMillis (monotonic) so wall-clock changes don't affect it.
    val start = SystemClock.uptimeMillis()
    installSplashScreen().setKeepOnScreenCondition {
      // Rechecked while the splash shows, and true keeps it up. Once 6000 ms have passed it
      // returns false even if splashReady was never set.
      !splashReady && SystemClock.uptimeMillis() - start < 6000
    }
    // Capture the URL from the launch intent before super.onCreate()
    takeUrl(intent)
    // Passes null, so no saved instance state is restored when the activity is recreated.
    super.onCreate(null)
  }

  // New intent delivered to the running activity — take its URL as well.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Makes later getIntent() calls return this newer intent.
    setIntent(intent)
    takeUrl(intent)
  }

  private fun takeUrl(i: Intent?) {
    val u = i?.getStringExtra("open_url") ?: return
    pendingUrl = u
    i.removeExtra("open_url") // consume once
  }

  /** Returns the default ReactActivityDelegate, with Fabric enabled per the new-architecture flag. */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.fabricEnabled)

  companion object {
    /** URL taken from the "open_url" intent extra, waiting to be opened. */
    @Volatile var pendingUrl: String? = null
    /** Set once JS is ready for the splash to be hidden. */
    @Volatile var splashReady: Boolean = false
  }
}
