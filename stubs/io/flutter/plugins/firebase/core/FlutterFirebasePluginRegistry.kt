// Small working replacement for FlutterFire's registry of plugins: each registered plugin gives its
// constants for an app, gathered under the plugin's channel name.
package io.flutter.plugins.firebase.core

import app.FirebaseApp
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object FlutterFirebasePluginRegistry {
    private val plugins = HashMap<String, (FirebaseApp) -> Map<String, Any?>>()

    fun registerPlugin(channelName: String, constants: (FirebaseApp) -> Map<String, Any?>) = synchronized(plugins) { plugins[channelName] = constants }

    /**
     * Gathers constants synchronously, whereas FlutterFire collects them on a background executor.
     */
    fun getPluginConstantsForFirebaseApp(app: FirebaseApp): Task<Map<String, Any?>> =
        Tasks.forResult(synchronized(plugins) { plugins.mapValues { it.value(app) } })
}
