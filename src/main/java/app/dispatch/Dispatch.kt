/*
 * Background helpers: FontLoader hands the outcome of a font read to a LoaderCallback, which
 * passes it to a Logger and then shuts its thread pool down. ClientHandle creates one
 * FirestoreClient lazily and serializes calls to it, and KeyData carries one key event.
 */
package app.dispatch

import android.content.Context
import android.net.Uri
import core.FirestoreClient
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import logging.Logger

/** Reads the emoji font's bytes from the font provider at [authority], on the executor set under [lock]. */
class FontLoader(private val context: Context, private val authority: String) {
    val lock = Any()
    var executor: Executor? = null

    fun load(callback: LoaderCallback) {
        // The executor is only read under lock and must be set before load, or the !! throws
        // before anything is queued.
        synchronized(lock) { executor!! }.execute {
            runCatching {
                context.contentResolver.openInputStream(Uri.parse("content://$authority"))!!.use { it.readBytes() }
            }.fold(callback::onLoaded, callback::onFailed)
        }
    }
}

class LoaderCallback(private val callback: Logger, private val executor: ThreadPoolExecutor) {
    /**
     * finally shuts the pool down even if the logger throws.
     */
    fun onLoaded(font: ByteArray) = try { callback.onLoaded(font) } finally { executor.shutdown() }

    fun onFailed(error: Throwable) = try { callback.onFailed(error) } finally { executor.shutdown() }
}

data class KeyData(
    val physicalKey: Long,
    val logicalKey: Long,
    val timestamp: Long = 0L,
    val down: Boolean = true,
    val synthesized: Boolean = false,
)

class ClientHandle {
    var client: FirestoreClient? = null

    @Synchronized
    fun ensureStarted() {
        if (client == null) client = FirestoreClient()
    }

    @Synchronized
    fun <T> call(function: (FirestoreClient) -> T): T {
        ensureStarted()
        return function(client!!)
    }
}
