/*
 * Robolectric tests for the emoji font kind 0 and the transition kinds of TaskRunnable: 1 ends a
 * view transition, 2 checks shared elements and 3 writes a view's screen bounds into a Rect. Kind
 * 0 is given a one-thread executor and a Logger. loadFont waits for that executor to terminate
 * before the tests read the logger.
 */
package app.dispatch

import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import emoji.EmojiFontConfig
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import logging.Logger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import transition.FragmentTransitionState
import transition.TransitionContext
import transition.TransitionHelper
import transition.TransitionHelperImpl

@RunWith(RobolectricTestRunner::class)
class TransitionJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun loadFont(): Pair<Logger, ThreadPoolExecutor> {
        val logger = Logger()
        val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue())
        run(EmojiFontConfig(context), logger, executor, 0)
        // awaitTermination returns true only after shutdown, so the job must shut the executor
        // down when it finishes, or loadFont fails after five seconds.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        return logger to executor
    }

    @Test
    fun kind0FailsWithNoFontProvider() {
        val (logger, _) = loadFont()
        assertEquals("EmojiCompat font provider not available on this device.", logger.failure!!.message)
        assertNull(logger.font)
    }

    @Test
    fun kind0LoadsTheFontFromTheProvider() {
        val info = ProviderInfo().apply { authority = "test.emoji"; packageName = "test" }
        // Kind 0 needs two things to load a font: a provider that answers the font-loading action,
        // and a stream of three bytes at that provider's content URI.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("androidx.content.action.LOAD_EMOJI_FONT"), ResolveInfo().apply { providerInfo = info })
        shadowOf(context.contentResolver).registerInputStream(Uri.parse("content://test.emoji"), ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val (logger, _) = loadFont()
        assertArrayEquals(byteArrayOf(1, 2, 3), logger.font)
        assertNull(logger.failure)
    }

    @Test
    fun kind1EndsTheViewTransitionAndFinishesTheEffect() {
        val container = FrameLayout(context)
        val view = View(context)
        container.addView(view)
        container.startViewTransition(view)
        // Android keeps the parent of a view removed during a view transition until
        // endViewTransition. The null parent below therefore shows that kind 1 ended the
        // transition.
        container.removeView(view)
        val operation = TransitionHelperImpl()
        val effect = TransitionContext(operation)
        // A second context on the same operation. After kind 1 takes effect out of effects, the
        // operation is still not complete.
        TransitionContext(operation)
        run(container, view, effect, 1)
        assertNull(view.parent)
        assertFalse(operation.isComplete)
        assertFalse(effect in operation.effects)
    }

    @Test
    fun kind2ChecksTheSharedElements() {
        val helper = TransitionHelperImpl()
        run(helper, helper, FragmentTransitionState(mapOf("hero" to View(context))), 2)
        try {
            run(helper, helper, FragmentTransitionState(null), 2)
            fail()
        } catch (e: NullPointerException) {
            assertTrue(e.message!!.endsWith("sharedElements"))
        }
    }

    @Test
    fun kind3SetsTheEpicenterToTheViewBoundsOnScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(FrameLayout(activity).apply { setPadding(10, 20, 0, 0); addView(view, 30, 40) })
        // Idling the main looper runs the pending layout, so getLocationOnScreen reflects the
        // padding.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        val rect = Rect(1, 1, 1, 1)
        run(TransitionHelper(), view, rect, 3)
        assertEquals(Rect(location[0], location[1], location[0] + 30, location[1] + 40), rect)
        assertTrue(rect.left >= 10 && rect.top >= 20)
        // A null view leaves the Rect untouched, so its width is still 30.
        run(TransitionHelper(), null, rect, 3)
        assertEquals(30, rect.width())
    }
}
