/*
 * Shows one row for each match, with both teams, their scores and a vote button for each team.
 * Rows are matched by matchId when a new list is submitted.
 */
package im.arena.liveblog

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Votes

/**
 * A row a match: both teams with their scores, and a vote button for each team.
 */
class LiveBlogAdapterLiveScore(private val callback: LiveBlogCallback) :
    ListAdapter<Scores, RecyclerView.ViewHolder>(LiveBlogDiff<Scores>({ it.matchId })) {
    var cached: Cached? = null
    // The same Votes fills the buttons of every row.
    var votes: Votes? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A click on either vote button reports the row's position within this adapter.
        return voteViewHolder(parent) { view, position -> callback.onLiveScoreItemClick(view, position) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val scores = getItem(position)
        // Missing teams show an empty name and a score of 0, so a match with only team A at 2
        // reads as A, 2, 0 and an empty name.
        val title = holder.itemView.context.getString(
            R.string.live_blog_score,
            scores.teamA?.name ?: "",
            scores.teamA?.score ?: 0,
            scores.teamB?.score ?: 0,
            scores.teamB?.name ?: ""
        )
        bindVoteButtons(holder.itemView, title, scores.teamA?.name, scores.teamB?.name, votes)
    }
}
