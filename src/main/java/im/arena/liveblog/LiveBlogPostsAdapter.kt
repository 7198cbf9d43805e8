/*
 * Turns each post into one of three cards and passes its clicks to the LiveBlogCallback. The view
 * type is the ordinal of the post's PostsType. onCreateViewHolder builds the matching layout from
 * that type, and onBindViewHolder fills it using the same rule. Listeners read
 * bindingAdapterPosition at tap time, so a row that has moved reports where it is now.
 */
package im.arena.liveblog

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.PostsType
import im.arena.realtimedata.model.Votes

/**
 * The posts, each as the card of its PostsType: a basic card with its reactions, a poll card with
 * its options, or a prediction card with a vote button for the first and the last competitor.
 */
class LiveBlogPostsAdapter(private val callback: LiveBlogCallback) :
    ListAdapter<Posts, RecyclerView.ViewHolder>(LiveBlogDiff<Posts>({ it.key })) {
    var cached: Cached? = null
    // A single Votes is shared by every prediction card.
    var votes: Votes? = null
    var lifecycleOwner: LifecycleOwner? = null

    // normalize gives PREDICTION_CARD when a post has both a prediction and a poll.
    override fun getItemViewType(position: Int) = PostsType.normalize(getItem(position)).ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // This turns the ordinal from getItemViewType back into its type.
        return when (PostsType.values()[viewType]) {
            PostsType.BASIC_CARD -> {
                val holder = viewHolder(parent.inflate(R.layout.basic_card))
                // The three reaction buttons get their listeners once, here, and all of them
                // report through the same row-level onItemClick.
                listOf(
                    R.id.basic_card_text_view_thumbs_up,
                    R.id.basic_card_text_view_thumbs_down,
                    R.id.basic_card_text_view_claps
                ).forEach {
                    holder.itemView.findViewById<TextView>(it).setOnClickListener { view ->
                        callback.onItemClick(view, holder.bindingAdapterPosition)
                    }
                }
                holder
            }
            // A poll card gets no listeners here, because its options are rebuilt on each bind.
            PostsType.POLL_CARD -> viewHolder(parent.inflate(R.layout.poll_card))
            PostsType.PREDICTION_CARD -> voteViewHolder(parent) { view, position ->
                callback.onPredictionItemClick(view, position)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val posts = getItem(position)
        val itemView = holder.itemView
        // This uses the same rule as getItemViewType, so the branch always matches the layout
        // created for the holder.
        when (PostsType.normalize(posts)) {
            PostsType.BASIC_CARD -> {
                itemView.findViewById<TextView>(R.id.basic_card_text_view_text).text = posts.text
                itemView.findViewById<TextView>(R.id.basic_card_text_view_thumbs_up).apply {
                    // Posts without reactions show 0 for each count.
                    text = context.getString(R.string.live_blog_thumbs_up, posts.reactions?.thumbs_up ?: 0)
                    isSelected = posts.thumbsUpVoted
                }
                itemView.findViewById<TextView>(R.id.basic_card_text_view_thumbs_down).apply {
                    text = context.getString(R.string.live_blog_thumbs_down, posts.reactions?.thumbs_down ?: 0)
                    isSelected = posts.thumbsDownVoted
                }
                itemView.findViewById<TextView>(R.id.basic_card_text_view_claps).apply {
                    // Only the count is set for claps; unlike the thumbs, it has no selected
                    // state.
                    text = context.getString(R.string.live_blog_claps, posts.reactions?.clap ?: 0)
                }
            }
            PostsType.POLL_CARD -> {
                // A vote whose option is not known yet (indexVote Int.MAX_VALUE) marks the card only.
                itemView.findViewById<TextView>(R.id.poll_card_text_view_question).text = if (posts.indexVote != null) {
                    itemView.context.getString(R.string.live_blog_poll_voted, posts.text ?: "")
                } else {
                    posts.text
                }
                val options = itemView.findViewById<LinearLayout>(R.id.poll_card_options)
                // A recycled holder still holds the options of the post it showed before, so they
                // are cleared first.
                options.removeAllViews()
                // Keys are sorted as numbers, so "10" comes after "2". Keys that are not numbers
                // sort as null, ahead of the numbered ones.
                posts.poll?.options.orEmpty().entries.sortedBy { it.key.toIntOrNull() }.forEach { (key, option) ->
                    val optionView = options.inflate(R.layout.poll_card_view_holder_option) as TextView
                    optionView.text = option.title
                    // An option is selected only when its numeric key equals indexVote. For
                    // example, key "1" with indexVote 1 is selected.
                    optionView.isSelected = key.toIntOrNull() == posts.indexVote
                    optionView.setOnClickListener {
                        // The click reports the row's position and the option's index.
                        callback.onItemClick(it, holder.bindingAdapterPosition, key.toInt())
                    }
                    options.addView(optionView)
                }
            }
            // The buttons take the first and last competitors, so with a single competitor both
            // buttons show the same name.
            PostsType.PREDICTION_CARD -> bindVoteButtons(
                itemView,
                posts.text,
                posts.prediction?.competitors?.firstOrNull()?.name,
                posts.prediction?.competitors?.lastOrNull()?.name,
                votes
            )
        }
    }
}
