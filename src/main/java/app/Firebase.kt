/*
 * Keeps a process-wide registry of named FirebaseApp instances: initializeApp registers a name
 * once, getInstance looks it up, and delete flags the instance and removes its name, with every
 * registry access under the apps map's lock. Timestamp wraps an Instant so that dates can be
 * ordered.
 */
package app

import heartbeat.HeartbeatInfo
import java.time.Instant
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

data class Timestamp(val instant: Instant) : Comparable<Timestamp> {
    constructor(date: Date) : this(date.toInstant())

    /**
     * Ordering follows the Instant, so a Timestamp built from a Date compares alike with one built
     * from an Instant.
     */
    override fun compareTo(other: Timestamp) = instant.compareTo(other.instant)
}

class FirebaseApp private constructor(val name: String, val options: Map<String, String>) {
    private var deleted = false
    val dataCollectionConfigStorage = AtomicReference(HeartbeatInfo(true))

    fun checkNotDeleted() = check(!deleted) { "FirebaseApp was deleted" }

    fun delete() {
        deleted = true
        synchronized(apps) { apps.remove(name) }
    }

    companion object {
        private val apps = HashMap<String, FirebaseApp>()

        fun initializeApp(options: Map<String, String>, name: String) = synchronized(apps) {
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            FirebaseApp(name, options).also { apps[name] = it }
        }

        fun getInstance(name: String) = synchronized(apps) { apps[name] } ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
    }
}
