/*
 * The README's example: starts the upload server stand-in and the app (MainActivity) under
 * Robolectric, then plays the steps file named by -Dsteps, a JSON array, with ${server} replaced
 * by the server's base URL. It prints one line per reply or event, and finishes the activity at
 * the end. Steps:
 *   {"channel": NAME, "method": M, "arguments": {...}}  a Dart call: NAME M -> reply
 *   {"listen": NAME} / {"cancel": NAME}                  an event channel: event NAME per event
 *   {"http": {"method": M, "url": U, "body": {...}}}     the Dart side's own call to the server
 *   {"jobs": "run" | "stop" | "refuse"}                  the system runs, stops or refuses jobs
 *   {"work": "wait"}                                     waits for WorkManager's work to end
 */
package example

import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() = UploadServer().use { server ->
        val file = System.getProperty("steps") ?: error("name the steps file with -Dsteps=FILE")
        val steps = JSONArray(File(file).readText().replace("\${server}", server.baseUrl))
        App().use { app ->
            for (index in 0 until steps.length()) {
                val step = steps.getJSONObject(index)
                when {
                    step.has("channel") -> {
                        val reply = app.call(step.getString("channel"), step.getString("method"), App.plain(step.opt("arguments")))
                        println("${step.getString("channel")} ${step.getString("method")} -> $reply")
                    }
                    step.has("listen") -> app.listen(step.getString("listen")) { println("event ${step.getString("listen")}") }
                    step.has("cancel") -> app.cancel(step.getString("cancel"))
                    step.has("http") -> step.getJSONObject("http").let { http ->
                        val (status, body) = App.http(http.getString("method"), http.getString("url"), http.optJSONObject("body"))
                        println("http ${http.getString("method")} ${http.getString("url")} -> $status $body")
                    }
                    step.optString("jobs") == "refuse" -> app.refuseJobs()
                    step.has("jobs") -> app.runJobs(stop = step.getString("jobs") == "stop").forEach(::println)
                    step.has("work") -> println("work done, notifications: ${App.json(app.awaitWork())}")
                    else -> error("unknown step $step")
                }
            }
        }
    }
}
