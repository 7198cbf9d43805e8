package im.arena.realtimedata.model

/**
 * A post of the live blog. indexVote, thumbsUpVoted and thumbsDownVoted are not sent by the server:
 * they hold the current user's poll option and thumbs.
 */
data class Posts(
    val key: String? = null,
    val text: String? = null,
    val priority: String? = null,
    val card: Any? = null,
    val poll: Poll? = null,
    val prediction: Prediction? = null,
    val reactions: PostReactions? = null,
    var indexVote: Int? = null,
    var thumbsUpVoted: Boolean = false,
    var thumbsDownVoted: Boolean = false
)

/** Options keyed by their index: "0", "1", … */
data class Poll(val options: Map<String, PollOption>? = null)

data class PollOption(val title: String? = null)

data class Prediction(val id: String? = null, val competitors: List<Competitor>? = null)

data class Competitor(val id: String? = null, val name: String? = null)

data class PostReactions(var thumbs_up: Int = 0, var thumbs_down: Int = 0, var clap: Int = 0)
