package messaging

import android.content.Intent
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

class IntentHandler {
    var message: Pair<String?, Bundle?>? = null

    fun handle(intent: Intent?) {
        message = intent!!.action to intent.extras
        counter.incrementAndGet()
    }

    companion object {
        val counter = AtomicInteger()
    }
}
