/* Stand-in for React Native's view managers (see com.facebook.react.ReactNative.kt): none draw. */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
