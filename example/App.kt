/*
 * Runs the app under Robolectric, its host, and plays what lies outside it: the Dart side, which
 * calls the plugins' channels through MainActivity's engine, and the system, which starts and
 * stops scheduled jobs. The README's example and the tests drive the app through it.
 */
package example

import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import androidx.work.WorkManager
import com.example.bubble_app.MainActivity
import com.example.bubble_app.VideoUploadJobService
import com.example.bubble_app.VideoUploadScheduler
import com.example.bubble_app.VideoUploadStore
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class App : AutoCloseable {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
    val context: Context = controller.get().applicationContext
    private val jobs = context.getSystemService(JobScheduler::class.java)

    /** A channel's answer: a value, an error ("CODE: message") or not implemented. */
    class Reply(val value: Any? = null, val error: String? = null, val notImplemented: Boolean = false) {
        override fun toString() = when {
            notImplemented -> "not implemented"
            error != null -> "error $error"
            else -> json(value)
        }
    }

    /** Calls a method as Dart does and waits for the reply on the main thread. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(error = "$errorCode: $errorMessage")
            }
            override fun notImplemented() { reply = Reply(notImplemented = true) }
        })
        await { reply != null }
        return reply!!
    }

    /** Listens to an event channel; each event is handed to onEvent on the main thread. */
    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        messenger.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
        })
        idle()
    }

    fun cancel(channel: String) {
        messenger.cancel(channel, null)
        idle()
    }

    /** Lets the main thread run what was posted to it. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until condition holds, for at most 30 seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    fun pendingJobs(): List<JobInfo> = jobs.allPendingJobs

    /**
     * Plays the system for each pending job: starts VideoUploadJobService with the job's id and
     * extras. With stop, stops it for the user (onStopJob) once beforeStop returns; else waits for
     * jobFinished. A job that is not to be rescheduled leaves the pending list. One line per job.
     */
    fun runJobs(stop: Boolean = false, beforeStop: () -> Unit = {}): List<String> = pendingJobs().map { job ->
        val service = Robolectric.buildService(VideoUploadJobService::class.java).create().get()
        val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, true, null, null, null)
        val key = job.extras.getString("key")
        val started = service.onStartJob(params)
        val reschedule = if (stop) {
            beforeStop()
            params.setStopReason(JobParameters.STOP_REASON_USER, JobParameters.INTERNAL_STOP_REASON_USER_UI_STOP, "user")
            service.onStopJob(params)
        } else {
            await { !started || shadowOf(service).isJobFinished }
            started && shadowOf(service).isRescheduleNeeded
        }
        if (!reschedule) jobs.cancel(job.id)
        if (stop) "job $key onStopJob -> $reschedule" else "job $key finished, reschedule $reschedule"
    }

    /** From now on the JobScheduler refuses the jobs of the tasks stored so far. */
    fun refuseJobs() = VideoUploadStore.all(context).forEach {
        shadowOf(jobs).failOnJob(VideoUploadScheduler.jobId(it.getString("clientRequestId")))
    }

    /** Waits until no WorkManager work is running; gives the titles of the notifications posted. */
    fun awaitWork(): List<String?> {
        await { WorkManager.getInstance(context).isIdle() }
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString("android.title") }
    }

    override fun close() {
        controller.pause().stop().destroy()
    }

    companion object {
        /** The Dart side's own call to the server: the status and the reply's body. */
        fun http(method: String, url: String, body: JSONObject? = null): Pair<Int, String> {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            return connection.responseCode to stream.bufferedReader().use { it.readText() }
        }

        fun json(value: Any?): String = JSONObject.wrap(value).toString()

        /** Steps' JSON as Flutter's codec hands it over: maps, lists, numbers, strings, booleans, null. */
        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
