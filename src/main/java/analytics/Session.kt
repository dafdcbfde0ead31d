/*
 * Collects session data: SessionState records each reported error with its window index, and
 * SessionStore keeps the current providers, selections, session and user. Its create builds an
 * immutable Session from the parts it is given.
 */
package analytics

import source.ProviderItem

class SessionState(val holder: Any?, val data: SessionStore?) {
    /**
     * One (window index, item, error) entry per onError call, kept in call order, with duplicates
     * kept.
     */
    val errors = ArrayList<Triple<Int, ProviderItem?, Exception?>>()

    @Synchronized
    fun onError(windowIndex: Int, item: ProviderItem?, error: Exception?) {
        errors.add(Triple(windowIndex, item, error))
    }
}

class SessionStore(val advertiseData: Any?) {
    data class Session(val context: Any, val providers: List<Any?>, val selected: ProviderItem?, val advertiseData: Any?)

    var providers: List<Any?> = emptyList()
    var selected: ProviderItem? = null
    var selectedWrapper: ProviderItem? = null
    var session: Session? = null
    var user: Any? = null

    fun setUserInfo(info: Any?) {
        user = info
    }

    companion object {
        fun create(context: Any, providers: List<Any?>, selected: ProviderItem?, advertiseData: Any?) =
            Session(context, providers, selected, advertiseData)
    }
}
