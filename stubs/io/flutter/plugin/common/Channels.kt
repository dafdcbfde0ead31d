// Plain stand-ins for the Flutter engine on the far side of a channel, an event sink and the key-event
// messenger: a host that is not rebuilt. The caller plugs in what receives the calls.
package io.flutter.plugin.common

open class MethodChannel(val name: String) {
    interface Result

    /**
     * Does nothing, whereas Flutter's MethodChannel sends the call through its messenger.
     */
    open fun invokeMethod(method: String, arguments: Any?, callback: Result?) {}
}

class EventChannel {
    fun interface EventSink {
        fun success(event: Any?)
    }
}

fun interface BinaryMessenger {
    fun send(channel: String, message: Any?)
}
