/*
 * Firestore-side parts of bundle loading and writing. BundleSink records progress, the final
 * result or a failure, and LocalStoreCall and SaveBundleTask read a named query or save bundle
 * metadata in a LocalStore. Commit sends a WriteBatch's mutations through a client, and UpdateMask
 * picks the fields a set writes.
 */
package firestore

import batch.WriteBatch
import bundle.BundleMetadata
import com.google.android.gms.tasks.Task
import core.FirestoreClient
import java.util.concurrent.Callable
import local.LocalStore

/** Progress of a bundle load; state 2 is running, 3 is done. */
data class BundleElement(
    val documentsLoaded: Int,
    val totalDocuments: Int,
    val bytesLoaded: Long,
    val totalBytes: Long,
    val exception: Exception?,
    val state: Int,
)

class BundleSink {
    /**
     * Every update is kept in order; nothing is dropped or deduplicated.
     */
    val progress = ArrayList<BundleElement>()
    var loaded: BundleElement? = null
    var failure: FirestoreException? = null

    fun updateProgress(element: BundleElement) {
        progress.add(element)
    }

    fun setResult(element: BundleElement) {
        loaded = element
    }

    fun setException(exception: FirestoreException) {
        failure = exception
    }
}

enum class FirestoreErrorCode { INVALID_ARGUMENT, NOT_FOUND }

class FirestoreException(message: String, val code: FirestoreErrorCode, cause: Throwable?) : Exception(message, cause)

class LocalStoreCall(val kind: Int, private val store: LocalStore, private val name: String?) : Callable<Any?> {
    override fun call() = store.namedQueries[name]
}

class SaveBundleTask(val kind: Int, private val store: LocalStore, private val metadata: BundleMetadata) : Runnable {
    override fun run() {
        // Saving under the bundle id replaces any earlier metadata with that id.
        store.bundles[metadata.id] = metadata
    }
}

class Commit(private val batch: WriteBatch, val kind: Int) : (FirestoreClient) -> Task<Any?> {
    override fun invoke(client: FirestoreClient) = client.write(batch.mutations)
}

/** Which fields a set writes: every field with [merge] false, else [fields], or every leaf field of the data. */
class UpdateMask private constructor(private val merge: Boolean, private val fields: List<String>?) {
    /**
     * Example: merge over {a: 1, b: {c: 2, d: {}}} gives [a, b.c, b.d], because an empty map
     * counts as a leaf.
     */
    fun fieldsOf(data: Map<String, Any?>) = if (merge) fields ?: leaves(data) else null

    private fun leaves(data: Map<*, *>, prefix: String = ""): List<String> = data.flatMap { (key, value) ->
        if (value is Map<*, *> && value.isNotEmpty()) leaves(value, "$prefix$key.") else listOf("$prefix$key")
    }

    companion object {
        /**
         * MERGE writes every leaf field, and OVERWRITE yields null so the whole document is
         * replaced.
         */
        val MERGE = UpdateMask(true, null)
        val OVERWRITE = UpdateMask(false, null)

        fun mergeFieldPaths(fields: List<String>) = UpdateMask(true, fields)
    }
}

class EagerGarbageCollector
