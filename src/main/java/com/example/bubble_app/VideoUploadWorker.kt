/*
 * WorkManager fallback for one upload. It reads the key, promotes itself to foreground with the
 * upload notification, then runs the engine synchronously; the engine's boolean result selects the
 * return value. Stopping raises the engine's cancel flag.
 */
package com.example.bubble_app

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

class VideoUploadWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {
  override fun doWork(): Result {
    val key = inputData.getString("key") ?: return Result.Failure()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        // Blocks until foreground is set. Only the last argument differs from API 29 (Q) onward.
        setForegroundAsync(ForegroundInfo(49000, VideoUploadScheduler.notification(applicationContext), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)).get()
    else
        setForegroundAsync(ForegroundInfo(49000, VideoUploadScheduler.notification(applicationContext), 0)).get()
    return if (VideoUploadEngine.run(applicationContext, key)) Result.Success() else Result.Retry()
  }

  override fun onStopped() {
    // Has no effect when the key or the engine entry is missing.
    VideoUploadEngine.cancelled[inputData.getString("key")]?.set(true)
  }
}
