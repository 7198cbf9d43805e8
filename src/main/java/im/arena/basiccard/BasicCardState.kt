package im.arena.basiccard

enum class BasicCardState {
    DEFAULT,
    PINNED,
    SUMMARY;

    companion object {
        /**
         * Maps a post's priority, in any case, to its state; null or unknown is DEFAULT.
         */
        fun normalize(priority: String?): BasicCardState {
            return values().firstOrNull { it.name.equals(priority, ignoreCase = true) } ?: DEFAULT
        }
    }
}
