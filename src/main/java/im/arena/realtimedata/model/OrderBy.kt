/*
 * The two sort orders of posts; value is what is sent as the orderBy query.
 */
package im.arena.realtimedata.model

enum class OrderBy(val value: String) {
    NEWEST("NEWEST"),
    OLDEST("OLDEST");

    companion object {
        /** Unknown or null is NEWEST. */
        fun normalize(value: String?): OrderBy {
            // The match ignores case.
            return values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: NEWEST
        }
    }
}
