/*
 * Robolectric tests that drive a LiveBlog view inside a ComponentActivity against a LiveBlogServer
 * running on serverPort(). The server is started before each test and stopped after it, and every
 * activity that is still alive is destroyed at teardown. start() builds an activity, attaches a
 * fresh LiveBlog and records every loadingState value into states, while the callback records
 * every item click into clicks. Tests then drive clicks or change the server's data and poll with
 * waitUntil, which idles the main looper so that results posted from background threads reach the
 * view.
 */
package im.arena.liveblog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import im.arena.analytics.Analytics
import im.arena.realtimedata.model.Cached
import im.arena.liveblog.example.ExampleApplication
import im.arena.liveblog.example.rows
import im.arena.liveblog.example.serverPort
import im.arena.liveblog.example.textViews
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.LiveBlogServer

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class LiveBlogTest {
    /**
     * This is a var because loadFailureLeavesRetryThatLoadsTheSameEvent replaces a stopped server
     * with a new one on the same port; stop() then shuts down whichever instance is current.
     */
    private var server = LiveBlogServer(serverPort())
    /**
     * Every activity built by start() is kept here so that stop() can destroy the ones a test left
     * running.
     */
    private val controllers = mutableListOf<ActivityController<ComponentActivity>>()
    /**
     * Every state posted by loadingState, in order, so a test can compare the whole history. For
     * example, listOf(ERROR_VOTE_TEAM) means that only that one state was posted since the load.
     */
    private val states = mutableListOf<LiveBlogState>()
    /**
     * One entry per callback: "viewId position" for flat items and "viewId parent child" for
     * nested ones.
     */
    private val clicks = mutableListOf<String>()
    /**
     * Set by start(). The restore test reassigns it so the helpers read the restored view instead.
     */
    private lateinit var liveBlog: LiveBlog

    private val callback = object : LiveBlogCallback {
        override fun onItemClick(view: View?, position: Int) {
            clicks += "${view?.id} $position"
        }

        override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {
            clicks += "${view?.id} $positionParent $positionChild"
        }

        // Live-score and prediction clicks are ignored, so clicks holds only what the two
        // onItemClick overloads report.
        override fun onLiveScoreItemClick(view: View?, position: Int) = Unit

        override fun onPredictionItemClick(view: View?, position: Int) = Unit
    }

    @Before
    fun startServer() {
        server.start()
    }

    @After
    fun stop() {
        // Activities that a test already destroyed are skipped here.
        controllers.filterNot { it.get().isDestroyed }.forEach { it.destroy() }
        server.stop()
    }

    /**
     * setup() takes the activity through create, start and resume. The activity is passed as
     * lifecycle owner only when owned is true, and null is passed otherwise. "arena-sports" must
     * match the publisher slug that the server looks up in its cached/<publisher>/<event> path.
     */
    private fun start(eventSlug: String, owned: Boolean = true): LiveBlog {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controllers += controller
        liveBlog = LiveBlog(controller.get())
        controller.get().setContentView(liveBlog)
        liveBlog.loadingState.observe(controller.get()) { states += it.state }
        liveBlog.start("arena-sports", eventSlug, controller.get().takeIf { owned }, callback)
        return liveBlog
    }

    /**
     * Polls every 10 ms for up to 10 s and fails with "timed out" when that runs out. The
     * condition is checked before any idling, so a condition that is already true returns at once
     * without running pending main-thread work.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Returns the texts of all TextViews with this id, in row order and then in view order within
     * each row.
     */
    private fun texts(id: Int) = liveBlog.rows().flatMap { it.textViews() }.filter { it.id == id }.map { it.text.toString() }

    /** In the first row that shows rowText and another text that starts with viewText, that other text's view. */
    private fun view(rowText: String, viewText: String): TextView {
        // The row's own text is excluded because titles can share a prefix with buttons. For
        // example, in view("Reds 1 : 0 Blues", "Reds") the title also starts with "Reds" and would
        // otherwise match first.
        val matches = { view: TextView -> view.text.startsWith(viewText) && view.text.toString() != rowText }
        return liveBlog.rows().map { it.textViews() }
            .first { row -> row.any { it.text.toString() == rowText } && row.any(matches) }
            .first(matches)
    }

    /** Starts the event and waits for its posts, after which the load-more row shows. */
    private fun loaded(eventSlug: String, owned: Boolean = true) = start(eventSlug, owned).also {
        // The load-more button is the last row only once the posts have been bound.
        waitUntil { liveBlog.rows().lastOrNull()?.id == R.id.live_blog_view_holder_more_button_more }
    }

    private fun posts() = texts(R.id.basic_card_text_view_text)

    private fun progress() = liveBlog.findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).visibility

    private fun retry() = liveBlog.findViewById<AppCompatButton>(R.id.live_button_retry)

    private fun list() = liveBlog.findViewById<RecyclerView>(R.id.live_blog_recycler_view).visibility

    @Test
    fun startShowsProgressThenTheEvent() {
        start("cup-final")
        // These two checks run before the looper is idled, so they see the state that start() set
        // synchronously.
        assertEquals(View.VISIBLE, progress())
        assertEquals(View.GONE, list())
        waitUntil { list() == View.VISIBLE }
        assertEquals(View.GONE, progress())
        assertEquals(listOf("Kick-off at 20:00", "Goal! Reds lead"), posts())
        // The event has started: no countdown.
        assertFalse(liveBlog.rows().flatMap { it.textViews() }.any { it.text.startsWith("Starts in") })
    }

    @Test
    fun startBeforeConfigureThrows() {
        // Clears the static application field through reflection so that start() runs as if
        // configure had never been called. The finally block restores it, because later tests in
        // the same process need it.
        val application = LiveBlog::class.java.getDeclaredField("application").apply { isAccessible = true }
        application.set(null, null)
        try {
            assertThrows(IllegalAccessException::class.java) {
                LiveBlog(RuntimeEnvironment.getApplication()).start("arena-sports", "cup-final")
            }
        } finally {
            LiveBlog.configure(RuntimeEnvironment.getApplication())
        }
    }

    @Test
    fun loadFailureLeavesRetryThatLoadsTheSameEvent() {
        // With the server down before start, the cached load fails and ERROR_LOAD_CACHE must be
        // the only state posted.
        server.stop()
        start("cup-final")
        waitUntil { states.isNotEmpty() }
        assertEquals(listOf(LiveBlogState.ERROR_LOAD_CACHE), states)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(progress(), retry().visibility, list()))
        // start() returns the server itself through apply, so the new instance is assigned already
        // running.
        server = LiveBlogServer(serverPort()).start()
        retry().performClick()
        waitUntil { list() == View.VISIBLE && posts().isNotEmpty() }
        assertEquals(View.GONE, retry().visibility)
    }

    @Test
    fun postsFollowOrderAndPageLeaveCardsOutAndStreamNewOnes() {
        loaded("cup-final")
        // The newest four posts: the card post is left out and the poll has its own card.
        assertEquals(listOf("Kick-off at 20:00", "Goal! Reds lead"), posts())
        assertEquals(listOf("Who wins tonight?"), texts(R.id.poll_card_text_view_question))
        // The server keeps posts oldest first and serves them reversed for newest-first, so an
        // appended post arrives at the top once the stream picks it up.
        server.addPost("cup-final", JsonObject().apply {
            addProperty("key", "post-7")
            addProperty("text", "Half time")
        })
        waitUntil { posts().firstOrNull() == "Half time" }
        assertEquals(listOf("Half time", "Kick-off at 20:00", "Goal! Reds lead"), posts())
    }

    @Test
    fun statusBarShowsTheNewestPostThatIsNotPinned() {
        loaded("cup-final")
        assertEquals(listOf("Goal! Reds lead"), texts(R.id.live_blog_view_holder_live_text_view_text))
        assertEquals(listOf("Newest first"), texts(R.id.live_blog_view_holder_live_text_view_order))
    }

    @Test
    fun tappingTheOrderFlipsIt() {
        loaded("cup-final")
        // The order toggle sits in the status-bar row, which is found here by its current text.
        view("Goal! Reds lead", "Newest first").performClick()
        waitUntil { posts().firstOrNull() == "Welcome to the cup final" }
        assertEquals(listOf("Welcome to the cup final", "Teams are out"), posts())
        // In the oldest-first page the summary is skipped: the last other post shows.
        assertEquals(listOf("Who wins tonight?"), texts(R.id.live_blog_view_holder_live_text_view_text))
        // After the flip the status bar shows the poll question, so the row is now looked up by
        // that text.
        view("Who wins tonight?", "Oldest first").performClick()
        waitUntil { posts().firstOrNull() == "Kick-off at 20:00" }
        assertEquals(listOf("Newest first"), texts(R.id.live_blog_view_holder_live_text_view_order))
    }

    @Test
    fun loadMoreDoublesThePageAndIsTracked() {
        loaded("cup-final")
        // The last row is the load-more button, which loaded() waited for.
        liveBlog.rows().last().performClick()
        waitUntil { posts().size == 4 }
        assertEquals(listOf("Kick-off at 20:00", "Goal! Reds lead", "Teams are out", "Welcome to the cup final"), posts())
        // The analytics event is posted asynchronously, so the test waits for it instead of
        // asserting straight away.
        waitUntil { server.analytics.any { it["event"].asString == "load_more" } }
    }

    @Test
    fun countDownCountsToTheStartInTheTitleColour() {
        // The start is (2 × 24 + 3) × 60 + 30 = 3090 minutes ahead, which is 2 days 03:30. Time
        // passes while the test runs and the countdown may already read 03:29, so only the "2 days
        // 03:" prefix is checked.
        val startDate = System.currentTimeMillis() + ((2 * 24 + 3) * 60 + 30) * 60_000L
        // event() returns the very object the server answers from, so this change is served to the
        // next load.
        server.event("derby")["eventInfo"].asJsonObject.addProperty("startDate", startDate)
        loaded("derby")
        waitUntil { (liveBlog.rows().first() as TextView).text.startsWith("Starts in 2 days 03:") }
        // The literal is a Long because it exceeds Int.MAX_VALUE, and toInt() gives the ARGB Int
        // that ColorDrawable.color returns.
        assertEquals(0xFFC62828.toInt(), (liveBlog.rows().first().background as ColorDrawable).color)
        // The derby has no status bar.
        assertEquals(emptyList<String>(), texts(R.id.live_blog_view_holder_live_text_view_text))
    }

    @Test
    fun liveScoreComesFromTheEventOrTheStreamAndNotBesideAPrediction() {
        loaded("cup-final")
        assertEquals("Reds 1 : 0 Blues", texts(R.id.simple_livescore_card_text_view_title).single())
        // With autoScore set, the second load is expected to show the score from the server's
        // scores endpoint instead of the one in eventInfo. Each loaded() builds a new activity and
        // view, so the helpers read the newest view.
        server.event("cup-final")["eventInfo"].asJsonObject.addProperty("autoScore", true)
        loaded("cup-final")
        waitUntil { texts(R.id.simple_livescore_card_text_view_title) == listOf("Reds 2 : 1 Blues") }
        loaded("derby")
        // The derby has scores and autoScore, but its prediction card is the only vote card.
        assertEquals(listOf("Who will win the derby?"), texts(R.id.simple_livescore_card_text_view_title))
        // An event score that lacks a team shows no live score card.
        with(server.event("cup-final")["eventInfo"].asJsonObject) {
            addProperty("autoScore", false)
            // Removing teamB from the first score entry leaves that score without a second team.
            this["scoresList"].asJsonArray[0].asJsonObject.remove("teamB")
        }
        loaded("cup-final")
        assertEquals(emptyList<String>(), texts(R.id.simple_livescore_card_text_view_title))
    }

    @Test
    fun teamVoteUpdatesPercentagesAndMark() {
        loaded("cup-final")
        // The server's stats count each user's vote. One vote for player1 gives 1 × 100 / 1 =
        // 100%, which is where "Reds 100%" comes from.
        view("Reds 1 : 0 Blues", "Reds").performClick()
        waitUntil { view("Reds 1 : 0 Blues", "Reds").text == "Reds 100%" }
        assertTrue(view("Reds 1 : 0 Blues", "Reds").isSelected)
        assertFalse(view("Reds 1 : 0 Blues", "Blues").isSelected)
        waitUntil { server.analytics.any { it["event"].asString == "team_voted" } }
        // The server answers a refused "method segment" pair with 503, so this second vote is
        // expected to fail and post ERROR_VOTE_TEAM as the only state.
        server.refused += "POST votes"
        view("Reds 1 : 0 Blues", "Blues").performClick()
        waitUntil { states == listOf(LiveBlogState.ERROR_VOTE_TEAM) }
    }

    @Test
    fun predictionVoteUpdatesPercentagesAndMark() {
        loaded("derby")
        view("Who will win the derby?", "United").performClick()
        waitUntil { view("Who will win the derby?", "United").text == "United 100%" }
        assertTrue(view("Who will win the derby?", "United").isSelected)
        // The other option has 0 of the single vote, so 0 × 100 / 1 gives 0%.
        assertEquals("City 0%", view("Who will win the derby?", "City").text)
        server.refused += "POST votes"
        view("Who will win the derby?", "City").performClick()
        waitUntil { states == listOf(LiveBlogState.ERROR_VOTE_PREDICTION) }
    }

    @Test
    fun pollVoteMarksTheCardThenTheChosenOption() {
        loaded("cup-final")
        // The first poll vote is refused so that the error state can be checked. Clearing the
        // refusal lets the second vote go through.
        server.refused += "POST reactions"
        view("Who wins tonight?", "Reds").performClick()
        waitUntil { states == listOf(LiveBlogState.ERROR_POLL_VOTE) }
        server.refused.clear()
        view("Who wins tonight?", "Blues").performClick()
        waitUntil { texts(R.id.poll_card_text_view_question) == listOf("Who wins tonight? (voted)") }
        // The next update reads the option back from the stored poll/1 reaction.
        waitUntil { view("Who wins tonight? (voted)", "Blues").isSelected }
        assertFalse(view("Who wins tonight? (voted)", "Reds").isSelected)
        waitUntil { server.analytics.any { it["event"].asString == "poll_voted" } }
    }

    @Test
    fun reactionsAreSavedAndCountedAndThumbsMarkedOnlyForThisUser() {
        loaded("cup-final")
        view("Goal! Reds lead", "Like").performClick()
        waitUntil { view("Goal! Reds lead", "Like").text == "Like 1" }
        view("Goal! Reds lead", "Clap").performClick()
        waitUntil { view("Goal! Reds lead", "Clap").text == "Clap 1" }
        view("Kick-off at 20:00", "Dislike").performClick()
        waitUntil { view("Kick-off at 20:00", "Dislike").text == "Dislike 1" }
        // This reaction from another user is added straight into the server's list. Post counts
        // include every user's reactions, but the server filters GET reactions by userId, so this
        // one raises the count without marking the thumb.
        server.reactions += JsonObject().apply {
            addProperty("eventId", "event-1")
            addProperty("itemId", "post-6")
            addProperty("userId", "another-user")
            addProperty("reaction", "thumbs_up")
        }
        // After the next update the marks still come from this user's reactions alone.
        waitUntil { view("Kick-off at 20:00", "Like").text == "Like 1" }
        assertFalse(view("Kick-off at 20:00", "Like").isSelected)
        assertTrue(view("Kick-off at 20:00", "Dislike").isSelected)
        assertTrue(view("Goal! Reds lead", "Like").isSelected)
        // The server keeps one thumb per user and item and lets claps add up, so four separate
        // reactions remain in the order they arrived.
        assertEquals(listOf("thumbs_up", "clap", "thumbs_down", "thumbs_up"), server.reactions.map { it["reaction"].asString })
    }

    @Test
    fun savedStateKeepsSlugsPageSizeAndEvent() {
        loaded("cup-final")
        liveBlog.rows().last().performClick()
        // saveHierarchyState stores state by view id, so the view needs an id for its Bundle to be
        // saved.
        liveBlog.id = View.generateViewId()
        val states = SparseArray<Parcelable>()
        liveBlog.saveHierarchyState(states)
        val parcel = Parcel.obtain()
        // Writing the array to a Parcel and reading it back makes the saved Parcelables go through
        // real serialisation.
        parcel.writeSparseArray(states)
        parcel.setDataPosition(0)
        val restored = LiveBlog(liveBlog.context).apply { id = liveBlog.id }
        restored.restoreHierarchyState(parcel.readSparseArray(LiveBlog::class.java.classLoader))
        // Saving the restored view again puts its Bundle under its id, so the test can read back
        // what was restored.
        restored.saveHierarchyState(states)
        val saved = states[restored.id] as Bundle
        assertEquals(listOf("arena-sports", "cup-final"), listOf(saved.getString("instanceStatePublisherSlug"), saved.getString("instanceStateEventSlug")))
        // This is the value expected under instanceStateIcon after the single load-more click
        // above.
        assertEquals(8L, saved.getLong("instanceStateIcon"))
        assertEquals("event-1", saved.getParcelable<Cached>("instanceStateLive")?.eventInfo?.key)
        liveBlog = restored
        // start() was never called on the restored view, so posts can only appear if retry reloads
        // from the restored slugs.
        restored.findViewById<AppCompatButton>(R.id.live_button_retry).performClick()
        waitUntil { posts().isNotEmpty() }
        // The restored view has no lifecycle owner, so it is destroyed by hand.
        restored.onDestroy()
    }

    @Test
    fun destroyingTheOwnerOrAViewWithoutOneStopsTheStreams() {
        // Both cases are covered: the activity as owner, and a null owner where the view itself
        // must stop its streams.
        for (owned in listOf(true, false)) {
            loaded("cup-final", owned)
            controllers.last().destroy()
            // The first pause lets requests already in flight finish. The request count must then
            // stay unchanged for 2.5 s, which shows that no stream is still polling.
            Thread.sleep(300)
            val requests = server.requests
            Thread.sleep(2_500)
            assertEquals(requests, server.requests)
        }
    }

    @Test
    fun analyticsSendsTheEventsWithThePublisherAsWriteKey() {
        loaded("cup-final")
        view("Goal! Reds lead", "Clap").performClick()
        waitUntil { server.analytics.isNotEmpty() }
        val event = server.analytics.single()
        // The publisher's key serves as writeKey, and userId must match the one Analytics reports
        // for this device.
        assertEquals(listOf("publisher-1", Analytics.userId(), "post_reacted"), listOf("writeKey", "userId", "event").map { event[it].asString })
        // The clap was made on the "Goal! Reds lead" row, whose post key is expected to be post-5.
        assertEquals("post-5", event["properties"].asJsonObject["post_id"].asString)
    }

    @Test
    fun callbackGetsEachItemClick() {
        loaded("cup-final")
        view("Who wins tonight?", "Blues").performClick()
        view("Reds 1 : 0 Blues", "Reds").performClick()
        liveBlog.rows().last().performClick()
        // The poll option reports its parent row and option index through the two-position
        // overload. The team button and the load-more button report a single position.
        assertEquals(
            listOf(
                "${R.id.poll_card_view_holder_option} 2 1",
                "${R.id.simple_livescore_card_button_vote_team_a} 0",
                "${R.id.live_blog_view_holder_more_button_more} 0"
            ), clicks
        )
    }

    @Test
    fun streamErrorsArePosted() {
        server.event("cup-final")["eventInfo"].asJsonObject.addProperty("autoScore", true)
        loaded("cup-final")
        // The server matches refusals on method and last path segment, so this refuses only the
        // score stream. The test then waits for that stream's error state before refusing the
        // posts stream as well.
        server.refused += "GET scores"
        waitUntil { LiveBlogState.ERROR_STREAMING_LIVE_SCORE in states }
        server.refused += "GET posts"
        waitUntil { LiveBlogState.ERROR_STREAMING_POSTS in states }
    }
}
