/*
 * Exposes a fixed market value of "direct" to JavaScript under the name MarketBuild, both as a
 * module constant and through a promise method that resolves the same string.
 */
package com.valrinix.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class MarketBuildModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "MarketBuild"

    override fun getConstants(): Map<String, Any> {
        return mapOf("market" to "direct")
    }

    @ReactMethod
    fun getMarket(promise: Promise) {
        promise.resolve("direct")
    }
}
