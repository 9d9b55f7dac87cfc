// Stand-in for the Tapsell Plus SDK package, which no registry serves: registers nothing.
package ir.tapsell.plus

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class pJ : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
