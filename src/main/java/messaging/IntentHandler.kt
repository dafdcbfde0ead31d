/*
 * Stores the last intent's action and extras; a null intent throws.
 */
package messaging

import android.content.Intent
import android.os.Bundle

class IntentHandler {
    var message: Pair<String?, Bundle?>? = null

    fun handle(intent: Intent?) {
        message = intent!!.action to intent.extras
    }
}
