/*
 * Pairs a context with an optional loader for the emoji font.
 */
package emoji

import android.content.Context
import app.dispatch.FontLoader

class EmojiFontConfig(val context: Context, val loader: FontLoader? = null)
