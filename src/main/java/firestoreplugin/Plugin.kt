/*
 * Plugin-side Firestore types: one cached FirebaseFirestore per app name, a reply interface, one
 * write operation of a batch, and index settings.
 */
package firestoreplugin

import com.google.firebase.firestore.FirebaseFirestore

class FirestoreWrapper(val appName: String, val settings: FirebaseFirestore.Settings)

object Firestores {
    private val instances = HashMap<String, FirebaseFirestore>()

    /**
     * The first wrapper for an app name fixes its settings; a later wrapper with other settings
     * gets the cached instance.
     */
    fun get(wrapper: FirestoreWrapper) = synchronized(instances) { instances.getOrPut(wrapper.appName) { FirebaseFirestore(wrapper.settings) } }
}

/** The caller's reply. */
interface FirestoreResult {
    fun success(result: Any?)

    fun error(error: Throwable)
}

/** One write of a batch; [type] is a code of enums.WriteTypes, 0 when missing. */
class WriteOperation(val type: Int, val path: String?, val data: Map<String, Any?>?, val options: Options? = null) {
    class Options(val merge: Boolean? = null, val mergeFields: List<List<String>>? = null)
}

enum class IndexState { ENABLE, DISABLE, DELETE_ALL }
