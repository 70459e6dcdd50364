// Stand-in for Flutter's engine: its method channels.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /**
     * Calls the channel's handler directly with no encoding, unlike Flutter's BinaryMessenger,
     * which sends byte buffers.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers[channel]?.invoke(call, result) ?: result.notImplemented()
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String) = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) {
        messenger.handlers[name] = handler
    }
}
