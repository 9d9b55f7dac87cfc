/*
 * Sets up React Native for the app. It builds the native package list and points the JS entry at
 * the bundled "index" module, with developer support off and the new architecture and Hermes on.
 * onCreate forces right-to-left layout before React Native is loaded.
 */
package com.valrinix.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.i18nmanager.I18nUtil
import ir.tapsell.plus.pJ

class MainApplication : Application(), ReactApplication {

  private val nativeHost = object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> {
            // Autolinked packages come first, and the list is copied into a mutable one so the
            // app's own packages can be appended after them.
            val packages = PackageList(this).packages.toMutableList()
            packages.add(AppBrightnessPackage())
            packages.add(AppAudioPackage())
            packages.add(NativeDownloadPackage())
            packages.add(TapsellVastPackage())
            packages.add(pJ())
            return packages
          }

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = true

      override val isHermesEnabled: Boolean = true
  }

  override val reactNativeHost: ReactNativeHost
      get() = nativeHost

  override val reactHost: ReactHost
      get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
      super.onCreate()

      // این دو خط باعث میشن کل RN با چینش راست‌چین اجرا بشه
      val i18nUtil = I18nUtil.getInstance()
      i18nUtil.allowRTL(applicationContext, true)

      // اختیاری ولی مفید: RTL رو اجباری کن (وقتی app بالا میاد)
      i18nUtil.forceRTL(applicationContext, true)

      // Runs after the RTL calls, so React Native starts with right-to-left already in effect.
      loadReactNative(this)
    }
}
