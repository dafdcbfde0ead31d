// Plain stand-ins for WebRTC's renderers, which are not rebuilt: only the static removeFrameListener
// and writeFrame and what they touch.
package org.webrtc

import java.io.OutputStream
import java.util.concurrent.CountDownLatch

class EglRenderer {
    interface FrameListener

    val frameListeners = ArrayList<FrameListener>()

    companion object {
        /** Counts [latch] down and takes [listener] off the renderer's frame listeners. */
        @JvmStatic
        fun removeFrameListener(renderer: EglRenderer?, latch: CountDownLatch?, listener: FrameListener?) {
            latch!!.countDown()
            renderer!!.frameListeners.remove(listener)
        }
    }
}

class VideoFrame {
    class I420Buffer(val dataY: ByteArray, val dataU: ByteArray, val dataV: ByteArray) {
        var released = false

        fun release() {
            released = true
        }
    }
}

/** Writes frames as Y4M frames to [output]. */
class VideoFileRenderer(val output: OutputStream) {
    var frameCount = 0

    companion object {
        @JvmStatic
        fun writeFrame(renderer: VideoFileRenderer?, buffer: VideoFrame.I420Buffer?, frame: VideoFrame?) {
            // Writes no Y4M file header before the first frame, unlike WebRTC's VideoFileRenderer,
            // which writes one on creation.
            renderer!!.output.write("FRAME\n".toByteArray())
            for (plane in listOf(buffer!!.dataY, buffer.dataU, buffer.dataV)) renderer.output.write(plane)
            buffer.release()
            renderer.frameCount++
        }
    }
}
