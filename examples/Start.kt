/*
 * The start: plays the hosts that can't run here. Robolectric is Android: it creates MainApplication
 * and launches MainActivity through the manifest, with an open_url extra when a URL is given.
 * Standard input is the JavaScript app: each line `method arg…` calls that @ReactMethod on the
 * CustomerNative module that the app registered, and each answer, device event, activity that
 * the app started and the splash going is printed.
 *   mvn -q test-compile exec:java [-Dexec.args=URL] < calls
 */
package com.valviren.app

import android.app.QueuedWork
import android.view.View
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    // The device keeps the app's data between runs, so the launch after a restart is the next run;
    // without target/start-device the app starts as a fresh install.
    val device = File("target/start-device")
    val appData = app.dataDir
    if (device.exists()) device.copyRecursively(appData, overwrite = true)
    fun keep() {
      QueuedWork.waitToFinish()
      device.deleteRecursively()
      appData.copyRecursively(device)
    }
    val activity = launch(System.getProperty("open_url")).get()
    // Android draws a frame after each call: the splash goes once a pre-draw passes.
    val frames = activity.findViewById<View>(android.R.id.content)!!.viewTreeObserver
    var splash = true
    val module = customerNative()
    reactHost().reactContext!!.deviceEventListener = { name, data -> println("event $name $data") }
    fun printStarted() {
      while (true) {
        val i = shadowOf(app).nextStartedActivity ?: break
        println("activity ${i.action} ${i.dataString} ${i.type} flags=0x${Integer.toHexString(i.flags)}")
      }
    }
    // restart ends the process: what it started is printed on the way out.
    Runtime.getRuntime().addShutdownHook(Thread { printStarted() })
    println("constants ${module.getConstants()}")
    for (line in generateSequence { readLine() }) {
      keep()
      val words = line.trim().split(Regex("\\s+"))
      val method = module.javaClass.methods.firstOrNull {
        it.name == words[0] && it.isAnnotationPresent(ReactMethod::class.java)
      }
      if (method == null) {
        if (words[0].isNotEmpty()) println("no method ${words[0]}")
        continue
      }
      val answer = Answer()
      val given = words.drop(1).iterator()
      try {
        val args = method.parameterTypes.map {
          when (it) {
            Promise::class.java -> answer
            Double::class.javaPrimitiveType -> given.next().toDouble()
            else -> given.next()
          }
        }
        method.invoke(module, *args.toTypedArray())
        if (Promise::class.java in method.parameterTypes) {
          val (how, value) = answer.await()
          println("$how $value")
        }
      } catch (e: Exception) {
        println("error ${e.cause ?: e}")
      }
      printStarted()
      if (splash && !frames.dispatchOnPreDraw()) {
        splash = false
        println("splash hidden")
      }
    }
    keep()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      args.firstOrNull()?.let { System.setProperty("open_url", it) }
      val result = JUnitCore.runClasses(Start::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
