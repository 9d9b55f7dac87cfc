/*
 * Declares two React packages whose view-manager lists are always empty, typed as List<Nothing>
 * because List is covariant.
 */
package com.valrinix.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class AppBrightnessPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}

class AppAudioPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
