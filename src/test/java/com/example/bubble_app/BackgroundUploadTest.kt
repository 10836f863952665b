/*
 * Runs the video upload plugin end to end against a local UploadServer that splits uploads into
 * 4096-byte parts. Each test prepares a 10,000-byte video, creates its upload over HTTP as the
 * Dart side does, and enqueues it through the channel. It then has App play the system running,
 * stopping or refusing jobs, and checks the task's reported state, the server's joined bytes and
 * the pending jobs. start builds the server before the App and finish closes them in reverse, so
 * every test gets a fresh pair.
 */
package com.example.bubble_app

import android.app.Notification
import android.app.NotificationManager
import example.App
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class BackgroundUploadTest {
    private lateinit var app: App
    private lateinit var server: UploadServer
    /**
     * Byte i is i * 7 cut to a byte, so i = 40 gives 280, stored as 24; at 4096 bytes per part,
     * 10,000 bytes make parts of 4096, 4096 and 1808, which is why the tests expect part numbers 1
     * to 3.
     */
    private val video = ByteArray(10_000) { (it * 7).toByte() }

    @Before
    fun start() {
        server = UploadServer(partSize = 4096)
        app = App()
    }

    @After
    fun finish() {
        app.close()
        server.close()
    }

    private fun call(method: String, vararg arguments: Pair<String, Any?>) = app.call("bubble_app/video_upload", method, mapOf(*arguments))

    @Suppress("UNCHECKED_CAST")
    private fun task(id: String) = (call("tasks", "owner" to "").value as List<Map<String, Any?>>).single { it["clientRequestId"] == id }

    /** Prepares the video, creates its upload on the server as the Dart side does, and enqueues it. */
    private fun upload(id: String, base: String = server.baseUrl, beforeEnqueue: () -> Unit = {}): JSONObject {
        val source = File.createTempFile("video", ".mp4").apply { writeBytes(video) }
        call("prepare", "clientRequestId" to id, "sourcePath" to source.path, "maxBytes" to video.size)
        // The upload is always created on this test's server, even when base points the job
        // elsewhere, so a job can be sent to a dead or wrong address while the upload exists. The
        // first upload a test creates gets id "1" and the next "2", which joined("1") and the GET
        // on uploads/2 rely on.
        val created = JSONObject(App.http("POST", "${server.baseUrl}/videos/uploads", JSONObject().put("clientRequestId", id).put("size", video.size)).second)
        // This runs after prepare has stored the task and before enqueue schedules it, so
        // refuseJobs can refuse that task's job id in time.
        beforeEnqueue()
        call("enqueue", "clientRequestId" to id, "id" to created.getString("id"), "state" to "uploading", "apiBaseUrl" to base,
            "uploadUrl" to created.getString("uploadUrl"), "uploadToken" to created.getString("uploadToken"))
        return created
    }

    /**
     * Fails with a cast error when the task holds no error map.
     */
    private fun error(id: String) = task(id)["error"] as Map<*, *>

    @Test
    fun aJobUploadsEveryPartAndPublishes() {
        upload("j1")
        val copy = File(task("j1")["sourcePath"] as String)
        // runJobs cancels each job that is not to be rescheduled, so the empty pending list
        // checked at the end follows from this false.
        assertEquals(listOf("job j1 finished, reschedule false"), app.runJobs())
        val task = task("j1")
        assertEquals("published", task["state"])
        assertEquals(listOf(1, 2, 3), (task["parts"] as List<*>).map { (it as Map<*, *>)["partNumber"] })
        assertEquals(10_000, task["uploadedBytes"])
        // The copy that prepare made is deleted once the upload is published.
        assertFalse(copy.exists())
        assertArrayEquals(video, server.joined("1"))
        assertTrue(app.pendingJobs().isEmpty())
    }

    @Test
    fun partsTheServerHoldsAreNotSentAgainAndAStaleTokenIsRenewed() {
        val created = upload("j2")
        val part = video.copyOfRange(0, 4096)
        // Appending 1 to the upload URL names part 1; the request carries the bearer token and the
        // part's SHA-256 as the engine's own PUT would.
        val connection = URL(created.getString("uploadUrl") + 1).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${created.getString("uploadToken")}")
        connection.setRequestProperty("X-Content-SHA256", VideoUploadPart.sha256(part))
        connection.outputStream.use { it.write(part) }
        assertEquals(200, connection.responseCode)
        // A part 1 sent again would come from the task's copy, spoiled here, and show in the joined bytes.
        File(task("j2")["sourcePath"] as String).writeBytes(ByteArray(4096) + video.copyOfRange(4096, 10_000))
        // The token that the task holds is stale from now on; parts 2 and 3 both renew it at once.
        server.expireTokens("1")
        // The job still publishes, and the joined bytes equal the video although the copy's first
        // 4096 bytes are now zeros, so part 1 was taken from the server and not sent again.
        assertEquals(listOf("job j2 finished, reschedule false"), app.runJobs())
        assertEquals("published", task("j2")["state"])
        assertArrayEquals(video, server.joined("1"))
    }

    @Test
    fun anUnreachableServerIsRetriedAndAnUnknownUploadFails() {
        // A server closed right after starting gives a base URL where nothing listens.
        upload("j3", UploadServer().apply { close() }.baseUrl)
        upload("j4", "${server.baseUrl}/unknown")
        // Sorted because runJobs follows the pending list's order, not the order of enqueueing.
        assertEquals(listOf("job j3 finished, reschedule true", "job j4 finished, reschedule false"), app.runJobs().sorted())
        assertEquals(listOf("uploading", true), listOf(task("j3")["state"], error("j3")["retryable"]))
        assertEquals(listOf("failed", false), listOf(task("j4")["state"], error("j4")["retryable"]))
        assertEquals("上傳失敗（404），請重試", error("j4")["message"])
    }

    @Test
    fun cancelDeletesTheUploadUnlessTheServerRejectsIt() {
        upload("j5")
        // j5 is published before the cancels, so the server rejects its cancel, while j6 is still
        // uploading and gets deleted.
        app.runJobs()
        upload("j6")
        val copy = File(task("j6")["sourcePath"] as String)
        call("cancel", "id" to "j5")
        call("cancel", "id" to "j6")
        assertEquals(2, app.runJobs().size)
        assertEquals(listOf("published", true, false), listOf("state", "cancelRejected", "cancelPending").map { task("j5")[it] })
        assertEquals(listOf("cancelled", false), listOf("state", "cancelPending").map { task("j6")[it] })
        assertFalse(copy.exists())
        assertEquals("cancelled", JSONObject(App.http("GET", "${server.baseUrl}/videos/uploads/2").second).getString("state"))
    }

    @Test
    fun aUserStopMarksTheTaskFailedAndRetryableWithoutReschedule() {
        // The stop lands while the engine's first GET is in flight; the server answers it only
        // afterwards, still reporting "uploading".
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { late ->
            upload("j7", "http://${late.inetAddress.hostAddress}:${late.localPort}")
            lateinit var get: Socket
            // beforeStop accepts that GET, so onStopJob runs while it is in flight; false means no
            // reschedule, and runJobs cancels the job.
            assertEquals(listOf("job j7 onStopJob -> false"), app.runJobs(stop = true) { get = late.accept() })
            val state = App.http("GET", "${server.baseUrl}/videos/uploads/1").second.toByteArray()
            // The late answer is a raw HTTP response carrying the real server's state for upload
            // 1.
            get.use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${state.size}\r\n\r\n".toByteArray() + state) }
        }
        // Waits until the engine's cancelled set is empty, so the late reply has been handled
        // before the state is read.
        app.await { VideoUploadEngine.cancelled.isEmpty() }
        assertEquals("failed", task("j7")["state"])
        assertEquals(mapOf("message" to "上傳已暫停，點重試繼續", "retryable" to true), error("j7"))
        assertTrue(app.pendingJobs().isEmpty())
    }

    @Test
    fun workManagerRunsTheUploadWhenNoJobCanBeScheduled() {
        // With the job refused before enqueue, the test expects no pending job and the upload to
        // run as WorkManager work.
        upload("w1") { app.refuseJobs() }
        assertTrue(app.pendingJobs().isEmpty())
        assertEquals(listOf("正在發送視頻"), app.awaitWork())
        assertEquals("published", task("w1")["state"])
        assertArrayEquals(video, server.joined("1"))
    }

    @Test
    fun theUploadNotificationIsOngoingOnALowImportanceChannel() {
        // The dead base URL makes the work end in a retry, so its notification is still the only
        // one posted.
        upload("w2", UploadServer().apply { close() }.baseUrl) { app.refuseJobs() }
        app.awaitWork()
        val manager = app.context.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("video_upload", notification.channelId)
        assertEquals("可以離開此畫面，上傳會在背景繼續", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val channel = manager.getNotificationChannel("video_upload")
        assertEquals(listOf("視頻發送", NotificationManager.IMPORTANCE_LOW), listOf(channel.name, channel.importance))
        // Retry leaves the upload waiting for its backoff, still uploading.
        assertEquals("uploading", task("w2")["state"])
    }
}
