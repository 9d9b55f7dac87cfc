/*
 * Exposes a fixed package list holding only the main React package.
 */
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

class PackageList(reactNativeHost: ReactNativeHost) {
  val packages = listOf<ReactPackage>(MainReactPackage())
}
