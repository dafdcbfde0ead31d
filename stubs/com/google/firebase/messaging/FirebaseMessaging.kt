// Stand-in for the Firebase Cloud Messaging push service, which is not rebuilt: one instance (c) that
// keeps its auto-init setting (i).
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    var isAutoInitEnabled = false
        private set

    fun i(enabled: Boolean) {
        isAutoInitEnabled = enabled
    }

    companion object {
        private val instance = FirebaseMessaging()

        fun c() = instance
    }
}
