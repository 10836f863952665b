/*
 * Drives a resumable video upload, part by part, for one stored upload record keyed by its client
 * request id. run blocks duplicate runs and registers a stop flag. attempt either settles a
 * pending cancellation or hands off to runParts, which uploads missing parts two at a time and
 * then asks the server to complete. Every server call goes through control and request, and
 * control merges the server's reply back into VideoUploadStore, so the stored record is the shared
 * state that each round re-reads. Failures end in handleFailure, whose Boolean tells the caller
 * whether the run is finished (true) or worth retrying (false).
 */
package com.example.bubble_app

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object VideoUploadEngine {
    /**
     * Holds one stop flag per running key; the job service sets it in onStopJob, and runParts and
     * uploadPart check it between steps.
     */
    val cancelled = ConcurrentHashMap<String, AtomicBoolean>()
    /**
     * Holds the keys with a run in progress; run uses the result of add, so a second concurrent
     * run for the same key returns false at once.
     */
    private val active = ConcurrentHashMap.newKeySet<String>()
    /**
     * Caps concurrent part uploads at two across every run of this singleton, not just within one
     * round.
     */
    private val slots = Semaphore(2)
    /**
     * Shared pool for part uploads; with two threads and two slots, at most two PUTs are in flight
     * at once.
     */
    private val partsExecutor = Executors.newFixedThreadPool(2)

    /**
     * Returns true when the key needs no more work and false when it should be retried, including
     * when another run already holds the key. The finally block removes both the flag and the
     * active mark, so a later run can start even after an exception.
     */
    fun run(context: Context, key: String): Boolean {
        if (!active.add(key)) return false
        val stopped = AtomicBoolean(false)
        cancelled[key] = stopped
        return try {
            attempt(context, key, stopped)
        } catch (error: Exception) {
            handleFailure(context, key, error)
        } finally {
            cancelled.remove(key)
            active.remove(key)
        }
    }

    /**
     * Returns true when no record exists or the record is no longer active. A pending cancel is
     * handled only when the record's owner matches the owner saved in the private "video_upload"
     * preferences.
     */
    private fun attempt(context: Context, clientRequestId: String, stopped: AtomicBoolean): Boolean {
        val upload = VideoUploadStore.find(context, clientRequestId) ?: return true
        if (upload.optBoolean("cancelPending") &&
            upload.optString("owner") ==
            context.getSharedPreferences("video_upload", Context.MODE_PRIVATE).getString("owner", "")
        ) {
            return cancelUpload(context, upload)
        }
        if (!VideoUploadStore.active(context, upload)) return true
        return runParts(context, clientRequestId, upload, stopped)
    }

    @Throws(Exception::class)
    private fun runParts(
        context: Context,
        clientRequestId: String,
        upload: JSONObject,
        stopped: AtomicBoolean
    ): Boolean {
        // Reads the server's view first; any state other than "uploading" counts as done for this
        // run.
        val server = control(context, upload, "", "GET")
        if (server.optString("state") != "uploading") return true
        // Defaults to 8 MiB when the server omits partSize.
        val partSize = server.optLong("partSize", 8L * 1024 * 1024).toInt()
        // Accepts sizes from 1 byte to 8 MiB inclusive; handleFailure treats the
        // IllegalArgumentException as permanent.
        if (partSize !in 1 until 8L * 1024 * 1024 + 1) {
            throw IllegalArgumentException("不支援的分片大小")
        }
        // Ceiling division: a 20 MiB file with 8 MiB parts gives (20 + 8 - 1) / 8 = 3 parts, the
        // last one 4 MiB.
        val partCount = ((server.getLong("size") + partSize - 1) / partSize).toInt()
        while (true) {
            // A stop request leaves the loop with false, so the caller retries later.
            if (stopped.get()) return false
            val current = VideoUploadStore.find(context, clientRequestId) ?: return true
            if (!VideoUploadStore.active(context, current)) return true
            val finished = current.optJSONArray("parts") ?: JSONArray()
            // Part numbers already recorded in the stored record, which uploadPart updates after
            // each successful PUT.
            val done = (0 until finished.length()).map { finished.getJSONObject(it).getInt("partNumber") }.toSet()
            // Upload at most two missing parts per round, then re-read the stored state.
            val chunk = (1..partCount).filterNot { it in done }.take(2)
            // The upload is completed only when every part from 1 to partCount is recorded.
            if (chunk.isEmpty()) {
                control(context, current, "/complete", "POST")
                return true
            }
            val jobs = chunk.map { number ->
                partsExecutor.submit(
                    Callable { uploadPartWithSlot(context, current, number, partSize, stopped) }
                )
            }
            // get waits for both parts and rethrows a part's exception wrapped in
            // ExecutionException, which is why handleFailure looks at the cause.
            for (job in jobs) job.get()
        }
    }

    /**
     * Blocks until one of the two shared slots is free, and always releases it, even when the part
     * upload throws.
     */
    private fun uploadPartWithSlot(
        context: Context,
        jobUpload: JSONObject,
        number: Int,
        partSize: Int,
        stopped: AtomicBoolean
    ): Boolean {
        slots.acquire()
        return try {
            uploadPart(context, jobUpload, number, partSize, stopped)
            true
        } finally {
            slots.release()
        }
    }

    /**
     * Returns true unless a call throws, so a cancellation is never retried after it succeeds. A
     * record without an id has nothing on the server, so it is only saved locally.
     */
    private fun cancelUpload(context: Context, record: JSONObject): Boolean {
        var upload = record
        if (upload.has("id")) {
            try {
                upload = control(context, upload, "", "DELETE")
            } catch (error: UploadFailure) {
                // 409: the server refused the cancellation, keep the upload going.
                if (error.status != 409) throw error
                // Re-reads the server state and marks the record; an "uploading" state is stored
                // as "publishing".
                upload = control(context, upload, "", "GET").apply {
                    put("cancelRejected", true)
                    if (optString("state") == "uploading") put("state", "publishing")
                }
            }
        }
        // Clearing the flag before saving stops attempt from trying the cancellation again.
        upload.put("cancelPending", false)
        VideoUploadStore.save(context, upload)
        // Only finished or cancelled uploads are cleaned up.
        if (upload.optString("state") in listOf("published", "cancelled")) {
            VideoUploadStore.cleanup(upload)
        }
        return true
    }

    /**
     * Returns true when the record is gone or inactive, unless a cancellation is still pending;
     * otherwise it returns true only for permanent errors.
     */
    private fun handleFailure(context: Context, clientRequestId: String, error: Throwable): Boolean {
        val current = VideoUploadStore.find(context, clientRequestId)
        if (current == null || !VideoUploadStore.active(context, current)) {
            return current?.optBoolean("cancelPending") != true
        }
        val detail = error.cause ?: error
        // A non-retryable HTTP status, a missing source file or an invalid part size counts as
        // permanent; everything else, such as a network error, stays retryable.
        val permanent = (detail is UploadFailure && !detail.retryable) ||
            detail is FileNotFoundException ||
            detail is IllegalArgumentException
        // A transient error keeps the state "uploading", so a later run resumes from the recorded
        // parts.
        current.put(
            "state",
            if (permanent) "failed" else "uploading"
        ).put("error", JSONObject().put("code", "TRANSFER_FAILED")
            .put("message", if (permanent) detail.message else "網路中斷，連線恢復後會自動續傳")
            .put("retryable", !permanent))
        VideoUploadStore.save(context, current)
        return permanent
    }

    @Throws(Exception::class)
    private fun uploadPart(
        context: Context,
        original: JSONObject,
        number: Int,
        partSize: Int,
        stopped: AtomicBoolean
    ) {
        val clientRequestId = original.getString("clientRequestId")
        // Re-reads the record because the copy passed in can be stale after other parts finish or
        // the token is renewed.
        val baseUpload = VideoUploadStore.find(context, clientRequestId)
        if (baseUpload == null || !VideoUploadStore.active(context, baseUpload) || stopped.get()) {
            return
        }
        val body = VideoUploadPart.read(
            File(baseUpload.getString("sourcePath")), baseUpload.getLong("size"), partSize, number
        )
        val digest = VideoUploadPart.sha256(body)
        // The part number is appended as text straight after the stored uploadUrl.
        var target = "${baseUpload.getString("uploadUrl")}$number"
        var token = baseUpload.getString("uploadToken")
        var response = request(target, "PUT", token, body, digest)
        // A rejected token is renewed once, and the same body and digest are sent again; a second
        // 401 or 403 becomes an UploadFailure.
        if (response.first == 401 || response.first == 403) {
            val renewed = control(context, baseUpload, "/renew", "POST", refresh = false)
            target = "${renewed.getString("uploadUrl")}$number"
            token = renewed.getString("uploadToken")
            response = request(target, "PUT", token, body, digest)
        }
        if (response.first !in 200..299) throw UploadFailure(response.first)
        // Locks on the store object so that two parts finishing together do not overwrite each
        // other's entries in the parts array.
        synchronized(VideoUploadStore) {
            val current = VideoUploadStore.find(context, clientRequestId) ?: return
            if (!VideoUploadStore.active(context, current)) return
            val parts = current.optJSONArray("parts") ?: JSONArray()
            // A part that is already recorded is not added twice; only the stored error is
            // cleared.
            if ((0 until parts.length()).any { parts.getJSONObject(it).optInt("partNumber") == number }) {
                current.put("parts", parts).remove("error")
                VideoUploadStore.merge(context, current)
                return
            }
            // A reply that is not JSON gives an empty object, so etag is stored as an empty
            // string.
            val responseJson = runCatching {
                JSONObject(response.second)
            }.getOrDefault(JSONObject())
            parts.put(
                JSONObject().put("partNumber", number)
                    .put("size", body.size)
                    .put("etag", responseJson.optString("etag"))
            )
            current.put("parts", parts).remove("error")
            VideoUploadStore.merge(context, current)
        }
    }

    /**
     * Synchronized on the object, so control calls from run threads and part threads go one at a
     * time; the recursive renew call re-enters the same lock.
     */
    @Throws(Exception::class)
    @Synchronized
    private fun control(
        context: Context,
        upload: JSONObject,
        suffix: String,
        method: String,
        refresh: Boolean = true
    ): JSONObject {
        // Trailing slashes on apiBaseUrl are trimmed so the path joins with a single slash.
        val url = "${upload.getString("apiBaseUrl").trimEnd('/')}/videos/uploads/" +
            "${upload.getString("id")}$suffix"
        var response = request(
            url,
            method,
            upload.getString("uploadToken"),
            if (method == "GET") null else "{}".toByteArray()
        )
        // On 401/403 renew the upload token once and repeat the call with the renewed task.
        if ((response.first == 401 || response.first == 403) &&
            refresh &&
            suffix != "/renew"
        ) {
            // The inner call renews and merges the new token; the outer call repeats the original
            // request with refresh off, so each call renews at most once.
            return control(
                context,
                control(context, upload, "/renew", "POST", refresh = false),
                suffix,
                method,
                refresh = false
            )
        }
        if (response.first !in 200..299) throw UploadFailure(response.first)
        // The reply is merged into the store and returned; when the reply lacks clientRequestId,
        // the value from the local record is added. Once the run is stopped, the server's
        // "uploading" no longer overwrites the state saved locally, such as a user stop's "failed".
        return VideoUploadStore.merge(context, JSONObject(response.second).apply {
            if (!has("clientRequestId")) put("clientRequestId", upload.getString("clientRequestId"))
            if (cancelled[getString("clientRequestId")]?.get() == true && optString("state") == "uploading") {
                remove("state")
            }
        })
    }

    @Suppress("MagicNumber")
    @Throws(Exception::class)
    private fun request(
        target: String,
        method: String,
        token: String,
        body: ByteArray?,
        contentHash: String? = null
    ): Pair<Int, String> {
        // Returns the status and up to 1,048,576 characters of the body, or "{}" when there is no
        // stream.
        val connection = URL(target).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 30_000
            connection.readTimeout = 120_000
            // Redirects are not followed, so callers turn a 3xx reply into an UploadFailure.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("x-media-protocol", "2")
            if (body != null) {
                connection.doOutput = true
                // The length given here must match body.size.
                connection.setFixedLengthStreamingMode(body.size)
                // Part uploads, which carry a hash, are sent as octet-stream; control calls send
                // the "{}" JSON body.
                connection.setRequestProperty(
                    "Content-Type",
                    if (contentHash == null) "application/json" else "application/octet-stream"
                )
                if (contentHash != null) connection.setRequestProperty("X-Content-SHA256", contentHash)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // Error replies are read from errorStream, so their body still reaches the caller.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            return status to (stream?.bufferedReader()?.use { it.readText().take(1024 * 1024) } ?: "{}")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Status 408, 429 and any 5xx are retryable; 404 or 409, for example, are permanent, and
     * cancelUpload handles 409 on its own.
     */
    class UploadFailure(val status: Int) : Exception("上傳失敗（$status），請重試") {
        @Suppress("MagicNumber")
        val retryable = status == 408 || status == 429 || status >= 500
    }
}
