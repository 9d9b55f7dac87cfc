/*
 * Bridges JavaScript to the native download system. Each control method sends a command string to
 * NativeDownloadService and resolves true once the command is sent; if sending throws, it rejects
 * with a code specific to that method. Task state comes from DownloadTaskManager, which the module
 * initializes and subscribes to when it is built, and unsubscribes from in invalidate. Each
 * manager event becomes a map emitted to JS as NativeDownloadEvent, carrying the same fields as
 * getTasks plus optional location, error and errorCode.
 */
package com.valrinix.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class NativeDownloadModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), DownloadTaskManager.Listener {
  /**
   * The manager is initialized with this context before the module subscribes, and both happen
   * each time a module is built.
   */
  init {
    DownloadTaskManager.initialize(reactContext)
    DownloadTaskManager.addListener(this)
  }

  override fun getName(): String = "NativeDownloadModule"

  override fun invalidate() {
    // Unsubscribing before teardown stops events from the shared manager from reaching a dead
    // context.
    DownloadTaskManager.removeListener(this)
    super.invalidate()
  }

  /**
   * Empty because onEvent emits every event whatever JS has subscribed to; these stubs only
   * satisfy NativeEventEmitter, which calls them.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }

  @ReactMethod
  fun ensureRunning(promise: Promise) {
    try {
      // The sync command carries no task id, and resolving true means only that the command was
      // sent.
      NativeDownloadService.sendCommand(reactContext, "DOWNLOAD_SYNC")
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("ENSURE_RUNNING_FAILED", t)
    }
  }

  @ReactMethod
  fun startTask(id: String, url: String, destination: String, title: String, promise: Promise) {
    try {
      NativeDownloadService.sendCommand(reactContext, "DOWNLOAD_START", id, url, destination, title)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("START_FAILED", t)
    }
  }

  @ReactMethod
  fun pauseTask(id: String, promise: Promise) {
    try {
      NativeDownloadService.sendCommand(reactContext, "DOWNLOAD_PAUSE", id)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("PAUSE_FAILED", t)
    }
  }

  @ReactMethod
  fun resumeTask(id: String, promise: Promise) {
    try {
      NativeDownloadService.sendCommand(reactContext, "DOWNLOAD_RESUME", id)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("RESUME_FAILED", t)
    }
  }

  @ReactMethod
  fun stopTask(id: String, remove: Boolean, promise: Promise) {
    try {
      // removeFile is passed by name because url, destination and title are skipped.
      NativeDownloadService.sendCommand(reactContext, "DOWNLOAD_STOP", id, removeFile = remove)
      promise.resolve(true)
    } catch (t: Throwable) {
      promise.reject("STOP_FAILED", t)
    }
  }

  @ReactMethod
  fun getTasks(promise: Promise) {
    try {
      val array = Arguments.createArray()
      DownloadTaskManager.getTasks().forEach { task ->
        val map = Arguments.createMap()
        map.putString("id", task.id)
        map.putString("url", task.url)
        map.putString("destination", task.destination)
        map.putString("title", task.title)
        map.putString("status", task.status)
        // Longs are sent as doubles because the bridge map has no long type, so values above 2^53
        // lose precision.
        map.putDouble("bytesDownloaded", task.bytesDownloaded.toDouble())
        map.putDouble("bytesTotal", task.bytesTotal.toDouble())
        map.putDouble("speedBytesPerSec", task.speedBytesPerSec.toDouble())
        map.putDouble("updatedAt", task.updatedAt.toDouble())
        array.pushMap(map)
      }
      promise.resolve(array)
    } catch (t: Throwable) {
      promise.reject("GET_TASKS_FAILED", t)
    }
  }

  override fun onEvent(type: String, task: DownloadTaskManager.Task, location: String?, error: String?, errorCode: String?) {
    // Events are dropped while no JS instance is running, since there is nothing to deliver them
    // to.
    if (!reactContext.hasActiveCatalystInstance()) {
      return
    }
    val map = Arguments.createMap()
    map.putString("type", type)
    map.putString("id", task.id)
    map.putString("url", task.url)
    map.putString("destination", task.destination)
    map.putString("title", task.title)
    map.putString("status", task.status)
    map.putDouble("bytesDownloaded", task.bytesDownloaded.toDouble())
    map.putDouble("bytesTotal", task.bytesTotal.toDouble())
    map.putDouble("speedBytesPerSec", task.speedBytesPerSec.toDouble())
    map.putDouble("updatedAt", task.updatedAt.toDouble())
    // Absent fields are left out rather than set to null, so JS sees them as undefined.
    location?.let { map.putString("location", it) }
    error?.let { map.putString("error", it) }
    errorCode?.let { map.putString("errorCode", it) }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("NativeDownloadEvent", map)
  }
}
