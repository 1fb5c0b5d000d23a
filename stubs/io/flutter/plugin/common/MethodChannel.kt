// Stand-in for Flutter's method channels (io.flutter.plugin.common), in memory: the Dart side calls
// a handler through BinaryMessenger.callFromDart, and invokeMethod is kept in BinaryMessenger.toDart.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, private val args: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (args as? Map<*, *>)?.get(key) as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = args as T?
}

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The calls the app made to the Dart side: channel, method, arguments. */
    val toDart = mutableListOf<Triple<String, String, Any?>>()

    /** The Dart side calls [method] on [channel]; false when nothing listens there. */
    fun callFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(MethodCall(method, arguments), result)
        return true
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart += Triple(name, method, arguments)
    }
}
