/*
 * Maps operation codes to write types; GET and any unknown code map to 0.
 */
package enums

/** The type codes of a write operation, and the write type (1 update, 2 set, 3 delete) each maps to. */
object WriteTypes {
    const val GET = 1
    const val UPDATE = 2
    const val SET = 3
    const val DELETE = 4

    fun toWriteType(type: Int) = when (type) {
        UPDATE -> 1
        SET -> 2
        DELETE -> 3
        else -> 0
    }
}
