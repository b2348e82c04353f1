package com.valviren.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File

object Ota {
  private const val PREFS = "ota"
  const val BUNDLE = "index.android.bundle"
  fun dir(ctx: Context) = File(ctx.filesDir, "ota")
  fun versionDir(ctx: Context, v: String) = File(dir(ctx), v)
  private fun prefs(ctx: Context) =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Native versionCode of the installed APK. OTA bundles are tied to the native build they were
   * activated on; a different versionCode discards them.
   */
  fun nativeCode(ctx: Context): Long {
    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    return pi.longVersionCode
  }

  /**
   * Picks the bundle file path to load for this launch.
   * Rules: healthy=true after a successful run; an update gets 2 tries before rollback.
   */
  fun bundleForLaunch(ctx: Context): String? {
    val p = prefs(ctx)
    // New native version -> drop every OTA bundle so the native build's JS runs as-is.
    if (p.getLong("native", -1) != nativeCode(ctx)) {
      dir(ctx).deleteRecursively()
      p.edit().clear().putLong("native", nativeCode(ctx)).apply()
      return null // -> ReactHost defaults to the APK-bundled asset index.android.bundle
    }
    var active = p.getString("active", null) ?: return null // no OTA yet -> APK asset
    if (!p.getBoolean("healthy", false)) {
      // Each launch before the bundle marks itself healthy counts one try. Tries 1 and 2 load it,
      // and the third launch rolls back.
      val tries = p.getInt("tries", 0) + 1
      if (tries > 2) { // 2 failed launches -> rollback
        val last = p.getString("lastGood", null)
        // The failed version's folder is deleted, and rolledBack keeps its name.
        versionDir(ctx, active).deleteRecursively()
        p.edit()
            .putString("active", last)
            .putBoolean("healthy", true)
            .putInt("tries", 0)
            .putString("rolledBack", active)
            .apply()
        // With no lastGood bundle, this launch falls back to the APK asset.
        active = last ?: return null
      } else {
        p.edit().putInt("tries", tries).apply()
      }
    }
    // A missing bundle file also gives null, so the APK asset loads instead.
    return File(versionDir(ctx, active), BUNDLE).takeIf { it.exists() }?.absolutePath
  }

  /** Makes `version` the active bundle for the next launch. */
  fun activate(ctx: Context, version: String) =
      prefs(ctx).edit()
          .putString("active", version)
          .putBoolean("healthy", false) // the new bundle must mark itself healthy
          .putInt("tries", 0)
          .putLong("native", nativeCode(ctx)) // tie this OTA bundle to the current native build
          .apply()

  /**
   * Marks the active bundle healthy once it is the one running, records it as the last good
   * bundle and prunes the other bundle folders.
   *
   * `running` is the bundle folder currently in use (null = the APK asset).
   */
  fun markHealthy(ctx: Context, running: String?) {
    val p = prefs(ctx)
    val active = p.getString("active", null)
    val isActive = active != null && active == running
    // Only a launch running the active folder may mark it healthy, and a null running value never
    // matches.
    if (!isActive) return // hasn't restarted into the active version yet
    val editor = p.edit().putBoolean("healthy", true).putInt("tries", 0).putString("lastGood", active)
    // Clear the rolled-back marker once a NEWER version than the bad one is healthy.
    val bad = p.getString("rolledBack", null)?.toLongOrNull()
    // Versions compare as numbers: with rolledBack 12, a healthy 13 clears it. A non-numeric
    // active counts as 0 and never clears it.
    if (bad != null && (active.toLongOrNull() ?: 0L) > bad) editor.remove("rolledBack")
    editor.apply()
    // Prune superseded bundle folders so dir() can't grow unbounded. Keep the active one
    // and any temp ("tmp"-prefixed) folders.
    dir(ctx).listFiles()?.forEach { f ->
      if (f.name != active && !f.name.startsWith("tmp")) f.deleteRecursively()
    }
  }

  /** Diagnostic snapshot of the OTA state. */
  fun state(ctx: Context): Map<String, Any?> {
    val p = prefs(ctx)
    return mapOf(
      "active" to p.getString("active", null),
      "healthy" to p.getBoolean("healthy", false),
      "rolledBack" to p.getString("rolledBack", null),
    )
  }
}
