/*
 * A one-shot signal over a CountDownLatch, and a lookup of the current user for an app name.
 */
package support

import auth.AuthHandler
import com.google.firebase.auth.FirebaseAuth
import app.FirebaseApp
import java.util.concurrent.CountDownLatch

class Completable

class Signal {
    private val latch = CountDownLatch(1)

    fun fire() = latch.countDown()

    fun await() = latch.await()
}

object Utils {
    /**
     * Throws IllegalStateException when no app has that name.
     */
    fun currentUser(handler: AuthHandler) = FirebaseAuth.getInstance(FirebaseApp.getInstance(handler.appName)).currentUser
}
