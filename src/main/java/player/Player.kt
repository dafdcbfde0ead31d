/*
 * Holders for session state, a replaceable context value, a request callback, and an empty result.
 */
package player

class ProviderCache(val sessionState: Any?)

class ContextProvider(var value: Any?) {
    fun get() = value
}

class RequestState(val callback: Any?)

class OutputResult
