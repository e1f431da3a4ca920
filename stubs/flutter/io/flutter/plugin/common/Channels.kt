// Stand-in for the Flutter engine's channel classes (Flutter is not served by any registry here).
// Only the members this project calls, plus the host's side: a caller in the role of the Flutter
// screen invokes methods and reads what the message channels sent. Plain objects, no byte codec.
package io.flutter.plugin.common

/** Carries calls and messages between the Flutter screen's role and the plug-ins, in process. */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val sent = HashMap<String, MutableList<Any?>>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun record(channel: String, message: Any?) {
        synchronized(sent) { sent.getOrPut(channel) { mutableListOf() }.add(message) }
    }

    /** The Flutter screen's call: false when no handler listens on the channel. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        // The handler runs on the caller's thread, whereas Flutter delivers calls on the platform
        // thread.
        handler.onMethodCall(MethodCall(method, arguments), result)
        return true
    }

    /** What the plug-ins sent on a message channel so far, oldest first. */
    fun messages(channel: String): List<Any?> = synchronized(sent) { sent[channel]?.toList() ?: emptyList() }
}

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}

class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)
}

class BasicMessageChannel<T>(private val messenger: BinaryMessenger, private val name: String, codec: MessageCodec<T>) {
    /**
     * The message is only recorded and the codec is ignored, while Flutter's channel encodes it
     * and sends it to the Dart side.
     */
    fun send(message: T) = messenger.record(name, message)
}

interface PluginRegistry {
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
