/*
 * The settings of an event as the server sends them, including its sort order, page size, start
 * time and official event.
 */
package im.arena.realtimedata.model

data class EventInfo(
    val key: String? = null,
    val siteId: String? = null,
    val officialEvent: OfficialEvent? = null,
    var pbpSort: String? = null,
    val statusBar: Boolean? = null,
    val autoScore: Boolean? = null,
    val scoresList: List<Scores>? = null,
    val pagination: Int = 12,
    /** Epoch milliseconds. */
    val startDate: Long? = null,
    val timeTitleColor: String? = null
)

/**
 * externalId identifies the event outside the live blog.
 */
data class OfficialEvent(val externalId: String? = null)
