/*
 * Persists each upload task as a JSON file named by its clientRequestId, beside a same-named
 * folder holding a private copy of the source video. prepare validates and copies the source, then
 * writes the first record. merge folds later updates into the stored record, recomputes progress
 * and deletes the copy once the task has ended. publicTask strips credential-like fields from a
 * copy. Every save goes through a temp file and a rename, then pings the Flutter event sink.
 */
package com.example.bubble_app

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import unnamed.Messages

object VideoUploadStore {
  /**
   * Null means nobody is listening. Each event carries null as its payload and only signals that
   * some task file changed.
   */
  var sink: EventChannel.EventSink? = null
  private val idPattern = Regex("[a-zA-Z0-9-]{1,80}")
  private fun root(context: Context) =
    File(context.noBackupFilesDir, "video_uploads").apply { mkdirs() }

  private fun notifySink() {
    sink?.success(null)
  }

  /**
   * The stored owner defaults to empty, so with no owner saved, only uploading tasks with an empty
   * or missing owner count as active.
   */
  fun active(context: Context, task: JSONObject) =
    task.optString("owner") == context.getSharedPreferences("video_upload", Context.MODE_PRIVATE).getString("owner", "") &&
      task.optString("state") == "uploading"

  /**
   * Unparsable files are skipped instead of failing the whole list. Temp files are excluded
   * because "x.json.tmp" has the extension "tmp".
   */
  @Synchronized
  fun all(context: Context) = root(context).listFiles()?.filter { it.extension == "json" }
    ?.mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() } ?: emptyList()

  /**
   * Deletes the per-task folder that prepare created, which removes the copied video. Does nothing
   * when sourcePath is empty or missing.
   */
  fun cleanup(task: JSONObject) {
    task.optString("sourcePath").takeIf { it.isNotEmpty() }?.let {
      File(it).parentFile?.deleteRecursively()
    }
  }

  @Synchronized
  fun find(context: Context, id: String) = all(context).firstOrNull {
    it.optString("id") == id || it.optString("clientRequestId") == id
  }

  @Synchronized
  fun merge(context: Context, incoming: JSONObject): JSONObject {
    // A first-seen clientRequestId starts from an empty object. Incoming keys overwrite stored
    // ones.
    val task = find(context, incoming.getString("clientRequestId")) ?: JSONObject()
    for (k in incoming.keys()) task.put(k, incoming.get(k))
    if (task.optBoolean("cancelRejected") && task.optString("state") == "uploading")
        task.put("state", "publishing")
    // uploadedBytes is always recomputed from the parts, overriding any incoming value: parts of 5
    // MB and 3 MB give 8 MB, and no parts gives 0.
    val parts = task.optJSONArray("parts") ?: JSONArray()
    task.put(
      "uploadedBytes",
      (0 until parts.length()).sumOf { parts.getJSONObject(it).optLong("size") },
    )
    save(context, task)
    // The copy is kept while cancelPending is true, even after the task reaches a terminal state.
    if (task.optString("state") in listOf("published", "cancelled") && !task.optBoolean("cancelPending"))
        cleanup(task)
    return task
  }

  fun prepare(context: Context, args: JSONObject): JSONObject? {
    val source = File(args.getString("sourcePath"))
    if (!source.isFile || source.length() <= 0L) {
      Messages.fail("找不到視頻檔案，請重新選取")
      return null
    }
    if (source.length() > args.getLong("maxBytes")) {
      Messages.fail("視頻檔案超過大小上限")
      return null
    }
    // The id names the copy's folder, so it passes save's check before anything is written.
    val id = args.getString("clientRequestId")
    require(id.matches(idPattern))
    val dir = File(root(context), id).apply { mkdirs() }
    // Requires 32 MiB of headroom, so a 100 MiB video needs more than 132 MiB free.
    if (dir.usableSpace <= source.length() + 32L * 1024 * 1024) {
      Messages.fail("裝置空間不足，請釋放空間後再試")
      return null
    }
    val copy = File(dir, "source")
    source.inputStream().use { input ->
      copy.outputStream().use {
        input.copyTo(it)
        // The copy is synced to disk before any record points at it.
        it.fd.sync()
      }
    }
    // Round-trips args through a string so the caller's object is not modified.
    val task = JSONObject(args.toString())
      .put("sourcePath", copy.path)
      .put("size", copy.length())
      .put("state", "preparing")
      .put("uploadedBytes", 0)
    save(context, task)
    return publicTask(task)
  }

  /**
   * Copies through a string first, so the stored task keeps these fields.
   */
  fun publicTask(task: JSONObject) = JSONObject(task.toString()).apply {
    remove("uploadToken")
    remove("uploadUrl")
    remove("apiBaseUrl")
    remove("owner")
  }

  @Synchronized
  fun save(context: Context, task: JSONObject) {
    val id = task.getString("clientRequestId")
    // The id becomes a file name, so it is limited to 1–80 letters, digits and hyphens, which
    // excludes path separators.
    require(id.matches(idPattern))
    val target = File(root(context), "$id.json")
    val temp = File(root(context), "$id.json.tmp")
    temp.outputStream().use {
      it.write(task.toString().toByteArray())
      it.fd.sync()
    }
    // Renaming replaces the target in one step, so readers see either the old file or the new one,
    // never a partial write.
    if (!temp.renameTo(target)) error("無法儲存上傳任務")
    // Posted to the main looper because Flutter event sinks must be called on the main thread.
    Handler(Looper.getMainLooper()).post { notifySink() }
  }
}
