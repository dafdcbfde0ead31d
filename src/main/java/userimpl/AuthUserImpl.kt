/*
 * Identifies a user by app name and uid.
 */
package userimpl

class AuthUserImpl(val appName: String, val uid: String)
