/*
 * Collects set writes as mutations until the batch is committed.
 */
package batch

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import firestore.UpdateMask
import mutation.MutationItem
import mutation.Precondition

class WriteBatch(val firestore: FirebaseFirestore) {
    val mutations = ArrayList<MutationItem>()
    var committed = false

    fun checkNotCommitted() = check(!committed) { "A write batch can no longer be used after commit() has been called." }

    fun set(ref: DocumentReference, data: Map<String, Any?>, mask: UpdateMask) {
        firestore.validateReference(ref)
        checkNotCommitted()
        // Reference and commit state are checked before queuing; the mask picks the fields, with
        // null meaning the whole document, and no precondition is set.
        mutations.add(MutationItem(ref.key, data, mask.fieldsOf(data), Precondition.NONE))
    }
}
