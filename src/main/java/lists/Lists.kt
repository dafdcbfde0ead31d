/*
 * Holds a provider list, and copies one into a new ArrayList.
 */
package lists

class ProviderHolder(private val providers: List<Any?>) {
    fun getProviders() = providers
}

object ProviderUtils {
    fun collect(providers: List<Any?>): List<Any?> = ArrayList(providers)
}
