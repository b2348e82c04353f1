/*
 * Each test launches the app through its manifest and drives the registered CustomerNative module
 * as the JavaScript side would, checking what call resolves and, where the module opens something,
 * the next intent the shadow application recorded. launch also runs device(), so only the browser,
 * settings and installer activities it registers can be started, and an intent nothing handles
 * fails instead of being recorded.
 */
package com.valviren.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 2 to 8, through the app as it is joined.
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  /** The observer of the launched activity's content: a held pre-draw keeps the splash up. */
  private fun launchedContent() =
      launch().get().findViewById<View>(android.R.id.content)!!.viewTreeObserver

  @Test
  fun splashStaysUntilSplashReadyOrSixSeconds() {
    // splashReady is set on MainActivity itself, so it is reset before each launch and a value
    // left by an earlier launch cannot decide this one.
    MainActivity.splashReady = false
    val signalled = launchedContent()
    // dispatchOnPreDraw returns true while a pre-draw listener cancels the frame, which is how the
    // held splash shows; after splashReady() it returns false.
    assertTrue(signalled.dispatchOnPreDraw())
    customerNative().splashReady()
    assertFalse(signalled.dispatchOnPreDraw())

    MainActivity.splashReady = false
    val timed = launchedContent()
    assertTrue(timed.dispatchOnPreDraw())
    // idleFor moves the main looper's clock six seconds on and runs what was posted for that span,
    // so the timeout alone releases the splash.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    assertFalse(timed.dispatchOnPreDraw())
  }

  @Test
  fun launchUrlIsHandedOverOnceThenTheNewIntents() {
    val activity = launch("https://example.org/a")
    val m = customerNative()
    // The launch URL is handed over once: a second call resolves null, and a URL delivered through
    // newIntent is handed over again.
    assertEquals("resolve" to "https://example.org/a", call { m.consumeOpenUrl(it) })
    assertEquals("resolve" to null, call { m.consumeOpenUrl(it) })
    activity.newIntent(Intent().putExtra("open_url", "https://example.org/b"))
    assertEquals("resolve" to "https://example.org/b", call { m.consumeOpenUrl(it) })
  }

  @Test
  fun constantsComeFromTheManifest() {
    launch()
    val c = customerNative().getConstants()
    assertEquals("1.0.0", c["versionName"])
    // versionCode comes back as the Double 1.0, and otaVersion is an empty string on this launch
    // with no update installed.
    assertEquals(1.0, c["versionCode"])
    assertEquals("", c["otaVersion"])
  }

  @Test
  fun pushTokenResolvesAndTheChannelExists() {
    launch()
    val (how, token) = call { customerNative().pushToken(it) }
    assertEquals("resolve", how)
    assertTrue((token as String).isNotEmpty())
    val nm = app.getSystemService(NotificationManager::class.java)!!
    assertNotNull(nm.getNotificationChannel(CustomerMessagingService.CHANNEL_ID))
  }

  @Test
  fun notificationsFollowTheSystemAndOpenTheAppsSettings() {
    launch()
    val m = customerNative()
    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    nm.setNotificationsEnabled(true)
    assertEquals("resolve" to true, call { m.notificationsAllowed(it) })
    nm.setNotificationsEnabled(false)
    assertEquals("resolve" to false, call { m.notificationsAllowed(it) })
    m.openNotificationSettings()
    val i = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.action)
    assertEquals(app.packageName, i.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun outsideLinksOpenSafelyWithFallbacks() {
    launch()
    val m = customerNative()
    fun open(url: String): Intent? {
      assertEquals("resolve" to true, call { m.openExternal(url, it) })
      return shadowOf(app).nextStartedActivity
    }
    assertEquals("https://example.org/a", open("https://example.org/a")!!.dataString)
    val fallback = "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Ffb;"
    // Scheme nope has no handler among device()'s activities, so the S. string extra, the encoded
    // fallback URL, opens in the browser; without a fallback the next check expects the Play Store
    // page for the package.
    assertEquals("https://example.org/fb",
        open("intent://x#Intent;scheme=nope;package=com.x;${fallback}end")!!.dataString)
    assertEquals("https://play.google.com/store/apps/details?id=com.x",
        open("intent://x#Intent;scheme=nope;package=com.x;end")!!.dataString)
    val named = open("intent://example.org/p#Intent;scheme=https;component=com.x/.A;end")!!
    assertEquals("https://example.org/p", named.dataString)
    // The named component is dropped, so the browser resolves the https link instead of com.x/.A.
    assertNull(named.component)
    assertEquals("resolve" to false, call { m.openExternal("intent:#Intent;bad", it) })
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun installIdStaysAndReportedFollowsSetInstallReported() {
    launch()
    val m = customerNative()
    val first = call { m.installInfo(it) }.second as Map<*, *>
    assertEquals(false, first["reported"])
    m.setInstallReported()
    val second = call { m.installInfo(it) }.second as Map<*, *>
    assertEquals(first["id"], second["id"])
    assertEquals(true, second["reported"])
  }
}
