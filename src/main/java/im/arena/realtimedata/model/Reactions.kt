package im.arena.realtimedata.model

/** A user's reaction to an item: thumbs_up, thumbs_down, clap or poll/N for option N. */
data class Reactions(val itemId: String? = null, val reaction: String? = null, val userId: String? = null)
