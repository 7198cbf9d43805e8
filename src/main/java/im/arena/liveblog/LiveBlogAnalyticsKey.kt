/*
 * Names of the tracked events and of their property keys, each paired with the string form kept in
 * value.
 */
package im.arena.liveblog

enum class LiveBlogAnalyticsKey(val value: String) {
    TEAM_VOTED("team_voted"),
    TEAM_ID("team_id"),
    POLL_VOTED("poll_voted"),
    OPTION("option"),
    POLL_ID("poll_id"),
    LOAD_MORE("load_more"),
    PAGINATION("pagination"),
    CURRENT_DISPLAYING("current_displaying"),
    POST_REACTED("post_reacted"),
    POST_ID("post_id"),
    REACTION("reaction"),
    THUMBS_UP("thumbs_up"),
    THUMBS_DOWN("thumbs_down"),
    CLAPS("claps")
}
