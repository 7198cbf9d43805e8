package im.arena.liveblog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Votes

internal fun ViewGroup.inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)

internal fun viewHolder(view: View) = object : RecyclerView.ViewHolder(view) {}

/**
 * Items are the same when their keys are; their contents when sameContents says so.
 */
internal class LiveBlogDiff<T : Any>(
    private val key: (T) -> Any?,
    private val sameContents: (T, T) -> Boolean = { oldItem, newItem -> oldItem == newItem }
) : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = key(oldItem) == key(newItem)

    override fun areContentsTheSame(oldItem: T, newItem: T) = sameContents(oldItem, newItem)
}

/**
 * The row of simple_livescore_card, whose two vote buttons report a click with the row's position
 * inside its adapter.
 */
internal fun voteViewHolder(parent: ViewGroup, onClick: (View, Int) -> Unit): RecyclerView.ViewHolder {
    val holder = viewHolder(parent.inflate(R.layout.simple_livescore_card))
    listOf(R.id.simple_livescore_card_button_vote_team_a, R.id.simple_livescore_card_button_vote_team_b).forEach {
        holder.itemView.findViewById<View>(it).setOnClickListener { view -> onClick(view, holder.bindingAdapterPosition) }
    }
    return holder
}

/**
 * Each button shows its side and the side's vote percentage; the user's side is marked.
 */
internal fun bindVoteButtons(itemView: View, title: String?, nameA: String?, nameB: String?, votes: Votes?) {
    itemView.findViewById<TextView>(R.id.simple_livescore_card_text_view_title).text = title
    itemView.findViewById<TextView>(R.id.simple_livescore_card_button_vote_team_a).apply {
        text = context.getString(R.string.live_blog_vote, nameA ?: "", votes?.stats?.player1?.percentage ?: 0f)
        isSelected = votes?.userVote == PlayerVote.PLAYER_A.status
    }
    itemView.findViewById<TextView>(R.id.simple_livescore_card_button_vote_team_b).apply {
        text = context.getString(R.string.live_blog_vote, nameB ?: "", votes?.stats?.player2?.percentage ?: 0f)
        isSelected = votes?.userVote == PlayerVote.PLAYER_B.status
    }
}
