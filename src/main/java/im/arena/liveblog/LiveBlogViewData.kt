/*
 * Pairs a loading state with an optional error.
 */
package im.arena.liveblog

data class LiveBlogViewData(val state: LiveBlogState, val it: Throwable? = null)
