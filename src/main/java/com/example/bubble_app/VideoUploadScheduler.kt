/*
 * Sends a video upload, identified by a string key, to background execution. On API 34+ it tries a
 * user-initiated JobScheduler job first. If that is unavailable or fails, it uses unique
 * WorkManager work named "video-" plus the key. The job id and work name both come from the key,
 * so cancel can tear down either path and also raise the engine's in-memory cancel flag.
 * notification builds the ongoing, low-importance notification shown while an upload runs in the
 * foreground.
 */
package com.example.bubble_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

object VideoUploadScheduler {
  // Stable job id per upload key, kept inside a fixed id range.
  internal fun jobId(key: String): Int = 0x56000000 or (key.hashCode() and 0x00ffffff)

  /**
   * Both scheduling paths are cancelled every time because nothing records which one schedule
   * used. The engine flag stops an upload already running in this process, and it is only set when
   * the engine holds an entry for the key.
   */
  fun cancel(context: Context, key: String) {
    context.getSystemService(JobScheduler::class.java).cancel(jobId(key))
    WorkManager.getInstance(context).cancelUniqueWork("video-$key")
    VideoUploadEngine.cancelled[key]?.set(true)
  }

  fun notification(context: Context): Notification {
    val manager = context.getSystemService(NotificationManager::class.java)
    // Channels only exist from API 26 (O), and creating an existing channel id again does not
    // duplicate it, so this is safe to run on every call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        manager.createNotificationChannel(
            NotificationChannel("video_upload", "視頻發送", NotificationManager.IMPORTANCE_LOW),
        )
    return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        Notification.Builder(context, "video_upload")
    else
        @Suppress("DEPRECATION")
        Notification.Builder(context))
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setContentTitle("正在發送視頻")
      .setContentText("可以離開此畫面，上傳會在背景繼續")
      .setOngoing(true)
      .build()
  }

  /**
   * With replace false, a pending job or existing unique work for the key is kept, so repeated
   * calls don't start duplicate uploads. With replace true, the request is rebuilt and replaces
   * it.
   */
  fun schedule(context: Context, key: String, replace: Boolean = false) {
    // On API 34+ prefer a user-initiated job; fall back to WorkManager if it cannot be scheduled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val scheduler = context.getSystemService(JobScheduler::class.java)
      if (!replace && scheduler.getPendingJob(jobId(key)) != null) return
      // The upload estimate is the stored task's size. It falls back to 1 only when no task is
      // found; a stored task without a size gives 0.
      val info = JobInfo.Builder(jobId(key), ComponentName(context, VideoUploadJobService::class.java))
        .setUserInitiated(true)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setEstimatedNetworkBytes(0L, VideoUploadStore.find(context, key)?.optLong("size") ?: 1L)
        .setExtras(PersistableBundle().apply { putString("key", key) }).build()
      // An exception or any non-success result falls through to WorkManager, so the upload is
      // still queued.
      if (runCatching { scheduler.schedule(info) }.getOrNull() == JobScheduler.RESULT_SUCCESS) return
    }
    // The name matches the one cancel uses. When the work is retried, backoff starts at 30 seconds
    // and grows exponentially.
    WorkManager.getInstance(context).enqueueUniqueWork("video-$key",
      if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
      OneTimeWorkRequestBuilder<VideoUploadWorker>().setInputData(workDataOf("key" to key))
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30_000, TimeUnit.MILLISECONDS).build())
  }
}
