/*
 * Robolectric tests of jobs run with a kind number. Each test builds fakes, calls run with its
 * inputs and kind, and asserts what reached the channel, sink, messenger, renderer or output.
 */
package app.dispatch

import channel.MethodChannelHandler
import input.KeyHandler
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import android.view.KeyEvent
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame
import p2p.Connection
import p2p.PeerListener

@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    @Test
    fun kind18InvokesTheChannelMethod() {
        val calls = ArrayList<Any?>()
        val channel = object : MethodChannel("plugin") {
            override fun invokeMethod(method: String, arguments: Any?, callback: Result?) { calls.addAll(listOf(method, arguments)) }
        }
        // With no channel set this call is dropped, so only the second call is recorded.
        run(MethodChannelHandler(), "dropped", 1, 18)
        run(MethodChannelHandler(channel), "onEvent", mapOf("a" to 1), 18)
        assertEquals(listOf("onEvent", mapOf("a" to 1)), calls)
    }

    @Test
    fun kind19SendsThePeerListWhenItChanges() {
        val sent = ArrayList<Any?>()
        val lastPeers = Ref.ObjectRef<Any?>()
        val connection = Connection(listOf("a"))
        val listener = PeerListener()
        // Only the change to [a, b] is expected to be sent, once, as a JSON array string. The
        // first run has no sink yet, the second repeats the old list, and the last repeats the new
        // one.
        run(lastPeers, connection, listener, 19)
        listener.eventSink = EventChannel.EventSink { sent.add(it) }
        run(lastPeers, connection, listener, 19)
        connection.peerList = listOf("a", "b")
        run(lastPeers, connection, listener, 19)
        run(lastPeers, connection, listener, 19)
        assertEquals(listOf("[\"a\",\"b\"]"), sent)
    }

    @Test
    fun kind20SynthesizesAKeyUp() {
        val sent = ArrayList<Any?>()
        val handler = KeyHandler { channel, message -> sent.addAll(listOf(channel, message)) }
        handler.synthesizeEvent(true, 7L, 70L, 1L)
        // The synthesized key-down's two entries are dropped below. The job is expected to send a
        // synthesized key-up stamped with the event time 9 and to clear the pressed key.
        run(handler, KeyData(7L, 70L), KeyEvent(5L, 9L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0), 20)
        assertEquals(listOf("flutter/keydata", KeyData(7L, 70L, 9L, false, true)), sent.drop(2))
        assertTrue(handler.pressed.isEmpty())
    }

    @Test
    fun kind27RemovesTheFrameListener() {
        val renderer = EglRenderer()
        val (kept, removed) = List(2) { object : EglRenderer.FrameListener {} }
        renderer.frameListeners.addAll(listOf(kept, removed))
        val latch = CountDownLatch(1)
        // The latch must be counted down, and only the removed listener taken off.
        run(renderer, latch, removed, 27)
        assertEquals(0L, latch.count)
        assertEquals(listOf(kept), renderer.frameListeners)
    }

    @Test
    fun kind28WritesTheVideoFrame() {
        val output = ByteArrayOutputStream()
        val renderer = VideoFileRenderer(output)
        val buffer = VideoFrame.I420Buffer(byteArrayOf(1, 2, 3, 4), byteArrayOf(5), byteArrayOf(6))
        run(renderer, buffer, VideoFrame(), 28)
        // The expected output is a FRAME header line followed by the Y, U and V planes in order,
        // with the buffer released and one frame counted.
        assertArrayEquals("FRAME\n".toByteArray() + byteArrayOf(1, 2, 3, 4, 5, 6), output.toByteArray())
        assertTrue(buffer.released)
        assertEquals(1, renderer.frameCount)
    }
}
