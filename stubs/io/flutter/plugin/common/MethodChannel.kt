/* Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: a named channel on a messenger. */
package io.flutter.plugin.common

/**
 * No invokeMethod here, unlike Flutter's, so Kotlin cannot call Dart.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
