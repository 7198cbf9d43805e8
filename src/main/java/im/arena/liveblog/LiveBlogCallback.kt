/*
 * Receives the list's clicks: on a row, on an option within a row, on a live score or on a
 * prediction.
 */
package im.arena.liveblog

import android.view.View

interface LiveBlogCallback {
    fun onItemClick(view: View?, position: Int)
    fun onItemClick(view: View?, positionParent: Int, positionChild: Int)
    fun onLiveScoreItemClick(view: View?, position: Int)
    fun onPredictionItemClick(view: View?, position: Int)
}
