/*
 * Hands React Native one native module, a CustomerModule built on the given context, and no view
 * managers.
 */
package com.valviren.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Registers CustomerModule with React Native.
class CustomerPackage : ReactPackage {
  /**
   * Each call builds a new CustomerModule with the context React Native passes in.
   */
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
      listOf(CustomerModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
