/*
 * Stand-in for the app's upload server (its backend, which can't be had here): a small HTTP server
 * on loopback, on the JDK's com.sun.net.httpserver, serving the resumable upload API that
 * VideoUploadEngine calls, computed from what it receives. Uploads live in memory. Ids count from
 * 1 and each upload's tokens are numbered by their renewal, so a steps file can name them. An upload
 * keeps every token it has issued valid until expireTokens ends them all, as a real token's
 * lifetime runs out. port 0, the default, picks a free port; baseUrl tells where it listens.
 *
 *   POST   /videos/uploads                 {clientRequestId, size, owner} -> a new upload
 *   GET    /videos/uploads/{id}            state, size, partSize and received parts
 *   PUT    /videos/uploads/{id}/parts/{n}  Bearer token, X-Content-SHA256 and the part's size checked
 *   POST   /videos/uploads/{id}/renew      a new token; the tokens issued before stay valid
 *   POST   /videos/uploads/{id}/complete   joins all parts, state "published"
 *   DELETE /videos/uploads/{id}            state "cancelled"; 409 once complete was called
 */
package uploadserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.TreeMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class UploadServer(port: Int = 0, private val partSize: Int = 4096) : AutoCloseable {
    private class Upload(val id: String, val clientRequestId: String, val size: Long, val owner: String) {
        var state = "uploading"
        var renewals = 0
        var completeCalled = false
        val parts = TreeMap<Int, ByteArray>()
        var joined: ByteArray? = null
        val token get() = "upload-$id-token-${renewals + 1}"
        val validTokens = mutableSetOf(token)
    }

    private val uploads = LinkedHashMap<String, Upload>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/videos/uploads") { exchange -> exchange.use { answer(it) } }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
    }

    /** The bytes that complete joined, to compare with the source. */
    @Synchronized
    fun joined(id: String): ByteArray? = uploads[id]?.joined

    /** Ends every token that the upload has issued so far; a PUT with one answers 401. */
    @Synchronized
    fun expireTokens(id: String) = uploads.getValue(id).validTokens.clear()

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val path = exchange.requestURI.path.removePrefix("/videos/uploads").trim('/').split('/')
        val (status, reply) = synchronized(this) {
            val upload = uploads[path[0]]
            when {
                path[0].isEmpty() && exchange.requestMethod == "POST" -> 200 to create(JSONObject(String(body)))
                upload == null -> 404 to JSONObject().put("message", "unknown upload")
                path.size == 1 && exchange.requestMethod == "GET" -> 200 to describe(upload)
                path.size == 1 && exchange.requestMethod == "DELETE" -> if (upload.completeCalled) {
                    409 to JSONObject().put("message", "already completed")
                } else {
                    upload.state = "cancelled"
                    200 to describe(upload)
                }
                path.size == 3 && path[1] == "parts" && exchange.requestMethod == "PUT" ->
                    putPart(upload, path[2].toIntOrNull() ?: 0, exchange, body)
                path.size == 2 && path[1] == "renew" && exchange.requestMethod == "POST" -> {
                    upload.renewals++
                    upload.validTokens += upload.token
                    200 to credentials(upload)
                }
                path.size == 2 && path[1] == "complete" && exchange.requestMethod == "POST" -> complete(upload)
                else -> 404 to JSONObject().put("message", "unknown request")
            }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun create(request: JSONObject): JSONObject {
        val upload = Upload(
            (uploads.size + 1).toString(),
            request.getString("clientRequestId"),
            request.getLong("size"),
            request.optString("owner"),
        )
        uploads[upload.id] = upload
        return credentials(upload)
    }

    private fun describe(upload: Upload) = JSONObject()
        .put("id", upload.id)
        .put("clientRequestId", upload.clientRequestId)
        .put("owner", upload.owner)
        .put("state", upload.state)
        .put("size", upload.size)
        .put("partSize", partSize)
        .put("parts", JSONArray(upload.parts.map { (number, bytes) -> part(number, bytes) }))

    private fun credentials(upload: Upload) = describe(upload)
        .put("uploadUrl", "$baseUrl/videos/uploads/${upload.id}/parts/")
        .put("uploadToken", upload.token)

    private fun part(number: Int, bytes: ByteArray) =
        JSONObject().put("partNumber", number).put("size", bytes.size).put("etag", sha256(bytes).take(16))

    private fun partCount(upload: Upload) = ((upload.size + partSize - 1) / partSize).toInt()

    private fun putPart(upload: Upload, number: Int, exchange: HttpExchange, body: ByteArray): Pair<Int, JSONObject> {
        val expected = minOf(partSize.toLong(), upload.size - (number - 1).toLong() * partSize)
        return when {
            upload.validTokens.none { exchange.requestHeaders.getFirst("Authorization") == "Bearer $it" } ->
                401 to JSONObject().put("message", "unknown or expired token")
            upload.state != "uploading" -> 409 to JSONObject().put("message", "not uploading")
            number !in 1..partCount(upload) || body.size.toLong() != expected ->
                400 to JSONObject().put("message", "wrong part number or size")
            exchange.requestHeaders.getFirst("X-Content-SHA256") != sha256(body) ->
                400 to JSONObject().put("message", "checksum mismatch")
            else -> {
                upload.parts[number] = body
                200 to part(number, body)
            }
        }
    }

    private fun complete(upload: Upload): Pair<Int, JSONObject> {
        if (upload.state != "uploading" || upload.parts.keys != (1..partCount(upload)).toSet()) {
            return 409 to JSONObject().put("message", "parts missing")
        }
        upload.completeCalled = true
        upload.joined = ByteArrayOutputStream().apply { upload.parts.values.forEach { write(it) } }.toByteArray()
        upload.state = "published"
        return 200 to describe(upload)
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
