/*
 * Tracks pressed keys and sends synthesized key events on the flutter/keydata channel.
 */
package input

import app.dispatch.KeyData
import io.flutter.plugin.common.BinaryMessenger

class KeyHandler(private val messenger: BinaryMessenger) {
    val pressed = HashMap<Long, Long>()

    fun synthesizeEvent(down: Boolean, physicalKey: Long, logicalKey: Long, timestamp: Long) {
        // pressed maps physical to logical key; a key-up for a key that is not pressed changes
        // nothing.
        if (down) pressed[physicalKey] = logicalKey else pressed.remove(physicalKey)
        messenger.send("flutter/keydata", KeyData(physicalKey, logicalKey, timestamp, down, true))
    }
}
