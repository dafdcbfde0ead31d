/*
 * Applies mutations to the local store as one numbered batch and returns the batch id with the
 * resulting documents for the given keys.
 */
package callables

import app.Timestamp
import java.util.concurrent.Callable
import local.LocalStore
import local.MutationBatch
import local.MutationBatchResult
import mutation.MutationItem

class LocalWriteMutations(
    private val store: LocalStore,
    private val keys: Set<*>,
    private val mutations: List<MutationItem>,
    private val timestamp: Timestamp,
) : Callable<MutationBatchResult> {
    override fun call(): MutationBatchResult {
        val batchId = store.nextBatchId++
        store.batches.add(MutationBatch(batchId, timestamp, mutations))
        // A false from applyTo (failed precondition) is ignored, and the batch stays queued.
        for (mutation in mutations) mutation.applyTo(store.documents)
        return MutationBatchResult(batchId, keys.associateWith { store.documents[it] })
    }
}
