/*
 * Auth types: a handler naming its Firebase app, and the success or error reply interface.
 */
package auth

class AuthHandler(val appName: String)

/** The caller's reply. */
interface AuthResult {
    fun success(result: Any?)

    fun error(error: Throwable)
}
