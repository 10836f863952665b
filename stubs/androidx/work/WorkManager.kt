/*
 * Stand-in for WorkManager (androidx.work, not served by any registry here), a small working
 * replacement: unique one-time work by name, run on a background thread once its network
 * constraint is met (ConnectivityManager reports a connected network), with Retry run again after
 * the request's backoff. It keeps nothing across process restarts, unlike the real one, which
 * keeps its queue in a database.
 */
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

enum class ExistingWorkPolicy { REPLACE, KEEP }

enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class BackoffPolicy { EXPONENTIAL, LINEAR }

class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var networkType = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }
        fun build() = Constraints(networkType)
    }
}

class OneTimeWorkRequest(
    val workerClass: Class<out ListenableWorker>,
    val inputData: Data,
    val constraints: Constraints,
    val backoffPolicy: BackoffPolicy,
    val backoffDelayMillis: Long,
) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var inputData = Data(emptyMap())
        private var constraints = Constraints.Builder().build()
        private var backoffPolicy = BackoffPolicy.EXPONENTIAL
        private var backoffDelayMillis = 30_000L
        fun setInputData(inputData: Data) = apply { this.inputData = inputData }
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun setBackoffCriteria(policy: BackoffPolicy, duration: Long, unit: TimeUnit) = apply {
            backoffPolicy = policy
            backoffDelayMillis = unit.toMillis(duration)
        }
        fun build() = OneTimeWorkRequest(workerClass, inputData, constraints, backoffPolicy, backoffDelayMillis)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)

class WorkManager private constructor(private val context: Context) {
    private class Work(val request: OneTimeWorkRequest) {
        var attempts = 0
        var due: ScheduledFuture<*>? = null
        var worker: ListenableWorker? = null
        var stopped = false
    }

    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val threads = Executors.newCachedThreadPool()
    private val unique = HashMap<String, Work>()

    /** KEEP leaves unfinished work of that name alone; REPLACE stops it and runs the new request. */
    @Synchronized
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        if (unique.containsKey(name) && policy == ExistingWorkPolicy.KEEP) return
        unique.remove(name)?.let(::stop)
        Work(request).also { unique[name] = it }.let { later(name, it, 0) }
    }

    /** Drops pending work of that name and stops a running worker. */
    @Synchronized
    fun cancelUniqueWork(name: String) {
        unique.remove(name)?.let(::stop)
    }

    /** Whether no work is running or due to run; work waiting out a Retry's backoff does not count. */
    @Synchronized
    fun isIdle() = unique.values.all { it.worker == null && it.attempts > 0 }

    private fun stop(work: Work) {
        work.stopped = true
        work.due?.cancel(false)
        work.worker?.onStopped()
    }

    private fun later(name: String, work: Work, delayMillis: Long) {
        work.due = timer.schedule({ threads.execute { run(name, work) } }, delayMillis, TimeUnit.MILLISECONDS)
    }

    private fun connected() = context.getSystemService(ConnectivityManager::class.java)
        .activeNetworkInfo?.isConnected == true

    private fun run(name: String, work: Work) {
        val request = work.request
        val worker = synchronized(this) {
            if (work.stopped) return
            if (request.constraints.requiredNetworkType == NetworkType.CONNECTED && !connected()) {
                return later(name, work, 1_000)
            }
            request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData)).also { work.worker = it }
        }
        val result = runCatching { (worker as Worker).doWork() }.getOrElse { ListenableWorker.Result.Failure() }
        synchronized(this) {
            work.worker = null
            if (work.stopped) return
            if (result !is ListenableWorker.Result.Retry) {
                unique.remove(name)
                return
            }
            work.attempts++
            val factor = if (request.backoffPolicy == BackoffPolicy.EXPONENTIAL) 1L shl (work.attempts - 1) else work.attempts.toLong()
            later(name, work, request.backoffDelayMillis * factor)
        }
    }

    companion object {
        private var instance: WorkManager? = null

        /** One instance per application; a new Application (a new process, or a new test) gets a new one. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager = instance?.takeIf { it.context === context.applicationContext }
            ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
