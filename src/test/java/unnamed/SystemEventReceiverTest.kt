/*
 * Robolectric tests that register SystemEventReceiver instances for custom and platform intent
 * actions, send broadcasts, and check what reaches each receiver's target. Each test records into
 * local variables through lambdas, sends intents through send, and then asserts on the recordings.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemEventReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Every given action goes into one filter, so one receiver answers each of them.
     */
    private fun register(receiver: SystemEventReceiver, vararg actions: String) {
        context.registerReceiver(receiver, IntentFilter().apply { actions.forEach(::addAction) }, Context.RECEIVER_EXPORTED)
    }

    private fun send(intent: Intent) {
        context.sendBroadcast(intent)
        // Broadcasts are delivered through the main looper, which Robolectric leaves paused by
        // default; idling it runs onReceive before send returns, so the assertions see the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun routesEachKindToItsTarget() {
        var callbacks = 0
        register(SystemEventReceiver(0, ReceiverCallbackHolder { callbacks++ }), "callback")
        val routes = mutableListOf<Int>()
        // Both route handlers append to the same list, so it should read: HDMI plug state 1, the
        // repeated 1 (not reported), plug state 0, then voice.
        register(SystemEventReceiver(1, DeviceRouteHandler(null, null) { routes += it }), AudioManager.ACTION_HDMI_AUDIO_PLUG)
        val voice = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build()
        register(SystemEventReceiver(1, DeviceRouteHandler(voice, null) { routes += it }), "voice")
        var workContext: Context? = null
        // The executor runs each task inline on the calling thread, so the work is finished when
        // send returns.
        register(SystemEventReceiver(3, TaskExecutorHolder({ it.run() }) { workContext = it }), "work")

        send(Intent("callback"))
        send(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1))
        send(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1))
        send(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0))
        send(Intent("voice"))
        send(Intent("work"))

        assertEquals(1, callbacks)
        // The route is told only when it changes.
        assertEquals(listOf(AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), routes)
        // Comparing through applicationContext accepts either the application itself or a context
        // derived from it.
        assertEquals(context, workContext?.applicationContext)
    }

    @Test
    fun constraintActionsSetTheMetFlagOfTheirTypeOnly() {
        val table = mapOf(
            0 to listOf("android.intent.action.ACTION_POWER_CONNECTED" to true, "android.intent.action.ACTION_POWER_DISCONNECTED" to false,
                "android.os.action.CHARGING" to true, "android.os.action.DISCHARGING" to false),
            1 to listOf("android.intent.action.BATTERY_OKAY" to true, "android.intent.action.BATTERY_LOW" to false),
            2 to listOf("android.intent.action.DEVICE_STORAGE_OK" to true, "android.intent.action.DEVICE_STORAGE_LOW" to false),
        )
        val states = table.keys.associateWith { ConstraintState(it) }
        val actions = table.values.flatten().map { it.first }.toTypedArray()
        // Each state listens to every type's actions, so the loop also checks that another type's
        // actions are ignored.
        states.values.forEach { register(SystemEventReceiver(2, it), *actions) }
        // Example: for BATTERY_OKAY the loop first sends BATTERY_LOW to set type 1 to false, then
        // expects BATTERY_OKAY to set it to true.
        for ((type, rows) in table) for ((action, met) in rows) {
            // Set the other way first through this type's own table, then send the action.
            send(Intent(rows.first { it.second != met }.first))
            send(Intent(action))
            assertEquals("$type $action", met, states.getValue(type).met)
        }
        // Another type's action leaves the flag alone.
        send(Intent("android.intent.action.BATTERY_OKAY"))
        send(Intent("android.intent.action.ACTION_POWER_DISCONNECTED"))
        // BATTERY_OKAY set type 1 to true; POWER_DISCONNECTED is a type 0 action that sets false,
        // and it must not change type 1.
        assertEquals(true, states.getValue(1).met)
    }

    @Test
    fun volumeChangesOfTheMusicStreamReportTheMuteState() {
        val audioManager = context.getSystemService(AudioManager::class.java)
        val reports = mutableListOf<Pair<Boolean, Boolean>>()
        register(SystemEventReceiver(VolumeState(audioManager) { muted, second -> reports += muted to second }), "android.media.VOLUME_CHANGED_ACTION")
        // The stream is muted first, so the music broadcast is expected to report muted as true.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
        send(Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC))
        // A ring stream change is expected to give no report, so reports ends with only two
        // entries.
        send(Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING))
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        // This intent has no stream type extra, yet the test still expects a report.
        send(Intent("android.media.VOLUME_CHANGED_ACTION"))
        assertEquals(listOf(true to false, false to false), reports)
    }
}
