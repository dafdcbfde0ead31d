// Stand-in for the Firebase Cloud Messaging push service, which is not rebuilt: one instance that keeps
// its auto-init setting.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    /**
     * Starts false, unlike Firebase Messaging, which takes its default from the manifest.
     */
    var isAutoInitEnabled = false
        private set

    fun setAutoInitEnabled(enabled: Boolean) {
        isAutoInitEnabled = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
