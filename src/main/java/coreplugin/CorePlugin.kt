/*
 * Copies app options into a mutable map and holds an app's details, with every field null until
 * filled in.
 */
package coreplugin

class AppInfoProvider {
    companion object {
        fun toOptions(options: Map<String, String>): Map<String, Any?> = HashMap(options)
    }
}

class AppDetails {
    var name: String? = null
    var options: Map<String, Any?>? = null
    var automaticDataCollection: Boolean? = null
    var pluginConstants: Map<String, Any?>? = null
}
