/*
 * Snapshot types: an item, a listener index, a sink that delivers a result or failure, and the
 * failure exception.
 */
package source

class ProviderItem

class SnapshotListener(val index: Int, val item: Any?)

interface SnapshotSink {
    fun deliver(index: Int, item: Any?, failure: SnapshotFailure?)
}

class SnapshotFailure(message: String) : Exception(message)
