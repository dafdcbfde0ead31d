/*
 * Runs writes through an in-memory pipeline. FirestoreClient owns a LocalStore, a SyncEngine and a
 * single-threaded AsyncQueue; write queues a TaskRunnable and returns a task that waits on a
 * TaskCompletionSource. RemoteStore.fillPipeline commits queued batches to the backend and passes
 * each result to SyncEngine.handleAnswer, which completes the source found in pendingTasks under
 * the current user and batch id.
 */
package core

import backend.FirestoreBackend
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import app.dispatch.TaskRunnable
import firestore.FirestoreException
import java.util.concurrent.Executors
import local.LocalStore
import mutation.MutationItem

class Forwarder(val delegate: Listener) {
    fun interface Listener {
        fun onEvent(value: Any?, error: FirestoreException?)
    }

    var muted = false
}

/** A client of an in-memory local store, its sync engine and the remote store; [callback] gets the changed documents. */
class FirestoreClient(callback: (Map<*, *>) -> Unit = {}) {
    val localStore = LocalStore()
    val syncEngine = SyncEngine(localStore)
    val asyncQueue = AsyncQueue()

    init {
        syncEngine.callback = callback
    }

    // Once the queue's executor is shut down, every write is refused with IllegalStateException.
    fun verifyNotTerminated() = check(!asyncQueue.executor.isShutdown) { "The client has already been terminated" }

    fun setIndexAutoCreation(enabled: Boolean) {
        localStore.indexAutoCreation = enabled
    }

    /** Writes [mutations] on the async queue; the task completes once the backend answers. */
    fun write(mutations: List<MutationItem>): Task<Any?> {
        verifyNotTerminated()
        val source = TaskCompletionSource<Any?>()
        // If the queued step fails, its failure is returned as is; otherwise the caller's task
        // follows source, which the backend answer completes later.
        return asyncQueue.enqueue(TaskRunnable(this, mutations, source, 14))
            .continueWithTask(Runnable::run) { if (it.isSuccessful) source.task else it }
    }
}

class AsyncQueue {
    /**
     * One daemon thread runs steps in submission order, so they never overlap and do not keep the
     * process alive.
     */
    val executor = Executors.newSingleThreadExecutor { Thread(it, "AsyncQueue").apply { isDaemon = true } }

    fun enqueue(task: Runnable): Task<Any?> = Tasks.call(executor) { task.run(); null }
}

class SyncEngine(val localStore: LocalStore) {
    var callback: ((Map<*, *>) -> Unit)? = null
    val pendingTasks = HashMap<Any?, Any?>()
    var currentUser: Any? = "anonymous"
    val remote = RemoteStore(this, FirestoreBackend())

    fun checkCallback(method: String) = check(callback != null) { "Trying to call $method before setting callback" }

    fun emitChanges(changes: Map<*, *>, remoteEvent: Any?) {
        callback?.invoke(changes)
    }

    fun handleAnswer(batchId: Int, error: FirestoreException?) {
        // A missing user entry or batch id leaves source null and the answer is dropped. Removing
        // the entry keeps a source from being completed twice.
        @Suppress("UNCHECKED_CAST")
        val source = (pendingTasks[currentUser] as MutableMap<Any?, Any?>?)?.remove(batchId) as TaskCompletionSource<Any?>?
        if (error == null) source?.setResult(null) else source?.setException(error)
    }
}

class RemoteStore(private val syncEngine: SyncEngine, val backend: FirestoreBackend) {
    fun fillPipeline() {
        val batches = syncEngine.localStore.batches
        // Drains batches oldest first; each is committed and answered before the next.
        while (batches.isNotEmpty()) {
            val batch = batches.removeAt(0)
            syncEngine.handleAnswer(batch.batchId, backend.commit(batch.mutations))
        }
    }
}

data class QueryData(
    val path: String,
    val collectionGroup: String? = null,
    val filters: Any? = null,
    val orderBy: Any? = null,
    val limit: Long? = null,
    val startAt: Any? = null,
    val endAt: Any? = null,
)

data class NamedQueryResult(
    val path: String,
    val collectionGroup: String?,
    val filters: Any?,
    val orderBy: Any?,
    val limit: Long?,
    val limitType: String,
    val startAt: Any?,
    val endAt: Any?,
)

class TaskForwarder(private val source: TaskCompletionSource<Any?>) : Continuation<Any?, Any?> {
    override fun then(task: Task<Any?>): Any? {
        // A failed task is expected to carry an exception, and the continuation itself returns
        // null.
        if (task.isSuccessful) source.setResult(task.result) else source.setException(task.exception!!)
        return null
    }
}

class ScheduledTask(private val client: FirestoreClient, val kind: Int) : Runnable {
    /**
     * Clears all field indexes inside a persistence task.
     */
    override fun run() = client.localStore.persistence.runTask("Delete all indexes") { client.localStore.fieldIndexes = emptyList() }
}
