package im.arena.liveblog

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One row, while enabled, with the time left until the event starts.
 */
class LiveBlogAdapterCountDown : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var enable = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** Milliseconds left. */
    var countDown = 0L

    /** A colour such as #FF0000 for the row, or null for none. */
    var backgroundColor: String? = null

    override fun getItemCount() = if (enable) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return viewHolder(parent.inflate(R.layout.live_blog_view_holder_count_down))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).apply {
            val seconds = countDown / 1000
            text = context.getString(R.string.live_blog_count_down, seconds / 86_400, seconds / 3_600 % 24, seconds / 60 % 60, seconds % 60)
            backgroundColor?.let { setBackgroundColor(Color.parseColor(it)) }
        }
    }
}
