/*
 * Robolectric tests drive the app end to end: one checks RTL support and the packages the host
 * registers, and the other runs real downloads against a local HTTP server. The server's /file
 * handler sends the first 100000 bytes of a 300000-byte body, then blocks on gate until the test
 * releases it. This lets a pause land with exactly that much data on disk. Service starts recorded
 * by Robolectric are replayed through runService, and the module's events collect in a queue that
 * event reads in order.
 */
package com.valrinix.app

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import com.facebook.react.*
import com.facebook.react.bridge.*
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.*
import com.sun.net.httpserver.HttpServer
import ir.tapsell.plus.pJ
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val body = ByteArray(300_000) { it.toByte() }
  private val gate = CountDownLatch(1)
  private var range: String? = null
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    executor = Executors.newCachedThreadPool()
    createContext("/file") {
      range = it.requestHeaders.getFirst("Range")
      // A request carrying Range is treated as the resume from 100000 and answered with 206 and
      // the remaining 200000 bytes.
      val start = if (range == null) 0 else 100_000
      it.sendResponseHeaders(if (range == null) 200 else 206, (body.size - start).toLong())
      it.responseBody.use { out ->
        out.write(body, start, 100_000 - start)
        out.flush()
        // A request carrying Range has written nothing before this wait, and once gate has been
        // released it passes straight through.
        gate.await()
        out.write(body, 100_000, 200_000)
      }
    }
    start()
  }
  private val url = "http://127.0.0.1:${server.address.port}/"
  private val events = LinkedBlockingQueue<JavaOnlyMap>()
  // Events the module sends to JS land in the events queue through this overridden emitter.
  private val module = NativeDownloadModule(object : BridgeReactContext(app) {
    override fun hasActiveCatalystInstance() = true

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>) =
      DeviceEventManagerModule.RCTDeviceEventEmitter { _, data -> events.add(data as JavaOnlyMap) } as T
  })
  // Any rejection throws an AssertionError carrying its first argument, which fails whichever call
  // rejected.
  private val promise = PromiseImpl({}, { throw AssertionError(it[0]) })

  private fun runService() {
    // Builds the service from the next recorded start intent and delivers that intent as a single
    // start command.
    Robolectric.buildService(NativeDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
  }

  private fun event(type: String): JavaOnlyMap {
    // Skips events of other types; poll returns null after 5 seconds with nothing queued, so the
    // !! fails the test.
    while (true) events.poll(5, TimeUnit.SECONDS)!!.let { if (it.getString("type") == type) return it }
  }

  private fun task(id: String): Map<*, *>? {
    var tasks: Any? = null
    module.getTasks(PromiseImpl({ tasks = it[0] }, {}))
    return (tasks as JavaOnlyArray).toArrayList().map { (it as JavaOnlyMap).toHashMap() }.find { it["id"] == id }
  }

  @Test
  fun startsRightToLeftWithItsPackages() {
    app.applicationInfo.flags = ApplicationInfo.FLAG_SUPPORTS_RTL
    assertTrue(I18nUtil.getInstance().isRTL(app))
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
      .invoke(app.reactNativeHost) as List<*>
    // The order matters, because index 3 below must be NativeDownloadPackage.
    assertEquals(listOf(MainReactPackage::class, AppBrightnessPackage::class, AppAudioPackage::class, NativeDownloadPackage::class,
      TapsellVastPackage::class, pJ::class), packages.map { it!!::class })
    // Its second native module is expected to be MarketBuildModule, which must report direct both
    // as a constant and through the promise.
    val market = (packages[3] as ReactPackage).createNativeModules(BridgeReactContext(app))[1] as MarketBuildModule
    var resolved: Any? = null
    market.getMarket(PromiseImpl({ resolved = it[0] }, {}))
    assertEquals(listOf("direct", "direct"), listOf(market.constants["market"], resolved))
  }

  @Test
  fun downloadsPausesResumesStopsAndFails() {
    val file = File(app.filesDir, "a/b.bin")
    module.startTask("t1", url + "file", file.path, "Book", promise)
    runService()
    // Waits up to 500 × 10 ms for the first 100000 bytes, which the server sends before it blocks.
    repeat(500) { if (file.length() < 100_000) Thread.sleep(10) }
    val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("t1".hashCode())
    // While the task is downloading, action 0 is Pause; its saved broadcast intent goes through
    // the receiver, which starts the service again.
    NativeDownloadActionReceiver().onReceive(app, shadowOf(notification.actions[0].actionIntent).savedIntent)
    runService()
    event("paused")
    // Releasing the gate unblocks the first request, and its old thread finds its token gone and
    // writes nothing more.
    gate.countDown()
    module.resumeTask("t1", promise)
    runService()
    assertEquals(file.absolutePath, event("completed").getString("location"))
    assertEquals("bytes=100000-", range)
    assertArrayEquals(body, file.readBytes())
    // The byte counts are compared as doubles, so both must equal 3e5.
    assertEquals(listOf("completed", 3e5, 3e5), task("t1")!!.run { listOf(get("status"), get("bytesDownloaded"), get("bytesTotal")) })
    module.stopTask("t1", true, promise)
    runService()
    event("stopped")
    // With remove set to true the file is deleted, and the stopped event drops the task from the
    // saved list.
    assertFalse(file.exists())
    assertNull(task("t1"))
    // No handler is registered for /missing, so the server answers 404 and the task fails with
    // HTTP_404.
    module.startTask("t2", url + "missing", file.path, "Missing", promise)
    runService()
    assertEquals("HTTP_404", event("failed").getString("errorCode"))
  }
}

// Stand-ins for React Native's native half, whose .so libraries load only on a device.
@Implements(SoLoader::class)
class ShadowSoLoader {
  /**
   * Makes SoLoader.init do nothing, so that ReactNativeApplicationEntryPoint.loadReactNative can
   * run on the JVM.
   */
  companion object { @JvmStatic @Implementation fun init(context: Context, mapping: ExternalSoMapping) {} }
}

@Implements(DefaultNewArchitectureEntryPoint::class)
class ShadowEntryPoint {
  companion object { @JvmStatic @Implementation fun load() {} }
}

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Map and array creation return JavaOnly collections, which the test reads through getString
     * and toHashMap.
     */
    @JvmStatic @Implementation fun createMap() = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray() = JavaOnlyArray()
  }
}
