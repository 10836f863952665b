/*
 * Routes every broadcast to a handler chosen by kind, casting target to the type that kind
 * expects. Kind 0 hands off to a callback holder, and kind 1 updates an audio route. Kind 2 flips
 * a constraint's met flag from power, battery or storage actions. Kind 3 queues a task on an
 * executor, and any other kind reports the music stream's mute state.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

/**
 * kind must match target's runtime type, or the cast in onReceive throws ClassCastException on the
 * first broadcast.
 */
class SystemEventReceiver(val kind: Int, val target: Any) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                (target as ReceiverCallbackHolder).run { handleBroadcast() }
            }
            1 -> {
                // Skips the sticky replay delivered at registration, so only later changes update
                // the route.
                if (isInitialStickyBroadcast) return
                (target as DeviceRouteHandler).run {
                    updateRoute(AudioRouteUtils.fromIntent(context, intent, audioRouteSettings, audioDeviceInfo))
                }
            }
            2 -> {
                // Both non-null assertions throw before any work is done if either argument is
                // null.
                context!!
                intent!!
                val state = target as ConstraintState
                // state.type picks the action set: 0 is charging, 1 is battery and any other value
                // is storage.
                when (state.type) {
                    0 -> run {
                        // A null action leaves only the run block, so nothing is logged or set.
                        val action = intent.action ?: return@run
                        Logger.get().log(ChargingLogTag.TAG, "Received $action")
                        // Unlisted actions fall through without changing the met flag.
                        when (action) {
                            "android.intent.action.ACTION_POWER_CONNECTED" -> state.setMet(true)
                            "android.intent.action.ACTION_POWER_DISCONNECTED" -> state.setMet(false)
                            "android.os.action.CHARGING" -> state.setMet(true)
                            "android.os.action.DISCHARGING" -> state.setMet(false)
                        }
                    }
                    1 -> {
                        if (intent.action == null) return
                        Logger.get().log(BatteryNotLowLogTag.TAG, "Received ${intent.action}")
                        when (intent.action) {
                            "android.intent.action.BATTERY_OKAY" -> state.setMet(true)
                            "android.intent.action.BATTERY_LOW" -> state.setMet(false)
                        }
                    }
                    else -> {
                        if (intent.action == null) return
                        Logger.get().log(StorageNotLowLogTag.TAG, "Received ${intent.action}")
                        when (intent.action) {
                            "android.intent.action.DEVICE_STORAGE_LOW" -> state.setMet(false)
                            "android.intent.action.DEVICE_STORAGE_OK" -> state.setMet(true)
                        }
                    }
                }

            }
            // The work runs on the holder's executor, and ReceiverTask gets this receiver and the
            // context.
            3 -> {
                (target as TaskExecutorHolder).executor.execute(ReceiverTask(0, this, context))
            }
            else -> {
                context!!
                if (intent != null && intent.action == "android.media.VOLUME_CHANGED_ACTION" && intent.getIntExtra(
                        "android.media.EXTRA_VOLUME_STREAM_TYPE",
                        AudioManager.STREAM_MUSIC
                    ) == AudioManager.STREAM_MUSIC
                ) {
                    (target as VolumeState).run {
                        // Passes the mute state read from audioManager, with the second argument
                        // always false.
                        callback.invoke(
                            AudioUtils.isMuted(audioManager), false
                        )
                    }
                }
            }
        }
    }

    /**
     * Volume receivers always get kind 4, which reaches the else branch.
     */
    constructor(audioVolumeChangeCallback: VolumeState) : this(4, audioVolumeChangeCallback)
}
