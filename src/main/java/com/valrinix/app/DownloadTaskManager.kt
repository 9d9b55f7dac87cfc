/*
 * Keeps the process-wide table of download tasks, mirrors it into shared preferences and passes
 * each change on to listeners. initialize must run before emit, because emit writes through prefs;
 * it loads the saved rows once, and later calls return early. Every change goes through emit,
 * which updates the table and rewrites the whole saved list under the object's lock. It calls the
 * listeners only after that lock is released.
 */
package com.valrinix.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.util.concurrent.CopyOnWriteArrayList

object DownloadTaskManager {
  interface Listener {
    fun onEvent(type: String, task: Task, location: String?, error: String?, errorCode: String?)
  }

  /**
   * The mutable fields are written by transfer threads without taking the manager's lock;
   * bytesTotal holds -1 while the size is unknown.
   */
  class Task(
    val id: String, val url: String, val destination: String, val title: String, var status: String,
    var bytesDownloaded: Long, var bytesTotal: Long, var speedBytesPerSec: Long, var updatedAt: Long
  )

  private val listeners = CopyOnWriteArrayList<Listener>()
  private val tasks = LinkedHashMap<String, Task>()
  private lateinit var prefs: SharedPreferences

  @Synchronized
  fun initialize(context: Context) {
    if (::prefs.isInitialized) return
    prefs = context.getSharedPreferences("native_downloads", Context.MODE_PRIVATE)
    // Each saved row is the array [id, url, destination, title, status, bytesDownloaded,
    // bytesTotal, updatedAt] that emit writes, and speed is not saved, so it restarts at 0.
    val saved = JSONArray(prefs.getString("tasks", "[]"))
    for (i in 0 until saved.length()) {
      val t = saved.getJSONArray(i)
      tasks[t.getString(0)] = Task(t.getString(0), t.getString(1), t.getString(2), t.getString(3), t.getString(4),
        t.getLong(5), t.getLong(6), 0, t.getLong(7))
    }
  }

  fun addListener(listener: Listener) = listeners.add(listener)

  fun removeListener(listener: Listener) = listeners.remove(listener)

  @Synchronized
  fun getTasks() = tasks.values.toList()

  /** Saves and sends a change; a started task goes last, a stopped one leaves. */
  fun emit(type: String, task: Task, location: String?, error: String?, errorCode: String?) {
    synchronized(this) {
      // Example: with the order [a, b], emitting downloading for a new object with id a drops a
      // and then re-adds it, giving [b, a]. The same object already stored keeps its place.
      if (type == "stopped" || type == "downloading" && tasks[task.id] !== task) tasks.remove(task.id)
      if (type == "downloading") tasks[task.id] = task
      task.updatedAt = System.currentTimeMillis()
      val saved = tasks.values.map {
        JSONArray(listOf(it.id, it.url, it.destination, it.title, it.status, it.bytesDownloaded, it.bytesTotal, it.updatedAt))
      }
      prefs.edit().putString("tasks", JSONArray(saved).toString()).apply()
    }
    listeners.forEach { it.onEvent(type, task, location, error, errorCode) }
  }
}
