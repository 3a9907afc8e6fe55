// Stand-in for the Flutter embedding's platform channels (io.flutter.plugin.common), which no
// registry here serves. There is no codec: messages are the objects themselves. A messenger has two
// ends; what one end sends on a channel reaches the handler that the other end set on it.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, message: Any?, callback: ((Any?) -> Unit)? = null)
    fun setMessageHandler(channel: String, handler: ((message: Any?, reply: (Any?) -> Unit) -> Unit)?)
}

/** One end of a messenger pair; [peer] is the other end. A message with no handler answers null. */
class MessengerEnd : BinaryMessenger {
    lateinit var peer: MessengerEnd
    private val handlers = mutableMapOf<String, (Any?, (Any?) -> Unit) -> Unit>()

    override fun send(channel: String, message: Any?, callback: ((Any?) -> Unit)?) {
        val handler = peer.handlers[channel]
        if (handler == null) callback?.invoke(null) else handler(message) { callback?.invoke(it) }
    }

    override fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    companion object {
        fun pair(): Pair<MessengerEnd, MessengerEnd> {
            val a = MessengerEnd(); val b = MessengerEnd()
            a.peer = b; b.peer = a
            return a to b
        }
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Arguments that are neither null nor a map give null here; Flutter's MethodCall.argument
     * throws ClassCastException for them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

/**
 * Replies travel as lists: ["success", value] or ["error", code, message, details]; null means
 * that the method is not implemented (or nobody handles the channel).
 */
class MethodChannel(private val messenger: BinaryMessenger, val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            { message, reply ->
                h.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply(listOf("success", result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply(listOf("error", errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply(null)
                })
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments)) { reply ->
            val envelope = reply as List<*>?
            when (envelope?.get(0)) {
                null -> callback?.notImplemented()
                "success" -> callback?.success(envelope[1])
                else -> callback?.error(envelope[1] as String, envelope[2] as String?, envelope[3])
            }
        }
    }
}

/**
 * The platform side sets a StreamHandler; the Dart side calls "listen" / "cancel" on the same
 * channel name and receives the events, sent back in the reply envelope of MethodChannel.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        MethodChannel(messenger, name).setMethodCallHandler(handler?.let { h ->
            MethodChannel.MethodCallHandler { call, result ->
                when (call.method) {
                    "listen" -> {
                        // A second "listen" does not cancel the first here, unlike Flutter's
                        // EventChannel, and this sink still sends after endOfStream, where
                        // Flutter's ignores further events.
                        h.onListen(call.arguments, object : EventSink {
                            override fun success(event: Any?) = messenger.send(name, listOf("success", event))
                            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                                messenger.send(name, listOf("error", errorCode, errorMessage, errorDetails))
                            override fun endOfStream() = messenger.send(name, null)
                        })
                        result.success(null)
                    }
                    "cancel" -> { h.onCancel(call.arguments); result.success(null) }
                    else -> result.notImplemented()
                }
            }
        })
    }
}
