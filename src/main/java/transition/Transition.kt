/*
 * Tracks running transition effects: each TransitionContext adds itself to its operation's set
 * when created, finishTransition removes it, and the operation is complete once the set is empty.
 * setEpicenter fills a rect from a view's screen bounds.
 */
package transition

import android.graphics.Rect
import android.view.View

open class TransitionHelper {
    companion object {
        /** Sets [rect] to the view's bounds on screen; with no view it stays as it was. */
        fun setEpicenter(view: View?, rect: Rect) {
            if (view == null) return
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // Example: a 100x50 view at (10, 20) gives rect (10, 20, 110, 70).
            rect.set(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }
}

class TransitionHelperImpl : TransitionHelper() {
    val effects = HashSet<TransitionContext>()
    val isComplete get() = effects.isEmpty()

    fun finishTransition(effect: TransitionContext) {
        effects.remove(effect)
    }
}

class TransitionContext(operation: TransitionHelperImpl) {
    class Info(val operation: Any)

    val info = Info(operation)

    init {
        operation.effects.add(this)
    }
}

class FragmentTransitionState(val sharedElements: Map<String, View>?)
