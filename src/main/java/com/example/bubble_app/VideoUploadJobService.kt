/*
 * Runs a video upload as a job. onStartJob reads the "key" extra, shows a notification on Android
 * 14 and later, and runs VideoUploadEngine off the main thread, asking for a reschedule when run
 * returns false. onStopJob raises the engine's stop flag and decides whether the system
 * reschedules.
 */
package com.example.bubble_app

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import java.util.concurrent.Executors
import org.json.JSONObject

class VideoUploadJobService : JobService() {
    private val executor = Executors.newCachedThreadPool()

    override fun onStartJob(params: JobParameters): Boolean {
        // Without a key there is no work, and false tells the system the job is already finished.
        val clientRequestId = params.extras.getString("key") ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            setNotification(
                params,
                params.jobId,
                VideoUploadScheduler.notification(this),
                JobService.JOB_END_NOTIFICATION_POLICY_REMOVE
            )
        }
        executor.execute {
            jobFinished(params, !VideoUploadEngine.run(this, clientRequestId))
        }
        // True keeps the job alive until jobFinished is called from the executor thread.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        val clientRequestId = params.extras.getString("key")
        VideoUploadEngine.cancelled[clientRequestId]?.set(true)
        // A user stop on Android 12 and later marks the record failed but retryable and returns
        // false, so no reschedule; any other stop returns true to reschedule.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            params.stopReason == JobParameters.STOP_REASON_USER &&
            clientRequestId != null
        ) {
            VideoUploadStore.find(this, clientRequestId)?.let { upload ->
                upload.put("state", "failed")
                    .put("error", JSONObject()
                        .put("message", "上傳已暫停，點重試繼續")
                        .put("retryable", true))
                VideoUploadStore.save(this, upload)
            }
            false
        } else {
            true
        }
    }

    override fun onDestroy() {
        // Stops new tasks from starting; a running upload is not interrupted.
        executor.shutdown()
        super.onDestroy()
    }
}
