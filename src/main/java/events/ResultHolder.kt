/*
 * Records the latest item and output result, replacing both together under the object's lock.
 */
package events

import media.ProfileItem
import player.OutputResult

class ResultHolder(val owner: Any?) {
    var item: ProfileItem? = null
    var result: OutputResult? = null

    @Synchronized
    fun handle(item: ProfileItem?, result: OutputResult?) {
        this.item = item
        this.result = result
    }
}
