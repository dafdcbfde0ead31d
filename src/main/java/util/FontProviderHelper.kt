/*
 * Finds an emoji font provider and builds its config, and joins field path segments with dots.
 */
package util

import android.content.Context
import android.content.Intent
import app.dispatch.FontLoader
import emoji.EmojiFontConfig

object FontProviderHelper {
    /** The device's emoji font provider, or null when no content provider answers the action. */
    fun findProvider(context: Context): EmojiFontConfig? {
        val providers = context.packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
        // Only the first matching provider is used.
        val provider = providers.firstOrNull()?.providerInfo ?: return null
        return EmojiFontConfig(context, FontLoader(context, provider.authority))
    }

    /**
     * Example: [[a, b], [c]] gives [a.b, c].
     */
    fun toFieldPathList(fields: List<List<String>>): List<String> = fields.map { it.joinToString(".") }
}
