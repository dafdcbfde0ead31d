/*
 * Records the emoji font load result and logs it through Android's log.
 */
package logging

import android.util.Log

class Logger {
    var font: ByteArray? = null
    var failure: Throwable? = null

    fun onLoaded(font: ByteArray) {
        this.font = font
        log(Log.INFO, "EmojiCompat", "Emoji font loaded: %d bytes", font.size)
    }

    fun onFailed(error: Throwable) {
        failure = error
        log(Log.WARN, "EmojiCompat", "Emoji font failed to load: %s", error)
    }

    companion object {
        /**
         * Formats with String.format before logging, so the format and args must match.
         */
        fun log(priority: Int, tag: String, format: String, vararg args: Any?) {
            Log.println(priority, tag, String.format(format, *args))
        }
    }
}
