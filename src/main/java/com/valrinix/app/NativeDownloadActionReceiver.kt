package com.valrinix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NativeDownloadActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent is ignored and sends no command.
    val data = intent ?: return
    NativeDownloadService.sendCommand(
      context = context,
      action = NativeDownloadService.resolveAction(context, data.action),
      id = data.getStringExtra("id"),
      removeFile = data.getBooleanExtra("remove", true)
    )
  }
}
