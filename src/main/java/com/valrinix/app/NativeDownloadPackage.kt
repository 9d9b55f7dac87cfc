package com.valrinix.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class NativeDownloadPackage : ReactPackage {
  /**
   * Builds new modules for each React context, and every download module registers its own listener.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(NativeDownloadModule(reactContext), MarketBuildModule(reactContext))
  }

  /**
   * This package adds only native modules and no views.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
