// Small working replacement for the Firestore SDK's entry class, which is not served: only the members
// that this project calls, handing on to its own client (app.dispatch.ClientHandle, core.FirestoreClient).
package com.google.firebase.firestore

import app.dispatch.ClientHandle
import com.google.android.gms.tasks.Task
import indexing.IndexManager
import local.FieldIndex
import mutation.MutationItem
import mutation.Precondition
import org.json.JSONObject

/**
 * Built straight from settings and tied to no FirebaseApp, whereas the SDK hands out instances
 * through getInstance.
 */
class FirebaseFirestore(@JvmField val settings: Settings) {
    class Settings(val persistenceEnabled: Boolean = true, val cacheSettings: Any? = null)

    /** Parses update data, whose keys are dotted field paths. */
    class UpdateParser {
        fun parseUpdate(data: Map<String, Any?>) =
            ParsedUpdate(data.entries.fold(emptyMap()) { map, (path, value) -> MutationItem.put(map, path.split('.'), value) }, data.keys.toList())
    }

    class ParsedUpdate(private val data: Map<String, Any?>, private val fields: List<String>) {
        fun toMutation(key: String, precondition: Precondition) = MutationItem(key, data, fields, precondition)
    }

    @JvmField val clientProvider = ClientHandle()
    @JvmField val updateParser = UpdateParser()
    @JvmField var persistentCacheIndexManager: IndexManager? = null

    fun document(path: String) = DocumentReference(path, this)

    fun validateReference(ref: DocumentReference) = require(ref.firestore === this) { "Provided document reference is from a different Cloud Firestore instance." }

    /** Sets the local store's field indexes from the JSON text {"indexes": [{"collectionGroup", "fields": [{"fieldPath", "order" or "arrayConfig"}]}]}. */
    fun setIndexConfiguration(configuration: String?): Task<Any?> {
        val indexes = JSONObject(configuration!!).getJSONArray("indexes")
        val fieldIndexes = List(indexes.length()) { i ->
            val index = indexes.getJSONObject(i)
            val fields = index.getJSONArray("fields")
            FieldIndex(index.getString("collectionGroup"), List(fields.length()) { f ->
                fields.getJSONObject(f).run { getString("fieldPath") to optString("order").ifEmpty { getString("arrayConfig") } }
            })
        }
        return clientProvider.call { client -> client.asyncQueue.enqueue { client.localStore.fieldIndexes = fieldIndexes } }
    }
}

class DocumentReference(val key: String, val firestore: FirebaseFirestore)
