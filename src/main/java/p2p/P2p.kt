/*
 * Holds a connection's peer list and a listener's optional event sink.
 */
package p2p

import io.flutter.plugin.common.EventChannel

class Connection(var peerList: List<Any?> = emptyList())

class PeerListener(var eventSink: EventChannel.EventSink? = null)
