/*
 * An exception carrying a string code, with factories for a missing signed-in user and for
 * wrapping any other exception.
 */
package errors

class Errors(val code: String, message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        fun notAvailable() = Errors("no-current-user", "No user currently signed in.")

        fun fromException(e: Exception) = Errors("unknown", e.message ?: e.toString(), e)
    }
}
