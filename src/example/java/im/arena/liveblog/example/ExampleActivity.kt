/*
 * Shows a LiveBlog as the whole screen of an activity that also receives the list's clicks.
 * onCreate builds the view, prints each loading state as it arrives and starts the blog. Each
 * click method only prints the positions it was given.
 */
package im.arena.liveblog.example

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import im.arena.liveblog.LiveBlog
import im.arena.liveblog.LiveBlogCallback
import im.arena.liveblog.R

/**
 * Shows the live blog of the event cup-final of the publisher arena-sports.
 */
class ExampleActivity : AppCompatActivity(), LiveBlogCallback {
    /**
     * Kept as a field so code outside the activity can reach the view once the activity is set up.
     */
    lateinit var liveBlog: LiveBlog

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
        liveBlog = LiveBlog(this)
        setContentView(liveBlog)
        liveBlog.loadingState.observe(this) { println("LiveBlog: ${it.state} ${it.it}") }
        liveBlog.start("arena-sports", "cup-final", this, this)
    }

    override fun onItemClick(view: View?, position: Int) = println("Clicked item $position")

    override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) =
        println("Clicked option $positionChild of item $positionParent")

    override fun onLiveScoreItemClick(view: View?, position: Int) = println("Clicked live score $position")

    override fun onPredictionItemClick(view: View?, position: Int) = println("Clicked prediction $position")
}
