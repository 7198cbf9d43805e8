/*
 * Shows a single load-more row, but only while the posts adapter has at least one post.
 */
package im.arena.liveblog

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The load-more row, shown while the posts adapter of liveBlog holds posts.
 */
class LiveBlogAdapterMore(private val liveBlog: LiveBlog) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // ListAdapter reports size changes as inserts and removals, so this row appears with the
        // first post and disappears with the last.
        liveBlog.liveBlogPostsAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    /**
     * Gives 1 or 0.
     */
    override fun getItemCount() = if (liveBlog.liveBlogPostsAdapter.itemCount > 0) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = viewHolder(parent.inflate(R.layout.live_blog_view_holder_more))
        // The position passed on is this adapter's own position, which is 0.
        holder.itemView.setOnClickListener { liveBlog.onItemClick(it, holder.bindingAdapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
}
