/*
 * Picks a post's card from the fields it carries.
 */
package im.arena.realtimedata.model

enum class PostsType {
    BASIC_CARD,
    POLL_CARD,
    PREDICTION_CARD;

    companion object {
        fun normalize(posts: Posts): PostsType {
            return when {
                // A prediction wins over a poll.
                posts.prediction != null -> PREDICTION_CARD
                posts.poll != null -> POLL_CARD
                else -> BASIC_CARD
            }
        }
    }
}
