/*
 * Launching through the manifest must reach MainActivity in MainApplication with CustomerNative
 * registered under that name, and, with no OTA bundle running, the host loads the APK's own
 * bundle.
 */
package com.valviren.app

import com.facebook.react.APK_BUNDLE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test
  fun launchStartsTheComponentWithCustomerNativeOnTheApkBundle() {
    val activity = launch().get()
    assertTrue(activity is MainActivity)
    assertTrue(activity.application is MainApplication)
    val host = reactHost()
    assertEquals("TBFCustomer", host.mainComponent)
    assertTrue(host.nativeModules["CustomerNative"] is CustomerModule)
    assertNull(MainApplication.runningBundle)
    assertEquals(APK_BUNDLE, host.jsBundle)
  }
}
