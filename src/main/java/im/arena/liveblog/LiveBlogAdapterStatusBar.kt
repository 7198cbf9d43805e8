/*
 * Shows the status bar row: the text of the post it is given and a label for the current sort
 * order. Rows are matched by key, but their contents never count as the same, so each submitted
 * list rebinds them and the label follows the latest cached event info.
 */
package im.arena.liveblog

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.OrderBy
import im.arena.realtimedata.model.Posts

/**
 * The status bar: the post it is given and the current order, which a tap flips.
 */
class LiveBlogAdapterStatusBar(private val callback: LiveBlogCallback) :
    ListAdapter<Posts, RecyclerView.ViewHolder>(LiveBlogDiff<Posts>({ it.key }, { _, _ -> false })) {
    // Holds the event info whose pbpSort chooses the label.
    var cached: Cached? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = viewHolder(parent.inflate(R.layout.live_blog_view_holder_live))
        // Only the order label takes taps, and it reports the row's position through onItemClick.
        holder.itemView.findViewById<TextView>(R.id.live_blog_view_holder_live_text_view_order).setOnClickListener {
            callback.onItemClick(it, holder.bindingAdapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.live_blog_view_holder_live_text_view_text).text = getItem(position).text
        // A missing or unknown pbpSort counts as NEWEST, so only a pbpSort that matches "oldest"
        // in any case shows the oldest label.
        holder.itemView.findViewById<TextView>(R.id.live_blog_view_holder_live_text_view_order).setText(
            if (OrderBy.normalize(cached?.eventInfo?.pbpSort) == OrderBy.NEWEST) {
                R.string.live_blog_order_newest
            } else {
                R.string.live_blog_order_oldest
            }
        )
    }
}
