// Small working replacement for the Firestore backend, a server that can't be had here: it keeps its
// documents in memory, applies each batch whole or not at all, and answers.
package backend

import firestore.FirestoreErrorCode
import firestore.FirestoreException
import mutation.MutationItem

class FirestoreBackend {
    val documents = HashMap<String, Map<String, Any?>>()

    /** Null when the batch is applied; the refusal when one of its preconditions fails. */
    @Synchronized
    fun commit(mutations: List<MutationItem>): FirestoreException? {
        val written = HashMap(documents)
        for (mutation in mutations) {
            if (!mutation.applyTo(written)) return FirestoreException("No document to update: ${mutation.key}", FirestoreErrorCode.NOT_FOUND, null)
        }
        documents.clear()
        documents.putAll(written)
        return null
    }
}
