/*
 * Stand-in for React Native's bridge (see com.facebook.react.ReactNative.kt): the JavaScript side,
 * here the start or a test, calls @ReactMethod functions by name and gets answers through a
 * Promise and device events.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
  fun getName(): String
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** Set by the JavaScript side to receive device events. */
  var deviceEventListener: ((String, Any?) -> Unit)? = null

  fun emitDeviceEvent(eventName: String, params: Any?) {
    deviceEventListener?.invoke(eventName, params)
  }
}

abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any?>? = null
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, throwable: Throwable? = null)
}

object Arguments {
  fun createMap() = WritableMap()
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) = put(key, value)

  fun putBoolean(key: String, value: Boolean) = put(key, value)

  fun putDouble(key: String, value: Double) = put(key, value)
}
