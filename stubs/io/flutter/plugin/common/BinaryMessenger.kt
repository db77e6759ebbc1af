// Stand-in for Flutter's messenger: it links channels by name and passes values as they are, with
// no byte codec. Its public members are the Dart side's.
package io.flutter.plugin.common

/**
 * A class here rather than Flutter's interface, so it has no send or setMessageHandler.
 */
class BinaryMessenger {
    internal val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    /** The method calls that the activity sent to Dart, as channel name and call. */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    /** Dart calls [method] on [channel]; the reply is filled when the activity answers. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Dart listens to an event channel; the events arrive in the returned sink. */
    fun listen(channel: String): Events = Events().also { streamHandlers.getValue(channel).onListen(null, it) }

    fun cancel(channel: String) = streamHandlers.getValue(channel).onCancel(null)

    /** One answer to a method call: a success value, an error, or not implemented. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        // Answering twice just overwrites the value here, while Flutter throws when a reply is
        // submitted twice.
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; this.errorMessage = errorMessage
        }
        override fun notImplemented() { notImplemented = true }

        override fun toString() =
            if (notImplemented) "not implemented" else if (errorCode != null) "error $errorCode: $errorMessage" else "$value"
    }

    /** The events and error codes that an event channel sent, in order. */
    class Events : EventChannel.EventSink {
        val values = mutableListOf<Any?>()
        val errors = mutableListOf<String>()

        override fun success(event: Any?) { values += event }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { errors += errorCode }
    }
}
