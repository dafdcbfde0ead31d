/*
 * Robolectric tests for the session and callback kinds of TaskRunnable: 4 updates a SessionStore
 * from a provider queue, 5 records load errors, 6 and 10 keep the latest item and result, 7 and 8
 * pass errors and snapshots on, and 9 fires a Signal. Each test calls run one or more times and
 * then checks the target or the objects it reaches.
 */
package app.dispatch

import analytics.SessionState
import analytics.SessionStore
import android.util.Pair
import drm.Pending
import drm.PendingCallback
import events.ResultHolder
import java.util.concurrent.TimeUnit
import lists.ProviderHolder
import media.ProfileItem
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import player.ContextProvider
import player.OutputResult
import player.ProviderCache
import player.RequestState
import source.ProviderItem
import source.SnapshotFailure
import source.SnapshotListener
import source.SnapshotSink
import support.Completable
import support.Signal

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @Test
    fun kind4UpdatesTheSessionAfterAQueueChange() {
        val context = ContextProvider("first user")
        val store = SessionStore("ads")
        val cache = ProviderCache(SessionState(context, store))
        val (a, b, reading) = List(3) { ProviderItem() }
        val providers = mutableListOf<Any?>(a, b)
        run(cache, ProviderHolder(providers), reading, 4)
        // Clearing the caller's list after run leaves store.providers intact, so the job keeps its
        // own copy.
        providers.clear()
        assertEquals(listOf(a, b), store.providers)
        assertSame(a, store.selected)
        assertSame(reading, store.selectedWrapper)
        val session = store.session!!
        assertEquals(SessionStore.Session(context, listOf(a, b), a, "ads"), session)
        // The second run, with an empty queue and no wrapper, keeps the selection and the session
        // and only refreshes user from the context.
        context.value = "second user"
        run(cache, ProviderHolder(emptyList()), null, 4)
        assertSame(a, store.selected)
        assertSame(session, store.session)
        assertEquals("second user", store.user)
    }

    @Test
    fun kind5DeliversTheLoadErrorToTheSession() {
        val state = SessionState(null, null)
        val item = ProviderItem()
        val (first, second) = List(2) { Exception() }
        run(ResultHolder(RequestState(state)), Pair(3, item), first, 5)
        run(ResultHolder(RequestState(state)), Pair(4, null), second, 5)
        // Each call adds one Triple of index, item and error, in call order. A null item is kept.
        assertEquals(listOf(Triple(3, item, first), Triple(4, null, second)), state.errors)
    }

    @Test
    fun kinds6And10KeepTheLatestResult() {
        val holder = ResultHolder(null)
        run(holder, ProfileItem(), OutputResult(), 6)
        val (item, result) = ProfileItem() to OutputResult()
        // Kind 10 after kind 6 on the same holder replaces both fields.
        run(holder, item, result, 10)
        assertSame(item, holder.item)
        assertSame(result, holder.result)
    }

    @Test
    fun kinds7And8DeliverTheErrorAndTheSnapshotToTheCallers() {
        val got = ArrayList<Any?>()
        val error = Exception()
        run(Pending(2, "drm"), object : PendingCallback {
            override fun onError(index: Int, item: Any?, error: Exception?) { got.addAll(listOf(index, item, error)) }
        }, error, 7)
        val failure = SnapshotFailure("gone")
        val sink = object : SnapshotSink {
            override fun deliver(index: Int, item: Any?, failure: SnapshotFailure?) { got.addAll(listOf(index, item, failure)) }
        }
        run(SnapshotListener(5, "snap"), sink, failure, 8)
        run(SnapshotListener(6, null), sink, null, 8)
        // Each callback gets its target's index and item plus the extra. A null item and a null
        // failure pass through unchanged.
        assertEquals(listOf(2, "drm", error, 5, "snap", failure, 6, null, null), got)
    }

    @Test
    fun kind9FiresTheSignal() {
        val signal = Signal()
        val waiter = Thread { signal.await() }.apply { start() }
        run(Completable(), signal, null, 9)
        waiter.join(TimeUnit.SECONDS.toMillis(5))
        // The waiter ended within five seconds, and the second await returns at once, so the
        // signal stays fired.
        assertTrue(!waiter.isAlive)
        signal.await()
    }
}
