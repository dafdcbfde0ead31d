/*
 * Small helpers: a null check for a named parameter, an error reply to a Firestore result, and a
 * token's fields as a map.
 */
package checks

import auth.AuthResult
import firestoreplugin.FirestoreResult
import user.TokenResult

object Checks {
    fun requireParameter(value: Any?, name: String) {
        // Throws NullPointerException naming the parameter; any non-null value passes.
        if (value == null) throw NullPointerException("Parameter specified as non-null is null: $name")
    }

    fun replyError(result: FirestoreResult, error: Exception) = result.error(error)

    fun toMap(token: TokenResult): Map<String, Any?> = mapOf(
        "token" to token.token,
        "issuedAtTimestamp" to token.issuedAt,
        "expirationTimestamp" to token.expiration,
        "claims" to token.claims,
    )
}
