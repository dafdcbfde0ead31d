/*
 * Holds an optional Flutter method channel, null until one is set.
 */
package channel

import io.flutter.plugin.common.MethodChannel

class MethodChannelHandler(var channel: MethodChannel? = null)
