/*
 * Robolectric tests for the Firestore plugin kinds of TaskRunnable: 23 commits a batch of write
 * operations, 24 sets the index configuration from JSON and 25 switches or clears the persistent
 * cache index. Firestores.get gives the instance behind each FirestoreWrapper, and the tests
 * inspect its client's backend and local store.
 */
package app.dispatch

import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import enums.WriteTypes
import firestore.EagerGarbageCollector
import firestoreplugin.FirestoreResult
import firestoreplugin.FirestoreWrapper
import firestoreplugin.Firestores
import firestoreplugin.IndexState
import firestoreplugin.WriteOperation
import firestoreplugin.WriteOperation.Options
import local.FieldIndex
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestorePluginJobsTest {
    class Reply : FirestoreResult {
        val got = ArrayList<Any?>()
        override fun success(result: Any?) { got.add(result) }
        override fun error(error: Throwable) { got.add(error) }
    }

    /**
     * single() fails unless the job answered exactly once before run returned. An error reply
     * comes back as the Throwable itself.
     */
    private fun reply(wrapper: FirestoreWrapper, argument: Any, kind: Int) = Reply().also { offMain { run(wrapper, argument, it, kind) } }.got.single()

    @Test
    fun kind23CommitsAWriteBatch() {
        val wrapper = FirestoreWrapper("batch", FirebaseFirestore.Settings())
        val first = listOf(
            WriteOperation(WriteTypes.SET, "c/a", mapOf("a" to 1L, "n" to mapOf("x" to 1L)), Options()),
            WriteOperation(WriteTypes.SET, "c/b", mapOf("b" to 1L), Options()),
        )
        assertNull(reply(wrapper, first, 23))
        // Traced on c/a {a:1, n:{x:1}}: the merge set adds n.y=2, the mergeFields set writes only
        // a=7 and drops z, the update sets the nested n.x=5, c/b is deleted and the GET changes
        // nothing. The result is {a:7, n:{x:5, y:2}}.
        val second = listOf(
            WriteOperation(WriteTypes.SET, "c/a", mapOf("n" to mapOf("y" to 2L)), Options(merge = true)),
            WriteOperation(WriteTypes.SET, "c/a", mapOf("a" to 7L, "z" to 9L), Options(mergeFields = listOf(listOf("a")))),
            WriteOperation(WriteTypes.UPDATE, "c/a", mapOf("n.x" to 5L)),
            WriteOperation(WriteTypes.DELETE, "c/b", null),
            WriteOperation(WriteTypes.GET, "c/a", null),
        )
        assertNull(reply(wrapper, second, 23))
        val client = Firestores.get(wrapper).clientProvider.client!!
        val written = mapOf("c/a" to mapOf("a" to 7L, "n" to mapOf("x" to 5L, "y" to 2L)))
        assertEquals(written, client.syncEngine.remote.backend.documents)
        // Finding the same map in the backend and in the local store shows that the batch reached
        // both.
        assertEquals(written, client.localStore.documents)
        // Updating a missing document comes back as an error reply rather than being thrown out of
        // run.
        assertTrue(reply(wrapper, listOf(WriteOperation(WriteTypes.UPDATE, "c/none", mapOf("a" to 1L))), 23) is Exception)
        assertTrue(reply(wrapper, listOf(WriteOperation(0, "c/a", null)), 23) is NullPointerException)
        assertNull(reply(wrapper, emptyList<Any>(), 23))
    }

    @Test
    fun kind24SetsTheIndexConfiguration() {
        val wrapper = FirestoreWrapper("indexes", FirebaseFirestore.Settings())
        val json = """{"indexes":[{"collectionGroup":"c","fields":[{"fieldPath":"a","order":"ASCENDING"},{"fieldPath":"t","arrayConfig":"CONTAINS"}]}]}"""
        assertNull(reply(wrapper, json, 24))
        val index = FieldIndex("c", listOf("a" to "ASCENDING", "t" to "CONTAINS"))
        assertEquals(listOf(index), Firestores.get(wrapper).clientProvider.client!!.localStore.fieldIndexes)
        assertTrue(reply(wrapper, "{indexes", 24) is Exception)
    }

    @Test
    fun kind25ManagesThePersistentCacheIndex() {
        // Both wrappers turn persistence off. Only this one, with EagerGarbageCollector cache
        // settings, gets an index manager from ENABLE, as the memory wrapper below shows.
        val wrapper = FirestoreWrapper("cache", FirebaseFirestore.Settings(false, EagerGarbageCollector()))
        val firestore = Firestores.get(wrapper)
        val store = firestore.clientProvider.call { it.localStore }
        assertNull(reply(wrapper, IndexState.ENABLE, 25))
        val manager = firestore.persistentCacheIndexManager
        assertTrue(store.indexAutoCreation)
        assertNull(reply(wrapper, IndexState.DISABLE, 25))
        assertEquals(false, store.indexAutoCreation)
        store.fieldIndexes = listOf(FieldIndex("c", emptyList()))
        assertNull(reply(wrapper, IndexState.DELETE_ALL, 25))
        // Awaiting an empty task on the client's async queue lets any work that DELETE_ALL queued
        // there finish before the check.
        offMain { Tasks.await(firestore.clientProvider.call { it.asyncQueue.enqueue {} }) }
        assertEquals(emptyList<FieldIndex>(), store.fieldIndexes)
        // ENABLE created the manager once, and DISABLE and DELETE_ALL reuse it.
        assertSame(manager, firestore.persistentCacheIndexManager)
        val memory = FirestoreWrapper("memory", FirebaseFirestore.Settings(false))
        assertNull(reply(memory, IndexState.ENABLE, 25))
        assertNull(Firestores.get(memory).persistentCacheIndexManager)
    }
}
