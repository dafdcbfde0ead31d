/*
 * Models document writes and applies them to a map of documents. MutationItem checks its
 * Precondition, then deletes, replaces or merges the listed fields, and put rebuilds nested maps
 * along a dotted path.
 */
package mutation

/**
 * A write to the document [key]: with no [data] a delete, with no [fields] the whole document,
 * else only [fields] (dotted paths) taken from [data].
 */
open class MutationItem(val key: String, val data: Map<String, Any?>?, val fields: List<String>?, val precondition: Precondition) {
    /** Applies this write to [documents]; false when its precondition fails and nothing is written. */
    fun applyTo(documents: MutableMap<String, Map<String, Any?>>): Boolean {
        val document = documents[key]
        if (!precondition.isValidFor(document)) return false
        if (data == null) {
            documents.remove(key)
            return true
        }
        var result: Map<String, Any?> = data
        if (fields != null) {
            // Field writes start from the existing document, or from an empty one, so unlisted
            // fields are kept.
            result = document.orEmpty()
            for (field in fields) {
                val path = field.split('.')
                // A field missing from data is written as null, e.g. field a.b with data {a: {}}
                // sets a.b to null.
                result = put(result, path, valueAt(data, path))
            }
        }
        documents[key] = result
        return true
    }

    companion object {
        private fun valueAt(data: Map<*, *>, path: List<String>) = path.fold(data as Any?) { value, name -> (value as? Map<*, *>)?.get(name) }

        fun put(map: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> {
            // A non-map value along the path is replaced by a new map, and maps are copied rather
            // than mutated.
            @Suppress("UNCHECKED_CAST")
            val child = if (path.size == 1) value else put(map[path[0]] as? Map<String, Any?> ?: emptyMap(), path.drop(1), value)
            return map + (path[0] to child)
        }
    }
}

class DeleteMutation(key: String, precondition: Precondition) : MutationItem(key, null, null, precondition)

/** Whether the document must exist, must not, or (null) either. */
class Precondition private constructor(val exists: Boolean?) {
    fun isValidFor(document: Map<*, *>?) = exists == null || exists == (document != null)

    companion object {
        val NONE = Precondition(null)

        fun exists(exists: Boolean) = Precondition(exists)
    }
}
