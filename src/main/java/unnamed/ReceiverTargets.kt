/*
 * The targets that SystemEventReceiver routes to, one per kind. Whoever registers the receiver
 * creates one and hands it in; each holds what its owner gives it and what the receiver reads.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import java.util.concurrent.Executor

/** Kind 0: runs its owner's callback for each broadcast. */
class ReceiverCallbackHolder(private val callback: () -> Unit) {
    fun handleBroadcast() = callback()
}

/** Kind 1: keeps the newest audio output route and tells the listener when it changes. */
class DeviceRouteHandler(
    val audioRouteSettings: AudioAttributes?,
    val audioDeviceInfo: AudioDeviceInfo?,
    private val listener: (Int) -> Unit,
) {
    var route: Int? = null
        private set

    fun updateRoute(route: Int) {
        if (route == this.route) return
        this.route = route
        listener(route)
    }
}

object AudioRouteUtils {
    /** The output route as an AudioDeviceInfo.TYPE_* value. */
    fun fromIntent(context: Context?, intent: Intent?, settings: AudioAttributes?, device: AudioDeviceInfo?): Int = when {
        device != null -> device.type
        intent?.action == AudioManager.ACTION_HDMI_AUDIO_PLUG &&
            intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1 -> AudioDeviceInfo.TYPE_HDMI
        settings?.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        else -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    }
}

/** Kind 2: a constraint (type 0 charging, 1 battery not low, else storage not low) and whether it is met. */
class ConstraintState(val type: Int) {
    private var isMet = false
    val met get() = isMet

    fun setMet(met: Boolean) {
        isMet = met
    }
}

class Logger private constructor() {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val instance = Logger()
        fun get() = instance
    }
}

object ChargingLogTag {
    const val TAG = "ChargingConstraint"
}

object BatteryNotLowLogTag {
    const val TAG = "BatteryNotLowConstraint"
}

object StorageNotLowLogTag {
    const val TAG = "StorageNotLowConstraint"
}

/** Kind 3: the executor, and the work its owner wants done with the broadcast's context. */
class TaskExecutorHolder(val executor: Executor, val work: (Context?) -> Unit)

/** Runs, for kind 0, the work of the receiver's TaskExecutorHolder with the context. */
class ReceiverTask(private val kind: Int, private val receiver: SystemEventReceiver, private val context: Context?) : Runnable {
    override fun run() {
        if (kind == 0) (receiver.target as TaskExecutorHolder).work(context)
    }
}

/** Other kinds: the audio manager to read, and the callback that gets (muted, second flag). */
class VolumeState(val audioManager: AudioManager, val callback: (Boolean, Boolean) -> Unit)

object AudioUtils {
    fun isMuted(audioManager: AudioManager) = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
}
