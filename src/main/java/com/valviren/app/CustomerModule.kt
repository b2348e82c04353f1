/*
 * Connects the React Native JavaScript layer, under the module name CustomerNative, to Android
 * services: push token and notification settings, a launch URL handed over by MainActivity,
 * opening outside links, a per-install id, over-the-air JavaScript bundle updates, and in-app APK
 * updates. Each bridge method answers through its Promise or has no result. Both update flows run
 * on new threads and share the private download helper, which writes the response to a file while
 * feeding every byte into a SHA-256 digest, so the checksum is known without reading the file
 * again. For APKs, JavaScript calls downloadApk and then passes the returned path to installApk,
 * which only accepts files under cache/apk.
 */
package com.valviren.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * Apart from lastProgress, this class holds no state; persistent values live in the tbf_customer
 * preferences and in static fields on MainActivity and MainApplication.
 */
class CustomerModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName() = "CustomerNative"

    /**
     * versionCode is sent as a Double because bridge numbers are doubles, and a missing
     * versionName or running bundle becomes an empty string instead of null.
     */
    override fun getConstants(): Map<String, Any?> {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return mapOf(
            "siteUrl" to "https://www.lender.example",
            "apiUrl" to "https://api.lender.example",
            "versionName" to (pi.versionName ?: ""),
            "versionCode" to pi.longVersionCode.toDouble(),
            "qa" to false,
            "debug" to false,
            "otaVersion" to (MainApplication.runningBundle ?: "")
        )
    }

    @ReactMethod
    fun pushToken(promise: Promise) {
        CustomerMessagingService.ensureChannel(ctx)
        // The listener runs later, off this call; a failed task or a null token rejects with code
        // push.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null)
                promise.resolve(task.result)
            else
                promise.reject("push", task.exception?.message ?: "No push token")
        }
    }

    @ReactMethod
    fun notificationsAllowed(promise: Promise) {
        promise.resolve(NotificationManagerCompat.from(ctx).areNotificationsEnabled())
    }

    @ReactMethod
    fun openNotificationSettings() {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    @ReactMethod
    fun consumeOpenUrl(promise: Promise) {
        // The URL is read and then cleared, so it is delivered once; a second call resolves null
        // until MainActivity stores a new one.
        val url = MainActivity.pendingUrl
        MainActivity.pendingUrl = null
        promise.resolve(url)
    }

    @ReactMethod
    fun splashReady() {
        // This method only ever sets the flag to true.
        MainActivity.splashReady = true
    }

    @ReactMethod
    fun openExternal(url: String, promise: Promise) {
        try {
            if (url.startsWith("intent:")) {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Adding BROWSABLE and clearing the component and selector make the parsed intent
                // resolve like a web link, not reach an explicit component named inside the URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null

                try {
                    ctx.startActivity(intent)
                    promise.resolve(true)
                } catch (e: ActivityNotFoundException) {
                    // Fallback order: the browser_fallback_url extra, then the Play Store page for
                    // the intent's package, else false; an intent URI with package com.x and no
                    // fallback extra opens the store page for com.x.
                    val fallback = intent.getStringExtra("browser_fallback_url")
                        ?: intent.`package`?.let { "https://play.google.com/store/apps/details?id=$it" }
                    if (fallback != null) {
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(fallback))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        promise.resolve(true)
                    } else promise.resolve(false)
                }
            } else {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                promise.resolve(true)
            }
        } catch (_: Exception) {
            // A malformed URI, a missing handler for a plain URL or a failing fallback resolves
            // false instead of rejecting.
            promise.resolve(false)
        }
    }

    /**
     * A getter, so the preferences are looked up again on every use.
     */
    private val prefs get() =
        ctx.getSharedPreferences("tbf_customer", android.content.Context.MODE_PRIVATE)

    @ReactMethod
    fun installInfo(promise: Promise) {
        // The id is created on the first call and kept; apply writes in the background, but this
        // call returns the in-memory value.
        var id = prefs.getString("install_id", null)
        if (id == null) {
            id = java.util.UUID.randomUUID().toString()
            prefs.edit().putString("install_id", id).apply()
        }
        promise.resolve(Arguments.createMap().also {
            it.putString("id", id)
            // Stays false until setInstallReported has been called.
            it.putBoolean("reported", prefs.getBoolean("install_reported", false))
        })
    }

    @ReactMethod
    fun setInstallReported() {
        prefs.edit().putBoolean("install_reported", true).apply()
    }

    @ReactMethod
    fun otaInfo(promise: Promise) {
        val s = Ota.state(ctx)
        promise.resolve(Arguments.createMap().also {
            it.putString("running", MainApplication.runningBundle)
            // Both values come from Ota.state cast to nullable strings, so either may reach
            // JavaScript as null.
            it.putString("active", s["active"] as String?)
            it.putString("rolledBack", s["rolledBack"] as String?)
        })
    }

    @ReactMethod
    fun markHealthy() {
        // runningBundle may be null here, and it is passed unchanged.
        Ota.markHealthy(ctx, MainApplication.runningBundle)
    }

    // Downloads the update zip, checks its SHA-256, extracts it into the
    // version's directory, activates it and resolves with the version.
    @ReactMethod
    fun installUpdate(url: String, sha256: String, version: String, promise: Promise) {
        // Work runs on a new thread, so the promise is settled from that thread.
        Thread {
            // Both paths are computed before the try so the catch and finally blocks can clean
            // them up, which they do only for a valid version, the one kind that names a file
            // and folder of its own inside ota.
            val zipFile = File(Ota.dir(ctx), "tmp-$version.zip")
            val target = Ota.versionDir(ctx, version)
            // The version becomes part of file and directory names, so it must be 1 to 40
            // letters, digits, dots, underscores or hyphens, and not only dots (. and .. name
            // ota itself and its parent); 1.2.3 passes, a/b and .. fail.
            val valid = version.matches(Regex("^(?!\\.+$)[A-Za-z0-9._-]{1,40}$"))
            try {
                if (!valid) {
                    throw Exception("bad version")
                }
                Ota.dir(ctx).mkdirs()
                val md = MessageDigest.getInstance("SHA-256")
                // The progress callback is empty, so bundle updates emit no apkProgress events.
                download(url, zipFile, md) { _, _ -> }
                // Each byte becomes two lowercase hex digits (byte 10 gives 0a), giving 64
                // characters that are compared without regard to case.
                val digest = md.digest().joinToString("") { "%02x".format(it) }
                if (!digest.equals(sha256, ignoreCase = true)) {
                    throw Exception("the download is damaged (checksum)")
                }
                // only a fully verified zip ever gets extracted
                target.deleteRecursively()
                target.mkdirs()
                // The trailing separator stops a sibling such as v1-x from passing the prefix test
                // for v1; an entry ../v2/a resolves outside root and fails.
                val root = target.canonicalPath + File.separator
                ZipInputStream(FileInputStream(zipFile)).use { zin ->
                    while (true) {
                        val entry = zin.nextEntry ?: break
                        val out = File(target, entry.name)
                        // The check runs before anything is written for the entry, so a rejected
                        // entry leaves no file outside the target.
                        if (!out.canonicalPath.startsWith(root)) {
                            throw Exception("bad file in update")
                        }
                        if (entry.isDirectory) {
                            out.mkdirs()
                        } else {
                            out.parentFile?.mkdirs()
                            // copyTo reads only until the end of the current entry.
                            FileOutputStream(out).use { zin.copyTo(it) }
                        }
                    }
                }
                // The bundle file must be at the top level of the archive.
                if (!File(target, Ota.BUNDLE).exists()) {
                    throw Exception("the update has no app code")
                }
                // Activation happens only after every entry is written and the bundle file is
                // found.
                Ota.activate(ctx, version)
                promise.resolve(version)
            } catch (e: Exception) {
                if (valid) target.deleteRecursively() // never leave a partial bundle dir
                promise.reject("update_failed", e.message ?: "update failed", e)
            } finally {
                // The zip is removed on success and on failure.
                if (valid) zipFile.delete()
            }
        }.start()
    }

    // Relaunches the app in a fresh task, then exits this process.
    @ReactMethod
    fun restart() {
        // Without a launch intent the method returns silently and the process keeps running.
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
        // CLEAR_TASK together with NEW_TASK removes the existing activities before the launch
        // activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        ctx.startActivity(intent)
        Runtime.getRuntime().exit(0)
    }

    /**
     * NativeEventEmitter in JavaScript calls addListener and removeListeners; events are sent with
     * emitDeviceEvent, so neither needs to keep any records.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Double) {}

    /**
     * Time in milliseconds when the last apkProgress event was sent.
     */
    private var lastProgress = 0L

    private fun progress(done: Long, total: Long) {
        val now = System.currentTimeMillis()
        // At most one event every 250 ms, except that done reaching total always emits. When the
        // length is unknown, total is -1, done < total is never true, and every chunk emits.
        if (now - lastProgress < 250 && done < total) return
        lastProgress = now
        val p = Arguments.createMap()
        p.putDouble("done", done.toDouble())
        p.putDouble("total", total.toDouble())
        ctx.emitDeviceEvent("apkProgress", p)
    }

    /**
     * The file is overwritten from the start, and md receives exactly the bytes written, so
     * callers must reset the digest before a retry.
     */
    private fun download(url: String, to: File, md: MessageDigest, onProgress: (Long, Long) -> Unit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20000
        conn.readTimeout = 60000
        // HttpURLConnection follows redirects only within the same protocol.
        conn.instanceFollowRedirects = true
        // Any status other than 200 throws, with the code in the message.
        // Disconnecting closes the socket that the unread error body still holds.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            val code = conn.responseCode
            conn.disconnect()
            throw Exception("download failed ($code)")
        }
        val total = conn.contentLengthLong
        var done = 0L
        conn.inputStream.use { input ->
            FileOutputStream(to).use { output ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                    output.write(buf, 0, n)
                    done += n
                    onProgress(done, total)
                }
            }
        }
    }

    // Downloads the in-app update APK (checksum verified) to cache/apk and
    // resolves with its local path.
    @ReactMethod
    fun downloadApk(url: String, sha256: String, version: String, promise: Promise) {
        Thread {
            try {
                // Here the version is limited to 20 characters.
                if (!version.matches(Regex("^[0-9A-Za-z._-]{1,20}$"))) {
                    throw Exception("bad version")
                }
                val dir = File(ctx.cacheDir, "apk").apply { mkdirs() }
                val out = File(dir, "TBF-$version.apk")

                // already downloaded and verified: reuse it
                if (out.exists() && sha256Of(out).equals(sha256, ignoreCase = true)) {
                    promise.resolve(out.absolutePath)
                    return@Thread
                }
                // clear older cached downloads
                dir.listFiles()?.forEach { it.delete() }

                val tmp = File(dir, "download.tmp")
                val digest = MessageDigest.getInstance("SHA-256")
                var attempt = 0
                // up to three attempts, waiting a little longer after each failure
                while (true) {
                    try {
                        // Bytes from a failed partial attempt must not stay in the hash; download
                        // also truncates tmp.
                        digest.reset()
                        download(url, tmp, digest) { d, t -> progress(d, t) }
                        break
                    } catch (e: Exception) {
                        if (++attempt >= 3) throw e
                        // Waits 2 s after the first failure and 4 s after the second; the third
                        // failure is rethrown.
                        Thread.sleep(2000L * attempt)
                    }
                }

                val sum = digest.digest().joinToString("") { "%02x".format(it) }
                if (!sum.equals(sha256, ignoreCase = true)) {
                    // A bad file is deleted so it cannot be reused or installed.
                    tmp.delete()
                    throw Exception("the download is damaged (checksum)")
                }
                // The rename stays within one directory, and out is only created once the checksum
                // matches.
                if (!tmp.renameTo(out)) throw Exception("could not save the download")
                promise.resolve(out.absolutePath)
            } catch (e: Exception) {
                promise.reject("apk_failed", e.message ?: "download failed", e)
            }
        }.start()
    }

    private fun sha256Of(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val buf = ByteArray(65536)
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // This uses the same hex format as the digests above, so the comparisons match.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // Android blocks installs from unknown apps until the user allows this
    // specific app to "install unknown apps" in settings.
    @ReactMethod
    fun canInstallApks(promise: Promise) {
        // Before API 26 there is no per-app permission, so the answer is true.
        promise.resolve(
            android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ||
                ctx.packageManager.canRequestPackageInstalls()
        )
    }

    @ReactMethod
    fun openInstallSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    // Hands a downloaded APK (only one inside cache/apk) to the system
    // package installer.
    @ReactMethod
    fun installApk(path: String, promise: Promise) {
        try {
            val file = File(path)
            // Canonical paths resolve .. and symlinks before the prefix test.
            val allowed = File(ctx.cacheDir, "apk").canonicalPath
            if (!file.canonicalPath.startsWith(allowed) || !file.exists()) {
                throw Exception("download not found")
            }
            // The authority must match a FileProvider declared for the app, and getUriForFile
            // throws for files outside its configured paths.
            val uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.apkfiles", file
            )
            // The read grant lets the installer open the content URI.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
            ctx.startActivity(intent)
            // Resolves once the installer screen is started, not when the install finishes.
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("install_failed", e.message ?: "could not open the installer", e)
        }
    }
}
