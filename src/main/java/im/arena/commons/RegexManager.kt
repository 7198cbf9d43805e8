package im.arena.commons

object RegexManager {
    /**
     * The given group of the first match of regex in input, or null when input is null, nothing
     * matches or the group took no part in the match.
     */
    fun extractItem(regex: String, input: String?, group: Int): String? {
        return input?.let { Regex(regex).find(it)?.groups?.get(group)?.value }
    }
}
