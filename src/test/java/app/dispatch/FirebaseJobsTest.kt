/*
 * Robolectric tests for four kinds of TaskRunnable job: 17 stores a message intent on its handler,
 * 21 answers an id-token request, 22 builds an app's details and 26 sets messaging auto-init. Each
 * test calls run directly and reads the outcome from a TaskCompletionSource, a reply object or the
 * handler itself. Kinds 21, 22 and 26 go through offMain. The tests depend on per-name FirebaseApp
 * and FirebaseAuth instances and on the shared plugin registry.
 */
package app.dispatch

import android.content.Intent
import app.FirebaseApp
import auth.AuthHandler
import auth.AuthResult
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import coreplugin.AppDetails
import coreplugin.AppInfoProvider
import errors.Errors
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import messaging.IntentHandler
import messagingplugin.MessagingHandler
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import userimpl.AuthUserImpl

@RunWith(RobolectricTestRunner::class)
class FirebaseJobsTest {
    /**
     * Runs the job off the main thread and returns its task. Callers read result or exception at
     * once, so the job must complete the source before run returns.
     */
    private fun source(target: Any, argument: Any?, kind: Int) = TaskCompletionSource<Any?>().also { offMain { run(target, argument, it, kind) } }.task

    @Test
    fun kind17HandlesAMessageIntent() {
        val handler = IntentHandler()
        val source = TaskCompletionSource<Any?>()
        run(handler, Intent("RECEIVE").putExtra("title", "hi"), source, 17)
        assertEquals("RECEIVE", handler.message!!.first)
        assertEquals("hi", handler.message!!.second!!.getString("title"))
        assertNull(source.task.result)
        val failed = TaskCompletionSource<Any?>()
        // The null intent throws out of run, yet the source still ends successful, so completing
        // it does not depend on reading the intent.
        assertThrows(NullPointerException::class.java) { run(handler, null, failed, 17) }
        assertTrue(failed.task.isSuccessful)
    }

    @Test
    fun kind21GetsTheIdToken() {
        val app = FirebaseApp.initializeApp(mapOf("projectId" to "p"), "auth")
        val replies = ArrayList<Any?>()
        val reply = object : AuthResult {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(error: Throwable) { replies.add(error) }
        }
        offMain { run(AuthHandler("auth"), reply, true, 21) }
        FirebaseAuth.getInstance(app).currentUser = AuthUserImpl("auth", "u1")
        offMain { run(AuthHandler("auth"), reply, false, 21) }
        // Replies arrive one per call, in call order. No user gives no-current-user, a signed-in
        // user gives the token map, and a null flag gives an Errors that wraps the
        // NullPointerException.
        offMain { run(AuthHandler("auth"), reply, null, 21) }
        assertEquals("no-current-user", (replies[0] as Errors).code)
        val token = replies[1] as Map<*, *>
        assertEquals("token-u1", token["token"])
        assertEquals(mapOf("sub" to "u1"), token["claims"])
        assertTrue((replies[2] as Errors).cause is NullPointerException)
    }

    @Test
    fun kind22GetsTheAppDetails() {
        val app = FirebaseApp.initializeApp(mapOf("apiKey" to "k"), "details")
        app.dataCollectionConfigStorage.get().dataCollectionEnabled = false
        FlutterFirebasePluginRegistry.registerPlugin("auth") { mapOf("app" to it.name) }
        val details = source(AppInfoProvider(), app, 22).result as AppDetails
        assertEquals("details", details.name)
        assertEquals(mapOf("apiKey" to "k"), details.options)
        assertEquals(false, details.automaticDataCollection)
        assertEquals(mapOf("auth" to mapOf("app" to "details")), details.pluginConstants)
        app.delete()
        assertTrue(source(AppInfoProvider(), app, 22).exception is IllegalStateException)
    }

    @Test
    fun kind26SetsMessagingAutoInit() {
        assertEquals(true, (source(MessagingHandler(), mapOf("enabled" to true), 26).result as Map<*, *>)["isAutoInitEnabled"])
        // FirebaseMessaging keeps a single instance, so each call overwrites the flag that the
        // previous call set.
        assertEquals(false, (source(MessagingHandler(), mapOf("enabled" to false), 26).result as Map<*, *>)["isAutoInitEnabled"])
        assertTrue(source(MessagingHandler(), emptyMap<Any, Any>(), 26).exception is NullPointerException)
    }
}
