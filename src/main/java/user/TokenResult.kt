/*
 * An ID token with its issue and expiry times and its claims.
 */
package user

class TokenResult(val token: String, val issuedAt: Long, val expiration: Long, val claims: Map<String, Any?>)
