/*
 * Checks the video upload channel's methods one at a time, with no server behind them, through a
 * fresh App per test. The helpers default to owner "alice"; jobKeys reads the "key" extra of the
 * pending jobs, and clearJobs empties the JobScheduler so a test sees only the jobs scheduled by
 * the call it checks. Results are read back through the tasks method, which lists one owner's
 * tasks, and through the stored preferences.
 */
package com.example.bubble_app

import android.app.job.JobScheduler
import android.content.Context
import example.App
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoUploadChannelTest {
    private lateinit var app: App

    @Before
    fun start() {
        app = App()
    }

    @After
    fun finish() = app.close()

    private fun call(method: String, vararg arguments: Pair<String, Any?>) = app.call("bubble_app/video_upload", method, mapOf(*arguments))

    @Suppress("UNCHECKED_CAST")
    private fun tasks(owner: String = "alice") = call("tasks", "owner" to owner).value as List<Map<String, Any?>>

    private fun task(id: String, owner: String = "alice") = tasks(owner).single { it["clientRequestId"] == id }

    /**
     * The extra fields come last, and mapOf keeps a key's last value, so enqueue("b1", "owner" to
     * "bob") stores owner bob and "state" to "failed" replaces uploading.
     */
    private fun enqueue(id: String, vararg fields: Pair<String, Any?>) =
        call("enqueue", "clientRequestId" to id, "owner" to "alice", "state" to "uploading", *fields)

    /**
     * Byte i of the file is i cut to a byte; size 0 gives an empty file.
     */
    private fun video(size: Int) = File.createTempFile("video", ".mp4").apply { writeBytes(ByteArray(size) { it.toByte() }) }

    private fun prepare(id: String, video: File, maxBytes: Int) =
        call("prepare", "clientRequestId" to id, "sourcePath" to video.path, "maxBytes" to maxBytes, "owner" to "alice")

    private fun clearJobs() = app.context.getSystemService(JobScheduler::class.java).cancelAll()

    /**
     * Sorted so the comparison does not depend on the JobScheduler's order.
     */
    private fun jobKeys() = app.pendingJobs().map { it.extras.getString("key") }.sortedBy { it }

    @Test
    fun attachingRecoversInterruptedPreparingTasksAsRetryableFailures() {
        prepare("p1", video(10), 100)
        // A second App builds another MainActivity, so the plugin attaches again and finds p1
        // still preparing.
        App().close() // The plugin attaches again, as when the app starts anew.
        val task = task("p1")
        assertEquals("failed", task["state"])
        assertEquals(true, (task["error"] as Map<*, *>)["retryable"])
    }

    @Test
    fun prepareCopiesTheVideoAndWritesTheFirstRecord() {
        val source = video(1000)
        val reply = prepare("p1", source, 1000).value as Map<*, *>
        assertEquals("preparing", reply["state"])
        assertEquals(1000L, (reply["size"] as Number).toLong())
        // The reply gives the task's fields without its owner, and sourcePath names the copy, not
        // the source.
        assertFalse(reply.containsKey("owner"))
        assertArrayEquals(source.readBytes(), File(reply["sourcePath"] as String).readBytes())
        assertEquals("preparing", task("p1")["state"])
    }

    @Test
    fun prepareRejectsMissingEmptyAndTooLargeVideosAndIdsThatNameNoTaskFile() {
        assertEquals("VIDEO_UPLOAD: 找不到視頻檔案，請重新選取", prepare("p1", File("/missing.mp4"), 100).error)
        // An empty file gets the same message as a missing one; 101 bytes against a limit of 100
        // gets the size message.
        assertEquals("VIDEO_UPLOAD: 找不到視頻檔案，請重新選取", prepare("p1", video(0), 100).error)
        assertEquals("VIDEO_UPLOAD: 視頻檔案超過大小上限", prepare("p1", video(101), 100).error)
        // The id is refused before the video is copied into a folder named after it.
        assertTrue(prepare("p_1", video(10), 100).error != null)
        // p_1 is refused before its folder under noBackupFilesDir/video_uploads exists, and no
        // task is stored.
        assertFalse(File(app.context.noBackupFilesDir, "video_uploads/p_1").exists())
        assertTrue(tasks().isEmpty())
    }

    @Test
    fun enqueueSavesTheTaskAndSchedulesOneUserInitiatedJob() {
        enqueue("e1", "size" to 10)
        // Enqueueing the same id twice leaves one task and one job.
        enqueue("e1", "size" to 10)
        assertEquals("uploading", task("e1")["state"])
        assertEquals(listOf("e1"), jobKeys())
        assertTrue(app.pendingJobs().single().isUserInitiated)
    }

    @Test
    fun retryPutsAFailedTaskBackToUploadingAndReschedulesIt() {
        enqueue("r1", "state" to "failed", "error" to mapOf("message" to "x"))
        // clearJobs drops the job from enqueue, so the job seen afterwards comes from retry.
        clearJobs()
        assertNull(call("retry", "id" to "r1").error)
        assertEquals("uploading", task("r1")["state"])
        assertFalse(task("r1").containsKey("error"))
        assertEquals(listOf("r1"), jobKeys())
        // Only an unknown id is an error; the earlier retry gave no error.
        assertEquals("VIDEO_UPLOAD: 找不到上傳任務", call("retry", "id" to "unknown").error)
    }

    @Test
    fun cancelRecordsAPendingCancelAndSchedulesARun() {
        enqueue("c1")
        clearJobs()
        call("cancel", "id" to "c1")
        val task = task("c1")
        // The cancel is stored locally as cancelled with cancelPending set, and a job is scheduled
        // to carry it out.
        assertEquals(listOf("cancelled", true, false), listOf(task["state"], task["cancelPending"], task["cancelRejected"]))
        assertEquals(listOf("c1"), jobKeys())
    }

    @Test
    fun reconcileMergesTheServerListByOwnerAndStateRules() {
        enqueue("up")
        enqueue("cancelled1", "state" to "cancelled", "cancelPending" to true)
        enqueue("cancelled2", "state" to "cancelled", "cancelPending" to true)
        enqueue("failed", "state" to "failed", "id" to "9", "error" to mapOf("message" to "local"))
        enqueue("bob", "owner" to "bob", "state" to "failed")
        clearJobs()
        val remote = listOf(
            mapOf("clientRequestId" to "up", "state" to "uploading", "parts" to listOf(mapOf("partNumber" to 1, "size" to 5))),
            mapOf("clientRequestId" to "cancelled1", "state" to "uploading"),
            mapOf("clientRequestId" to "cancelled2", "state" to "published"),
            mapOf("clientRequestId" to "failed", "state" to "uploading"),
            mapOf("clientRequestId" to "bob", "state" to "published"),
            mapOf("clientRequestId" to "nobody", "state" to "published"),
        )
        // Per task: up stays uploading but loses the server's parts; cancelled1 keeps its pending
        // cancel against a server still uploading; cancelled2 takes published and its
        // cancelPending is cleared; failed keeps its local failure and message; bob's task is left
        // alone, and nobody, unknown locally, is not added.
        call("reconcile", "owner" to "alice", "uploads" to remote)
        val states = tasks().associate { it["clientRequestId"] to it["state"] }
        assertEquals(mapOf("up" to "uploading", "cancelled1" to "cancelled", "cancelled2" to "published", "failed" to "failed"), states)
        assertFalse(task("up").containsKey("parts"))
        assertEquals(false, task("cancelled2")["cancelPending"])
        assertEquals("local", (task("failed")["error"] as Map<*, *>)["message"])
        assertEquals("failed", task("bob", "bob")["state"])
        // Of alice's tasks only up is still uploading, so it alone gets a job.
        assertEquals(listOf("up"), jobKeys())
    }

    @Test
    fun markFailedRecordsARetryableFailure() {
        enqueue("m1")
        call("markFailed", "id" to "m1", "message" to "boom")
        assertEquals("failed", task("m1")["state"])
        assertEquals(mapOf("message" to "boom", "retryable" to true), task("m1")["error"])
        // markFailed on an unknown id still succeeds.
        assertNull(call("markFailed", "id" to "unknown", "message" to "boom").error)
    }

    @Test
    fun tasksListsTheOwnersTasksWithoutCredentials() {
        // The credentials and base URL are stored but kept out of the listing; t2 belongs to bob
        // and does not show in alice's list.
        enqueue("t1", "uploadToken" to "secret", "uploadUrl" to "u", "apiBaseUrl" to "a", "size" to 5)
        enqueue("t2", "owner" to "bob")
        val task = tasks().single()
        assertEquals(listOf("t1", 5), listOf(task["clientRequestId"], task["size"]))
        assertTrue(listOf("uploadToken", "uploadUrl", "apiBaseUrl", "owner").none(task::containsKey))
    }

    @Test
    fun activateOwnerStoresTheOwnerAndSwitchesTheScheduledWork() {
        enqueue("a1")
        enqueue("a2", "state" to "published")
        enqueue("b1", "owner" to "bob")
        clearJobs()
        // Only alice's uploading task gets a job, not the published one; switching to bob replaces
        // it with b1's, and the owner is kept in the "video_upload" preferences.
        call("activateOwner", "owner" to "alice")
        assertEquals(listOf("a1"), jobKeys())
        call("activateOwner", "owner" to "bob")
        assertEquals(listOf("b1"), jobKeys())
        assertEquals("bob", app.context.getSharedPreferences("video_upload", Context.MODE_PRIVATE).getString("owner", null))
    }

    @Test
    fun listenersGetOneEventPerSavedChange() {
        val events = mutableListOf<Any?>()
        app.listen("bubble_app/video_upload/events") { events += it }
        enqueue("l1")
        call("markFailed", "id" to "l1", "message" to "x")
        // Each event is null, one for the enqueue and one for markFailed; after cancel the next
        // change adds none.
        assertEquals(listOf(null, null), events)
        app.cancel("bubble_app/video_upload/events")
        call("markFailed", "id" to "l1", "message" to "y")
        assertEquals(2, events.size)
    }
}
