/*
 * Robolectric tests for the local-store kinds of TaskRunnable: 11 forwards an event, 12 loads a
 * bundle, 13 reads a named query, 14 writes mutations, 15 allocates a listen target and 16
 * completes a source from a Callable. The tests share one FirestoreClient whose change callback
 * fills changes. Kind 13 first loads the bundle that it then reads. Every job runs on the test
 * thread.
 */
package app.dispatch

import bundle.BundleReader
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import core.FirestoreClient
import core.Forwarder
import core.NamedQueryResult
import core.QueryData
import firestore.BundleElement
import firestore.BundleSink
import firestore.FirestoreErrorCode
import firestore.FirestoreException
import java.io.ByteArrayInputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import listen.ListenTask
import local.ListenSource
import local.LocalStore
import local.QueryTarget
import mutation.MutationItem
import mutation.Precondition
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoreJobsTest {
    /**
     * close only records the call, so load can check that kind 12 closed the bundle stream on both
     * success and failure.
     */
    class Input(text: String) : ByteArrayInputStream(text.toByteArray()) {
        var closed = false
        override fun close() { closed = true }
    }

    private val query = """{"namedQuery":{"name":"big","bundledQuery":{"parent":"projects/p/databases/d/documents","structuredQuery":""" +
        """{"from":[{"collectionId":"cities"}],"orderBy":[{"field":{"fieldPath":"pop"}}],"limit":2},"limitType":"LAST"}}}"""
    private val document = """{"document":{"name":"projects/p/databases/d/documents/cities/sf","fields":""" +
        """{"pop":{"integerValue":"9"},"tags":{"arrayValue":{"values":[{"stringValue":"a"}]}}}}}"""
    /**
     * Each element is prefixed with its length in decimal. The JSON is ASCII, so the character
     * count equals the byte count.
     */
    private val elements = listOf(query, document).joinToString("") { "${it.length}$it" }
    /**
     * totalBytes counts only the elements that follow the metadata.
     */
    private val metadata = """{"metadata":{"id":"b","createTime":"2026-01-01T00:00:00Z","totalDocuments":1,"totalBytes":${elements.length}}}"""
    /**
     * The callback reads changes only when it fires, which is why it can refer to a field declared
     * after client.
     */
    private val client = FirestoreClient { changes.add(it) }
    private val changes = ArrayList<Map<*, *>>()

    private fun load(text: String) = BundleSink().also { sink ->
        val input = Input(text)
        run(client, BundleReader(input), sink, 12)
        assertTrue(input.closed)
    }

    @Test
    fun kind11ForwardsTheEventUnlessMuted() {
        val got = ArrayList<Any?>()
        val forwarder = Forwarder { value, error -> got.addAll(listOf(value, error)) }
        val error = FirestoreException("x", FirestoreErrorCode.NOT_FOUND, null)
        run(forwarder, "snapshot", error, 11)
        // Once muted, the forwarder drops the event, so only the first call's value and error
        // arrive.
        forwarder.muted = true
        run(forwarder, "late", null, 11)
        assertEquals(listOf("snapshot", error), got)
    }

    @Test
    fun kind12LoadsABundleOnce() {
        val total = elements.length.toLong()
        val sink = load("${metadata.length}$metadata$elements")
        val done = BundleElement(1, 1, total, total, null, 3)
        // Progress has a first entry with no bytes loaded and a second with every byte and the
        // document, both in state 2. loaded has the same final counts in state 3.
        assertEquals(listOf(BundleElement(0, 1, 0, total, null, 2), done.copy(state = 2)), sink.progress)
        assertEquals(done, sink.loaded)
        val sf = mapOf("pop" to 9L, "tags" to listOf("a"))
        assertEquals(listOf(mapOf("cities/sf" to sf)), changes)
        assertEquals(sf, client.localStore.documents["cities/sf"])
        // A second load of the same bundle reports no progress and no new changes, yet still gives
        // the finished element.
        val again = load("${metadata.length}$metadata$elements")
        assertEquals(emptyList<BundleElement>(), again.progress)
        assertEquals(done, again.loaded)
        assertEquals(1, changes.size)
    }

    @Test
    fun kind12RefusesABundleThatDoesNotBeginWithMetadata() {
        val sink = load(elements)
        assertEquals(FirestoreErrorCode.INVALID_ARGUMENT, sink.failure!!.code)
        assertNull(sink.loaded)
    }

    @Test
    fun kind13ReadsANamedQuery() {
        load("${metadata.length}$metadata$elements")
        val result = TaskCompletionSource<Any?>()
        run(client, "big", result, 13)
        val orderBy = listOf(mapOf("field" to mapOf("fieldPath" to "pop")))
        // The bundled query comes back split into its collection, order, limit 2 and limit type
        // LAST. A name that is not in the bundle gives a null result, not an error.
        assertEquals(NamedQueryResult("cities", null, null, orderBy, 2L, "LAST", null, null), result.task.result)
        val unknown = TaskCompletionSource<Any?>()
        run(client, "none", unknown, 13)
        assertNull(unknown.task.result)
    }

    @Test
    fun kind14WritesMutationsAndWaitsForTheBackend() {
        val accepted = TaskCompletionSource<Any?>()
        run(client, listOf(MutationItem("cities/la", mapOf("pop" to 4L), null, Precondition.NONE)), accepted, 14)
        assertTrue(accepted.task.isSuccessful)
        assertEquals(mapOf("pop" to 4L), client.syncEngine.remote.backend.documents["cities/la"])
        assertEquals(listOf(mapOf("cities/la" to mapOf("pop" to 4L))), changes)
        val refused = TaskCompletionSource<Any?>()
        // An exists(true) precondition on a document the backend lacks fails the task with
        // NOT_FOUND instead of throwing.
        run(client, listOf(MutationItem("cities/ny", mapOf("pop" to 1L), listOf("pop"), Precondition.exists(true))), refused, 14)
        assertEquals(FirestoreErrorCode.NOT_FOUND, (refused.task.exception as FirestoreException).code)
        client.syncEngine.callback = null
        // With no sync-engine callback, the job throws IllegalStateException out of run instead of
        // failing the task.
        assertThrows(IllegalStateException::class.java) { run(client, emptyList<Any>(), refused, 14) }
    }

    @Test
    fun kind15AllocatesAListenTarget() {
        val store = LocalStore()
        val listener = ListenTask()
        run(store, ListenTask(), QueryData("a"), 15)
        run(store, listener, QueryData("cities"), 15)
        // Target ids step by two: after the first allocation, cities gets 4 and the generator
        // moves on to 6.
        assertEquals(4, listener.targetId)
        assertEquals(6, store.targetIdGenerator.nextId)
        val target = QueryTarget(QueryData("cities"), 4, store.persistence.getCurrentSequenceNumber(), ListenSource.LISTEN)
        assertEquals(target, listener.targetData)
        // The same QueryTarget, carrying the current sequence number and LISTEN, is stored both in
        // the listener and in the target cache under id 4.
        assertEquals(target, store.targetCache.targets[4])
    }

    @Test
    fun kind16CompletesTheSourceWithTheCallablesTask() {
        val error = Exception("refused")
        val outcomes = listOf(Callable { Tasks.forResult("done") }, Callable { Tasks.forException<Any>(error) }, Callable { throw error }, Callable { throw Error() })
            .map { callable -> TaskCompletionSource<Any?>().also { run(callable, Executor(Runnable::run), it, 16) }.task }
        assertEquals("done", outcomes[0].result)
        assertEquals(error, outcomes[1].exception)
        assertEquals(error, outcomes[2].exception)
        // A thrown Exception fails the task with that exception. A thrown Error becomes an
        // exception with this message.
        assertEquals("Unhandled throwable in callTask.", outcomes[3].exception!!.message)
    }
}
