/*
 * Stand-in for WorkManager's workers (androidx.work, not served by any registry here):
 * ListenableWorker with its Result kinds, Worker, their parameters and input Data, and the
 * ForegroundInfo that a worker posts as its foreground notification. WorkManager.kt runs them.
 */
package androidx.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class Data(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String
}

fun workDataOf(vararg pairs: Pair<String, Any?>) = Data(mapOf(*pairs))

class WorkerParameters(val inputData: Data)

class ForegroundInfo(val notificationId: Int, val notification: Notification, val foregroundServiceType: Int)

abstract class ListenableWorker(context: Context, private val params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val inputData: Data get() = params.inputData

    /** Called when the work is cancelled or replaced while it runs. */
    open fun onStopped() {}

    /** Shows the notification as the foreground service's, through NotificationManager. */
    fun setForegroundAsync(foregroundInfo: ForegroundInfo): Future<Void?> {
        applicationContext.getSystemService(NotificationManager::class.java)
            .notify(foregroundInfo.notificationId, foregroundInfo.notification)
        return CompletableFuture.completedFuture(null)
    }

    abstract class Result {
        class Success : Result()
        class Failure : Result()
        class Retry : Result()
    }
}

abstract class Worker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /** Runs on a background thread of WorkManager's. */
    abstract fun doWork(): Result
}
