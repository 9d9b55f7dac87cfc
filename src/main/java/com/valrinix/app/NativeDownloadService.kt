/*
 * Runs downloads inside a foreground service: each intent built by sendCommand names an action and
 * a task id, and onStartCommand starts, pauses, resumes, stops or restarts transfers. Each
 * transfer runs on its own thread and owns a fresh token in the shared running map. Pause, stop or
 * a newer transfer for the same id removes or replaces that token, and the old thread then quits
 * before its next write. Every status change passes through change, which updates the task, hands
 * it to DownloadTaskManager and shows or cancels the notification. The service stops itself once
 * no transfer holds a token.
 */
package com.valrinix.app

import android.app.*
import android.content.Context
import android.content.Intent
import com.valrinix.app.DownloadTaskManager.Task
import java.io.*
import java.net.*
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class NativeDownloadService : Service() {
  override fun onBind(intent: Intent?) = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The channel and the foreground notification are set up on every command, because a service
    // started with startForegroundService must call startForeground soon after it starts.
    notifications().createNotificationChannel(NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_LOW))
    startForeground(1, builder().build())
    // Loads the saved tasks so that the lookups below and emit work even in a freshly started
    // process; repeated calls do nothing.
    DownloadTaskManager.initialize(this)
    val id = intent?.getStringExtra("id")
    val task = DownloadTaskManager.getTasks().find { it.id == id }
    when (intent?.action) {
      "DOWNLOAD_START" -> {
        val destination = intent.getStringExtra("destination")!!
        // Deleting any old file makes the transfer start from byte 0, because transfer asks for a
        // Range only when the file is not empty.
        File(destination).delete()
        transfer(Task(id!!, intent.getStringExtra("url")!!, destination, intent.getStringExtra("title")!!, "", 0, -1, 0, 0))
      }
      "DOWNLOAD_PAUSE" -> if (task != null && running.remove(task.id) != null) change(task, "paused")
      "DOWNLOAD_RESUME" -> if (task != null && task.status != "completed") transfer(task)
      "DOWNLOAD_STOP" -> if (task != null) {
        // The token is removed first, so a running thread writes nothing more before the file is
        // deleted and the task is dropped.
        running.remove(task.id)
        if (intent.getBooleanExtra("remove", true)) File(task.destination).delete()
        change(task, "stopped")
      }
      "DOWNLOAD_SYNC" -> DownloadTaskManager.getTasks().filter { it.status == "downloading" && !running.containsKey(it.id) }.forEach(::transfer)
    }
    // Commands that leave no transfer running, such as a pause or a sync with nothing to restart,
    // let the service stop here.
    if (running.isEmpty()) stopSelf()
    return START_NOT_STICKY
  }

  /**
   * Registers a fresh token for the id, replacing any older one, and marks the task downloading.
   * It then streams the URL into the destination on a new thread, appending when the server
   * honours the Range request.
   */
  private fun transfer(task: Task) {
    val token = Any()
    // Holding the running lock means this put cannot land while an older thread for the same id
    // sits between its token check and its write, so that thread finishes at most the chunk it is
    // already writing.
    synchronized(running) { running[task.id] = token }
    change(task, "downloading")
    thread {
      var code = 0
      try {
        val file = File(task.destination).absoluteFile.apply { parentFile?.mkdirs() }
        val connection = URL(task.url).openConnection() as HttpURLConnection
        // Resumes from the current file size; for example, a 100000-byte file sends Range:
        // bytes=100000-.
        if (file.length() > 0) connection.setRequestProperty("Range", "bytes=${file.length()}-")
        code = connection.responseCode
        if (code >= 400) throw IOException("HTTP error $code")
        // Only a 206 reply continues from the file's length; any other success code restarts at 0,
        // and the stream below then truncates the file.
        var done = if (code == 206) file.length() else 0L
        // Example: a 206 reply with content length 200000, after 100000 saved bytes, gives
        // bytesTotal 300000; an unknown length stays -1.
        task.bytesTotal = connection.contentLengthLong.let { if (it < 0) -1 else it + done }
        var markBytes = done
        val buffer = ByteArray(16384)
        FileOutputStream(file, code == 206).use { output ->
          while (true) {
            val read = connection.inputStream.read(buffer)
            if (read < 0) break
            synchronized(running) {
              // A missing or replaced token means that a pause, a stop or a newer transfer has
              // taken over. return@thread leaves without sending a final event, and use still
              // closes the file.
              if (running[task.id] !== token) return@thread
              output.write(buffer, 0, read)
            }
            task.bytesDownloaded = (done + read).also { done = it }
            // updatedAt is stamped by each emit, so progress is reported at most about every 300
            // ms. Example: 60000 bytes over 400 ms gives 150000 bytes per second.
            val interval = System.currentTimeMillis() - task.updatedAt
            if (interval >= 300) {
              task.speedBytesPerSec = (done - markBytes) * 1000 / interval
              markBytes = done
              change(task, "progress")
            }
          }
        }
        // remove(id, token) succeeds only while this thread still owns the id, so a paused or
        // stopped task never reports completed or failed.
        if (running.remove(task.id, token)) change(task, "completed", file.path)
      } catch (e: IOException) {
        // errorCode is HTTP_<code> when the response code was 400 or above, for example HTTP_404,
        // and IO_ERROR otherwise; only IOExceptions end up here.
        if (running.remove(task.id, token)) change(task, "failed", null, e.toString(), if (code >= 400) "HTTP_$code" else "IO_ERROR")
      }
    }
  }

  /**
   * Progress events leave the stored status as it was. Downloading and paused tasks get a
   * refreshed notification keyed by the id's hash, and any other status cancels that notification.
   */
  private fun change(task: Task, type: String, location: String? = null, error: String? = null, errorCode: String? = null) {
    // Checked before emit, so the service stops as soon as the last transfer gives up its token,
    // which completed and failed both do just before calling here.
    if (running.isEmpty()) stopSelf()
    if (type != "progress") task.status = type
    DownloadTaskManager.emit(type, task, location, error, errorCode)
    val downloading = task.status == "downloading"
    if (!downloading && task.status != "paused") return notifications().cancel(task.id.hashCode())
    // The percentage is bytesDownloaded*100 / max(bytesTotal, 1); for example, 150000 of 300000
    // gives 50, and a total of -1 or 0 shows an indeterminate bar.
    notifications().notify(task.id.hashCode(), builder().setContentTitle(task.title)
      .setProgress(100, (task.bytesDownloaded * 100 / maxOf(task.bytesTotal, 1)).toInt(), task.bytesTotal <= 0)
      .addAction(action(task, if (downloading) "PAUSE" else "RESUME", if (downloading) "Pause" else "Resume"))
      .addAction(action(task, "STOP", "Cancel")).build())
  }

  private fun action(task: Task, command: String, label: String): Notification.Action {
    // The action carries the package-name prefix that resolveAction strips, leaving for example
    // DOWNLOAD_PAUSE for onStartCommand to match.
    val intent = Intent(this, NativeDownloadActionReceiver::class.java).setAction("$packageName.DOWNLOAD_$command")
    // The PendingIntents for one task share a request code, but their intents differ in action, so
    // the pause or resume action and the stop action stay distinct.
    return Notification.Action.Builder(null, label,
      PendingIntent.getBroadcast(this, task.id.hashCode(), intent.putExtra("id", task.id), PendingIntent.FLAG_IMMUTABLE)).build()
  }

  private fun builder() = Notification.Builder(this, "downloads").setSmallIcon(android.R.drawable.stat_sys_download)

  private fun notifications() = getSystemService(NotificationManager::class.java)!!

  companion object {
    /** Each running transfer's token; a transfer whose token is gone or replaced writes no more. */
    private val running = ConcurrentHashMap<String, Any>()

    fun sendCommand(context: Context, action: String, id: String? = null, url: String? = null, destination: String? = null,
                    title: String? = null, removeFile: Boolean = true) {
      // Null arguments are still put as extras, and removeFile travels as the remove extra that
      // DOWNLOAD_STOP reads.
      context.startForegroundService(Intent(context, NativeDownloadService::class.java).setAction(action).putExtra("id", id)
        .putExtra("url", url).putExtra("destination", destination).putExtra("title", title).putExtra("remove", removeFile))
    }

    fun resolveAction(context: Context, action: String?): String = action.orEmpty().removePrefix(context.packageName + ".")
  }
}
