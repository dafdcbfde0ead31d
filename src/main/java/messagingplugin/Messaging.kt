/*
 * Builds a result map reporting whether Firebase Messaging auto-init is enabled.
 */
package messagingplugin

import com.google.firebase.messaging.FirebaseMessaging

class MessagingHandler

class MessagingResult(handler: MessagingHandler, messaging: FirebaseMessaging) : HashMap<String, Any?>() {
    init {
        put("isAutoInitEnabled", messaging.isAutoInitEnabled)
    }
}
