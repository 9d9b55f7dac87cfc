/*
 * Turns a broadcast into a download-service command: the intent action is mapped through
 * resolveAction, and the file-removal flag defaults to true when the extra is absent.
 */
package com.valrinix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NativeDownloadActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    intent ?: return
    NativeDownloadService.sendCommand(
      context = context,
      action = NativeDownloadService.resolveAction(context, intent.action),
      id = intent.getStringExtra("id"),
      removeFile = intent.getBooleanExtra("remove", true)
    )
  }
}
