/*
 * Backs local persistence: LocalStore holds all the state, Persistence runs named tasks and
 * transactions one at a time and counts them, and TargetCache stores targets by id. The remaining
 * types are records the store keeps.
 */
package local

import app.Timestamp
import bundle.BundleMetadata
import bundle.NamedQueryElement
import core.QueryData
import java.util.concurrent.Callable
import mutation.MutationItem

/** The in-memory local store: documents, unsent mutation batches, saved bundles, named queries, targets and field indexes. */
class LocalStore {
    val persistence = Persistence()
    val targetIdGenerator = TargetIdGenerator()
    val targetCache = TargetCache()
    val documents = HashMap<String, Map<String, Any?>>()
    val batches = ArrayList<MutationBatch>()
    /**
     * Batch ids start at 1 and grow by one per written batch.
     */
    var nextBatchId = 1
    val bundles = HashMap<String, BundleMetadata>()
    val namedQueries = HashMap<String?, NamedQueryElement>()
    var fieldIndexes = emptyList<FieldIndex>()
    var indexAutoCreation = false

    /**
     * True only when a bundle with the same id was saved with a createTime at or after this one's;
     * an unknown id gives false.
     */
    fun hasNewerBundle(metadata: BundleMetadata) = bundles[metadata.id]?.let { it.createTime >= metadata.createTime } == true
}

class Persistence {
    private var sequenceNumber = 0L

    @Synchronized
    fun runTask(name: String, task: Runnable) {
        // Each task bumps the sequence number. Both methods lock the same object, so tasks and
        // transactions never interleave.
        sequenceNumber++
        task.run()
    }

    @Synchronized
    fun runTransaction(name: String, call: Callable<*>): Any? {
        sequenceNumber++
        return call.call()
    }

    fun getReferenceDelegate() = this

    @Synchronized
    fun getCurrentSequenceNumber() = sequenceNumber
}

class TargetIdGenerator(var nextId: Int = 2)

class TargetCache {
    val targets = HashMap<Int, QueryTarget>()

    @Synchronized
    fun addTarget(target: QueryTarget) {
        targets[target.targetId] = target
    }
}

enum class ListenSource { LISTEN }

data class QueryTarget(val query: QueryData, val targetId: Int, val sequenceNumber: Long, val purpose: ListenSource)

class MutationBatch(val batchId: Int, val localWriteTime: Timestamp, val mutations: List<MutationItem>)

class MutationBatchResult(val batchId: Int, val changes: Map<*, *>)

data class FieldIndex(val collectionGroup: String, val fields: List<Pair<String, String>>)
