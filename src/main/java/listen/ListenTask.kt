/*
 * Holds a listen's target id, 0 until set, and its target data.
 */
package listen

import local.QueryTarget

class ListenTask {
    var targetId = 0
    var targetData: QueryTarget? = null
}
