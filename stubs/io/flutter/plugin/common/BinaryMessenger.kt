/*
 * Stand-in for Flutter's engine messenger (io.flutter.plugin.common.BinaryMessenger); Flutter's
 * embedding is not served by any registry here. It keeps each channel's handler by name, and its
 * Dart-side members play what Dart code does: call a method, listen to or cancel an event
 * channel. Like Flutter's engine, it delivers them on the main thread. Messages stay Kotlin values
 * (maps, lists, numbers, strings, booleans, null), as Flutter's standard codec hands them over.
 */
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    private val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()
    private val main = Handler(Looper.getMainLooper())

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** Dart's invokeMethod: a channel with no handler answers notImplemented, as a missing plugin does. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        main.post {
            methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
        }
    }

    /** Dart's receiveBroadcastStream().listen: events arrive through sink. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        main.post { streamHandlers[channel]?.onListen(arguments, sink) }
    }

    /** Dart cancelling its stream subscription. */
    fun cancel(channel: String, arguments: Any?) {
        main.post { streamHandlers[channel]?.onCancel(arguments) }
    }
}
