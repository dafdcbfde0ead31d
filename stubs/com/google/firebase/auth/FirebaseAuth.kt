// Stand-in for the Firebase Auth sign-in service, which is not rebuilt: the caller signs a user in by
// setting currentUser, and getIdToken gives a token result made for that user.
package com.google.firebase.auth

import app.FirebaseApp
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import user.TokenResult
import userimpl.AuthUserImpl

class FirebaseAuth private constructor() {
    var currentUser: AuthUserImpl? = null

    /**
     * Ignores forceRefresh and makes the token locally, whereas Firebase Auth fetches tokens from
     * its server.
     */
    fun getIdToken(user: AuthUserImpl, forceRefresh: Boolean): Task<TokenResult> {
        val now = System.currentTimeMillis() / 1000
        return Tasks.forResult(TokenResult("token-${user.uid}", now, now + 3600, mapOf("sub" to user.uid)))
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        fun getInstance(app: FirebaseApp) = synchronized(instances) { instances.getOrPut(app.name) { FirebaseAuth() } }
    }
}
