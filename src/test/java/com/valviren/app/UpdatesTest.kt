/*
 * Tests over-the-air bundles, restart and APK downloads against a loopback HTTP server whose
 * content, hit counts and forced 500s each test sets through files, hits and failures. install
 * serves a zip at /<version>.zip and passes its SHA-256 to installUpdate. relaunch builds a new
 * MainApplication on the same base context, so the stored state picks the bundle, read back
 * through MainApplication.runningBundle. Each test calls launch first so the React host and
 * CustomerNative exist.
 */
package com.valviren.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// Jobs 9 to 11: downloads come from a server on this machine.
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
  private val files = ConcurrentHashMap<String, ByteArray>()
  private val hits = ConcurrentHashMap<String, Int>()
  /** How many requests fail with 500 before the server serves. */
  @Volatile private var failures = 0
  /**
   * Port 0 lets the system pick a free port, read back through server.address in url.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  init {
    server.createContext("/") { ex ->
      hits.merge(ex.requestURI.path, 1, Int::plus)
      val body = files[ex.requestURI.path]
      // Each pending failure answers one request with 500 and counts down; after that, unknown
      // paths get 404 and served ones 200.
      val code = if (failures > 0) 500.also { failures-- } else if (body == null) 404 else 200
      ex.sendResponseHeaders(code, if (code == 200) body!!.size.toLong() else -1)
      if (code == 200) ex.responseBody.write(body)
      ex.close()
    }
    server.start()
  }

  @After fun stop() = server.stop(0)

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  private fun serve(path: String, body: ByteArray) = url(path).also { files[path] = body }

  private fun sha256(b: ByteArray) =
      MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

  private fun zip(vararg entries: String) =
      ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
          for (name in entries) {
            z.putNextEntry(ZipEntry(name))
            z.write("// $name".toByteArray())
          }
        }
      }.toByteArray()

  /** The next launch after a restart: a new MainApplication builds its React host on first use. */
  private fun relaunch() =
      MainApplication().also {
        // attach is hidden on Application, so it is called by reflection with the running app's
        // base context, giving the new instance the same files.
        ReflectionHelpers.callInstanceMethod<Any>(
            it, "attach", ClassParameter.from(Context::class.java, app.baseContext))
        it.reactHost
      }

  private fun install(version: String, body: ByteArray = zip(Ota.BUNDLE), sum: String = sha256(body)) =
      call { customerNative().installUpdate(serve("/$version.zip", body), sum, version, it) }

  private fun otaInfo() = call { customerNative().otaInfo(it) }.second as Map<*, *>

  @Test
  fun otaBundleRunsNextLaunchThenStaysOrRollsBack() {
    launch()
    // installUpdate resolves the version, which is active at once but only runs after relaunch.
    assertEquals("resolve" to "2", install("2"))
    assertEquals("2", otaInfo()["active"])
    val host = relaunch().reactHost
    assertEquals("2", MainApplication.runningBundle)
    assertEquals(File(Ota.versionDir(app, "2"), Ota.BUNDLE).absolutePath, host.jsBundle)
    // A stray version directory beside the running one; after markHealthy and the rejected install
    // only "2" is left.
    File(Ota.dir(app), "1").mkdirs()
    customerNative().markHealthy()
    // A version of only dots names ota itself, so it rejects and the kept bundle stays.
    assertEquals("reject update_failed", install(".").first)
    assertEquals(listOf("2"), Ota.dir(app).list()!!.toList())

    assertEquals("resolve" to "3", install("3"))
    // Without markHealthy, version 3 runs on two relaunches and the third falls back to 2,
    // recording 3 as rolled back and deleting its directory.
    relaunch()
    relaunch()
    assertEquals("3", MainApplication.runningBundle)
    relaunch()
    assertEquals("2", MainApplication.runningBundle)
    assertEquals(mapOf("running" to "2", "active" to "2", "rolledBack" to "3"), otaInfo())
    assertFalse(Ota.versionDir(app, "3").exists())

    // A new native build drops every bundle.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
    // The package now reports longVersionCode 2, so this relaunch runs no OTA bundle and removes
    // the whole ota directory.
    relaunch()
    assertNull(MainApplication.runningBundle)
    assertFalse(Ota.dir(app).exists())
  }

  @Test
  fun badUpdatesRejectAndLeaveNothing() {
    launch()
    // Each fails a different way: wrong checksum, an entry climbing out with ../, no Ota.BUNDLE in
    // the zip, a version containing a slash, and a path the server answers with 404.
    val rejects = listOf(
        install("4", sum = sha256(byteArrayOf(1))),
        install("5", zip("../x", Ota.BUNDLE)),
        install("6", zip("other.js")),
        install("a/b"),
        call { customerNative().installUpdate(url("/7.zip"), "", "7", it) })
    rejects.forEach { assertEquals("reject update_failed", it.first) }
    assertTrue(rejects.last().second.toString().contains("404"))
    // The ota directory ends empty and the ../x entry is not written into filesDir.
    assertEquals(emptyList<String>(), Ota.dir(app).list()!!.toList())
    assertFalse(File(app.filesDir, "x").exists())
  }

  @Suppress("DEPRECATION") // the one way to refuse the exit on JDK 17
  @Test
  fun restartStartsTheLaunchActivityInAFreshTaskThenExits() {
    launch()
    val before = System.getSecurityManager()
    // The manager allows every permission but throws on exit, so restart's exit surfaces as a
    // SecurityException instead of ending the test JVM; finally restores the old manager.
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: java.security.Permission) {}

      override fun checkExit(status: Int) = throw SecurityException("exit $status")
    })
    try {
      assertThrows(SecurityException::class.java) { customerNative().restart() }
    } finally {
      System.setSecurityManager(before)
    }
    // The launch activity was started before the exit, in a fresh task: NEW_TASK and CLEAR_TASK
    // are both set.
    val i = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, i.component!!.className)
    val fresh = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    assertEquals(fresh, i.flags and fresh)
  }

  @Test
  fun apkDownloadsWithProgressIsReusedAndInstalled() {
    launch()
    val m = customerNative()
    val events = mutableListOf<Map<*, *>>()
    reactHost().reactContext!!.deviceEventListener = { name, data ->
      if (name == "apkProgress") synchronized(events) { events += data as Map<*, *> }
    }
    val apk = ByteArray(300_000) { it.toByte() }
    val url = serve("/app.apk", apk)
    val path = File(app.cacheDir, "apk/TBF-2.0.apk").absolutePath
    assertEquals("resolve" to path, call { m.downloadApk(url, sha256(apk), "2.0", it) })
    assertEquals(mapOf("done" to 300_000.0, "total" to 300_000.0), events.last())
    assertEquals("resolve" to path, call { m.downloadApk(url, sha256(apk), "2.0", it) })
    // The second call for the same version and checksum returns the kept TBF-2.0.apk, so the
    // server is hit only once.
    assertEquals(1, hits["/app.apk"])

    assertEquals("resolve" to null, call { m.installApk(path, it) })
    val i = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, i.action)
    // The APK is shared through a content URI under the app's apkfiles authority with read
    // permission granted; a file outside cache/apk is refused.
    assertTrue(i.dataString!!.startsWith("content://com.valviren.app.apkfiles/"))
    assertEquals("application/vnd.android.package-archive", i.type)
    assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val outside = File(app.cacheDir, "x.apk").apply { writeBytes(apk) }.path
    assertEquals("reject install_failed", call { m.installApk(outside, it) }.first)

    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals("resolve" to false, call { m.canInstallApks(it) })
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("resolve" to true, call { m.canInstallApks(it) })
    m.openInstallSettings()
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.valviren.app", settings.dataString)
  }

  @Test
  fun apkDownloadRetriesAFailureAndRejectsABadChecksum() {
    launch()
    val m = customerNative()
    val apk = byteArrayOf(1, 2, 3)
    val url = serve("/app.apk", apk)
    // One 500 comes before the file: the download retries, so the path is hit twice.
    failures = 1
    assertEquals("resolve", call { m.downloadApk(url, sha256(apk), "3", it) }.first)
    assertEquals(2, hits["/app.apk"])
    assertEquals("reject apk_failed", call { m.downloadApk(url, sha256(byteArrayOf()), "4", it) }.first)
    // After the bad checksum cache/apk is empty, including the file downloaded for version 3.
    assertEquals(emptyList<String>(), File(app.cacheDir, "apk").list()!!.toList())
  }
}
