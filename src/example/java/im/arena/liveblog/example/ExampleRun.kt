package im.arena.liveblog.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import im.arena.liveblog.LiveBlog
import im.arena.liveblog.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.LiveBlogServer
import java.net.URI

/**
 * Runs the example against the stand-in server and prints each row that the LiveBlog shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    @Test
    fun run() {
        val server = LiveBlogServer(serverPort()).start()
        try {
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            val end = System.currentTimeMillis() + 3_000
            while (System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            activity.liveBlog.rows().forEach { row -> println(row.textViews().joinToString(" | ") { it.text }) }
        } finally {
            server.stop()
        }
    }
}

/** The port of the setting realtimedata_base_url. */
fun serverPort() = URI(RuntimeEnvironment.getApplication().getString(R.string.realtimedata_base_url)).port

/** The rows of the list, each laid out in a tall list. */
fun LiveBlog.rows(): List<View> {
    val list = findViewById<RecyclerView>(R.id.live_blog_recycler_view)
    list.measure(
        View.MeasureSpec.makeMeasureSpec(1_080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(10_000, View.MeasureSpec.EXACTLY)
    )
    list.layout(0, 0, 1_080, 10_000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** The view's text views, itself included, in layout order. */
fun View.textViews(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
    else -> emptyList()
}
