/*
 * An indexed pending item, and the callback that reports an error for one.
 */
package drm

class Pending(val index: Int, val item: Any?)

interface PendingCallback {
    fun onError(index: Int, item: Any?, error: Exception?)
}
