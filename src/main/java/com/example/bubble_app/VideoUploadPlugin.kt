/*
 * Bridges Flutter method and event channels to a native video upload queue whose tasks are JSON
 * objects stored by VideoUploadStore and run by VideoUploadScheduler. Each call's arguments are
 * decoded into a JSONObject. One background thread then finds, edits and saves tasks and schedules
 * or cancels their work, and the reply is posted back to the main looper. The event sink is handed
 * to VideoUploadStore while Dart listens.
 */
package com.example.bubble_app

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class VideoUploadPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private lateinit var channel: MethodChannel
    private lateinit var events: EventChannel
    private lateinit var context: Context
    /**
     * A single worker runs calls one at a time in arrival order, so the find-edit-save steps of
     * two calls on this plugin never interleave.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "bubble_app/video_upload")
        events = EventChannel(binding.binaryMessenger, "bubble_app/video_upload/events")
        channel.setMethodCallHandler(this)
        events.setStreamHandler(this)
        // This runs on the attaching thread before any call is served. Every task still in the
        // preparing state is rewritten as a retryable failure.
        VideoUploadStore.all(context)
            .filter { it.optString("state") == "preparing" }
            .forEach {
                it.put("state", "failed")
                    .put("error", JSONObject().put("message", "發送準備被中斷，請重試").put("retryable", true))
                VideoUploadStore.save(context, it)
            }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments that are not a map, including null, become an empty object. A getString on a
        // required key then throws, and that is reported as an error reply.
        val arguments = JSONObject(call.arguments as? Map<*, *> ?: emptyMap<String, Any>())
        executor.execute {
            try {
                val value = when (call.method) {
                    "prepare" ->
                        VideoUploadStore.prepare(context, arguments)?.toMap()
                    "enqueue" -> {
                        VideoUploadStore.merge(context, arguments)
                        // The task is saved first, so its record exists under this clientRequestId
                        // before scheduling is requested.
                        VideoUploadScheduler.schedule(context, arguments.getString("clientRequestId"))
                        null
                    }
                    "retry" -> {
                        // An unknown id fails this call, whereas cancel and markFailed silently
                        // ignore it.
                        val task = VideoUploadStore.find(context, arguments.getString("id"))
                            ?: throw IllegalStateException("找不到上傳任務")
                        // The task goes straight back to uploading and its previous error is
                        // dropped. It is then saved and scheduled with the extra true flag.
                        task.put("state", "uploading").remove("error")
                        VideoUploadStore.save(context, task)
                        VideoUploadScheduler.schedule(context, task.getString("clientRequestId"), true)
                        null
                    }
                    "cancel" -> {
                        val task = VideoUploadStore.find(context, arguments.getString("id"))
                        if (task != null) {
                            // The cancel is recorded locally first: cancelPending is set and
                            // cancelRejected is reset. Existing scheduled work is then cancelled,
                            // and a new run is scheduled with the true flag.
                            task.put("state", "cancelled")
                                .put("cancelPending", true)
                                .put("cancelRejected", false)
                            VideoUploadStore.save(context, task)
                            VideoUploadScheduler.cancel(context, task.getString("clientRequestId"))
                            VideoUploadScheduler.schedule(
                                context,
                                task.getString("clientRequestId"),
                                true,
                            )
                        }
                        null
                    }
                    "reconcile" -> {
                        // A missing uploads array is treated as empty, so nothing is merged.
                        val remote = arguments.optJSONArray("uploads") ?: JSONArray()
                        for (index in 0 until remote.length()) {
                            val value = remote.getJSONObject(index)
                            // 只處理屬於目前 owner 的本機任務。
                            val local = VideoUploadStore.find(context, value.optString("clientRequestId"))
                                ?: continue
                            // A remote entry is skipped if it has no local task or if its task
                            // belongs to another owner.
                            if (local.optString("owner") != arguments.optString("owner")) continue
                            if (local.optString("state") == "cancelled") {
                                // A locally cancelled task only takes a remote state of published,
                                // publishing or cancelled, and taking it clears cancelPending. Any
                                // other remote state is ignored, so the local cancel stands.
                                if (value.optString("state") !in listOf("published", "publishing", "cancelled")) continue
                                value.put("cancelPending", false)
                            }
                            if (value.optString("state") == "uploading") {
                                // For a remote uploading entry, parts is removed from the remote
                                // data. A local failure on a task that already has an id wins:
                                // local failed plus remote uploading merges as failed with the
                                // local error. Because the result is not uploading, that task is
                                // not rescheduled.
                                value.remove("parts")
                                if (local.optString("state") == "failed" && local.has("id")) {
                                    value.put("state", "failed").put("error", local.opt("error"))
                                }
                            }
                            val merged = VideoUploadStore.merge(context, value)
                            if (merged.optString("state") == "uploading") {
                                VideoUploadScheduler.schedule(
                                    context,
                                    merged.getString("clientRequestId"),
                                )
                            }
                        }
                        null
                    }
                    "markFailed" -> {
                        val task = VideoUploadStore.find(context, arguments.getString("id"))
                        if (task != null) {
                            // The failure is always marked retryable, with the message taken from
                            // the arguments. Unknown ids are ignored.
                            task.put("state", "failed").put(
                                "error",
                                JSONObject()
                                    .put("message", arguments.optString("message"))
                                    .put("retryable", true),
                            )
                            VideoUploadStore.save(context, task)
                        }
                        null
                    }
                    "tasks" -> {
                        // Only this owner's tasks are returned, each reduced by publicTask and
                        // converted to plain maps for the channel.
                        val owner = arguments.optString("owner")
                        VideoUploadStore.all(context)
                            .filter { it.optString("owner") == owner }
                            .map { VideoUploadStore.publicTask(it).toMap() }
                    }
                    "activateOwner" -> {
                        val owner = arguments.optString("owner")
                        // commit writes synchronously, so the active owner is stored before any
                        // task is cancelled or rescheduled.
                        context.getSharedPreferences("video_upload", Context.MODE_PRIVATE)
                            .edit()
                            .putString("owner", owner)
                            .commit()
                        VideoUploadStore.all(context).forEach { task ->
                            if (task.optString("owner") != owner) {
                                // Work for other owners' tasks is cancelled. This owner's
                                // uploading tasks and pending cancels are scheduled again.
                                VideoUploadScheduler.cancel(context, task.getString("clientRequestId"))
                            } else if (
                                task.optString("state") == "uploading" ||
                                task.optBoolean("cancelPending")
                            ) {
                                VideoUploadScheduler.schedule(context, task.getString("clientRequestId"))
                            }
                        }
                        null
                    }
                    else -> throw UnsupportedOperationException(call.method)
                }
                // Results are posted to the main looper, so they are sent on the platform thread.
                // Any exception, including JSON errors, becomes a VIDEO_UPLOAD error carrying its
                // message.
                Handler(Looper.getMainLooper()).post { result.success(value) }
            } catch (error: Exception) {
                Handler(Looper.getMainLooper()).post { result.error("VIDEO_UPLOAD", error.message, null) }
            }
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        // VideoUploadStore holds this sink until onCancel or detaching clears it.
        VideoUploadStore.sink = sink
    }

    override fun onCancel(arguments: Any?) {
        VideoUploadStore.sink = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        events.setStreamHandler(null)
        VideoUploadStore.sink = null
        // Shutdown lets already queued calls finish but rejects new ones, so this instance cannot
        // serve calls after detaching.
        executor.shutdown()
    }
}

/**
 * Recursively converts a JSONObject into Kotlin maps and lists for a channel reply, turning
 * JSONObject.NULL into null; an array nested directly inside an array is returned unconverted.
 */
internal fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = get(key)) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> (0 until value.length()).map { index ->
            val item = value.get(index)
            if (item is JSONObject) item.toMap() else if (item == JSONObject.NULL) null else item
        }
        else -> value
    }
}
