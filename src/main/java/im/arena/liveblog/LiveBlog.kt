/*
 * Shows a live blog for one event as a FrameLayout, stacking a countdown, live scores, a status
 * bar, posts and a load-more row in one RecyclerView through a ConcatAdapter. start stores the
 * slugs and calls loadCached, which fetches the cached event, zips in reactions and votes, hands
 * the result to the adapters and then opens a realtime posts stream that may in turn open a live
 * score stream. Clicks from the adapters come back through the LiveBlogCallback methods, which
 * send votes or reactions, patch the adapter's items and redraw one row. configure must run before
 * start, and onDestroy, tied to a LifecycleOwner or to window detach, ends the streams, the timer
 * and the callback.
 */
package im.arena.liveblog

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import im.arena.analytics.Analytics
import im.arena.basiccard.BasicCardState
import im.arena.commons.MutableSingleLiveData
import im.arena.commons.RegexManager
import im.arena.commons.goneViews
import im.arena.commons.visible
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.EventInfo
import im.arena.realtimedata.model.OrderBy
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.PostsType
import im.arena.realtimedata.model.Reactions
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Votes
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

/**
 * Acts as the LiveBlogCallback for its own adapters; each of the four callback overrides handles
 * the click and then forwards it to the caller's callback.
 */
class LiveBlog @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr), LifecycleObserver, LiveBlogCallback,
    View.OnClickListener {

    /**
     * Event data from the last successful loadCached or from restored state; null before that, in
     * which case click handlers send null event ids and empty publisher ids.
     */
    private var cached: Cached? = null
    /**
     * Page size passed to the posts stream; starts at 12, is replaced by the event's pagination on
     * each load and doubles on each load-more click, e.g. 10 then 20 then 40.
     */
    private var totalPerPage: Long = 12
    /**
     * Kept from start so the retry button and restored state can reload the same event; null until
     * start runs.
     */
    private var publisherSlug: String? = null
    private var eventSlug: String? = null
    /**
     * Receives each click after this view has handled it; cleared in onDestroy.
     */
    private var liveBlogCallback: LiveBlogCallback? = null
    /**
     * Only set while the event start lies in the future.
     */
    private var countDownTimer: CountDownTimer? = null
    private val liveBlogAdapterCountDown = LiveBlogAdapterCountDown()
    internal val liveBlogAdapterLiveScore = LiveBlogAdapterLiveScore(this)
    private val liveBlogAdapterStatusBar = LiveBlogAdapterStatusBar(this)
    internal val liveBlogPostsAdapter = LiveBlogPostsAdapter(this)
    private val liveBlogAdapterMore = LiveBlogAdapterMore(this)
    /**
     * Holds load, vote and reaction requests; the two stream subscriptions below are held in their
     * own fields instead, and each is disposed before its replacement is made.
     */
    private val compositeDisposable = CompositeDisposable()
    private var listenerRegistrationPlayByPlay: Disposable? = null
    private var listenerRegistrationLiveScore: Disposable? = null
    /**
     * Error states, each with its throwable, are posted here for the host to observe.
     */
    val loadingState = MutableSingleLiveData<LiveBlogViewData>()

    init {
        inflate(context, R.layout.live_blog, this)
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<AppCompatButton>(R.id.live_button_retry).setOnClickListener(this)
        with(findViewById<RecyclerView>(R.id.live_blog_recycler_view)) {
            layoutManager = LinearLayoutManager(context)
            // Sections appear top to bottom in this order: countdown, live score, status bar,
            // posts, then the load-more row.
            adapter = ConcatAdapter(
                liveBlogAdapterCountDown,
                liveBlogAdapterLiveScore,
                liveBlogAdapterStatusBar,
                liveBlogPostsAdapter,
                liveBlogAdapterMore
            )
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // The superclass state is nested under its own key so onRestoreInstanceState can hand it
        // back unchanged.
        bundle.putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
        bundle.putLong(INSTANCE_STATE_TOTAL_PER_PAGE, totalPerPage)
        bundle.putString(INSTANCE_STATE_PUBLISHER_SLUG, publisherSlug)
        bundle.putString(INSTANCE_STATE_EVENT_SLUG, eventSlug)
        // cached is written as a Parcelable, so the whole event model travels with the saved
        // state.
        bundle.putParcelable(INSTANCE_STATE_LIVE, cached)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Only a Bundle is read; any other state is dropped without calling super. Missing keys
        // give Bundle defaults, so totalPerPage becomes 0 and the strings null. Restoring sets
        // fields but opens no streams.
        if (state is Bundle) {
            totalPerPage = state.getLong(INSTANCE_STATE_TOTAL_PER_PAGE)
            publisherSlug = state.getString(INSTANCE_STATE_PUBLISHER_SLUG)
            eventSlug = state.getString(INSTANCE_STATE_EVENT_SLUG)
            cached = state.getParcelable(INSTANCE_STATE_LIVE)
            super.onRestoreInstanceState(state.getParcelable(INSTANCE_STATE_KEY))
        }
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.live_button_retry) {
            // Reloads with the slugs kept by start; before start both are null.
            loadCached(publisherSlug, eventSlug)
        }
    }

    override fun onLiveScoreItemClick(view: View?, position: Int) {
        // Event ids come from cached and are null if no load has finished.
        val eventId = cached?.eventInfo?.key
        val officialEventId = cached?.eventInfo?.officialEvent?.externalId
        // position indexes the live score adapter's list, so it must lie inside that list.
        val scores = liveBlogAdapterLiveScore.currentList[position]
        // Only the two vote buttons send a vote; other views only reach the forward at the end.
        when {
            view?.id == R.id.simple_livescore_card_button_vote_team_a -> {
                // Votes for the first team on the match in this row.
                compositeDisposable.add(RealTimeData.instance().voteRepository.sendVote(
                    PlayerVote.PLAYER_A,
                    eventId,
                    officialEventId,
                    scores.matchId,
                    Analytics.userId()
                ).subscribe({
                    // Copies the returned tally into the shared votes object in place, using 0 for
                    // any missing count or percentage, then redraws only this row; if the adapter
                    // holds no votes, only the analytics event is sent.
                    liveBlogAdapterLiveScore.votes?.let { votes ->
                        votes.userVote = PlayerVote.PLAYER_A.status
                        votes.stats?.total = it.total
                        votes.stats?.player1?.count = it.player1?.count ?: 0
                        votes.stats?.player1?.percentage = it.player1?.percentage ?: 0f
                        votes.stats?.player2?.count = it.player2?.count ?: 0
                        votes.stats?.player2?.percentage = it.player2?.percentage ?: 0f
                        liveBlogAdapterLiveScore.notifyItemChanged(position)
                    }
                    // Reports teamA's id, or an empty string when the team is absent.
                    Analytics.instance().track(
                        LiveBlogAnalyticsKey.TEAM_VOTED.value,
                        hashMapOf(LiveBlogAnalyticsKey.TEAM_ID.value to (scores.teamA?.id ?: ""))
                    )
                }, {
                    // A failed vote is reported as ERROR_VOTE_TEAM and the local tally stays as it
                    // was.
                    loadingState.postValue(LiveBlogViewData(state = LiveBlogState.ERROR_VOTE_TEAM, it = it))
                }))
            }
            view?.id == R.id.simple_livescore_card_button_vote_team_b -> {
                // Same as the team A branch, but votes PLAYER_B and reports teamB's id.
                compositeDisposable.add(RealTimeData.instance().voteRepository.sendVote(
                    PlayerVote.PLAYER_B,
                    eventId,
                    officialEventId,
                    scores.matchId,
                    Analytics.userId()
                ).subscribe({
                    liveBlogAdapterLiveScore.votes?.let { votes ->
                        votes.userVote = PlayerVote.PLAYER_B.status
                        votes.stats?.total = it.total
                        votes.stats?.player1?.count = it.player1?.count ?: 0
                        votes.stats?.player1?.percentage = it.player1?.percentage ?: 0f
                        votes.stats?.player2?.count = it.player2?.count ?: 0
                        votes.stats?.player2?.percentage = it.player2?.percentage ?: 0f
                        liveBlogAdapterLiveScore.notifyItemChanged(position)
                    }
                    Analytics.instance().track(
                        LiveBlogAnalyticsKey.TEAM_VOTED.value,
                        hashMapOf(LiveBlogAnalyticsKey.TEAM_ID.value to (scores.teamB?.id ?: ""))
                    )
                }, {
                    loadingState.postValue(LiveBlogViewData(state = LiveBlogState.ERROR_VOTE_TEAM, it = it))
                }))
            }
        }
        // Forwarded at once, before any vote result returns.
        liveBlogCallback?.onItemClick(view, position)
    }

    override fun onPredictionItemClick(view: View?, position: Int) {
        val eventId = cached?.eventInfo?.key
        val officialEventId = cached?.eventInfo?.officialEvent?.externalId
        // If the post at position has no prediction, a null id is sent with the vote.
        val prediction = liveBlogPostsAdapter.currentList[position].prediction
        when {
            view?.id == R.id.simple_livescore_card_button_vote_team_a -> {
                compositeDisposable.add(RealTimeData.instance().voteRepository.sendVote(
                    PlayerVote.PLAYER_A,
                    eventId,
                    officialEventId,
                    prediction?.id,
                    Analytics.userId()
                ).subscribe({
                    liveBlogPostsAdapter.votes?.let { votes ->
                        votes.userVote = PlayerVote.PLAYER_A.status
                        votes.stats?.total = it.total
                        // Unlike the live score handler, the player entries are replaced whole, so
                        // an entry missing from the response becomes null here.
                        votes.stats?.player1 = it.player1
                        votes.stats?.player2 = it.player2
                        liveBlogPostsAdapter.notifyItemChanged(position)
                    }
                    // The first competitor stands for team A in analytics, with an empty string
                    // when the list is empty or null.
                    val id = prediction?.competitors?.firstOrNull()?.id ?: ""
                    Analytics.instance().track(
                        LiveBlogAnalyticsKey.TEAM_VOTED.value,
                        hashMapOf(LiveBlogAnalyticsKey.TEAM_ID.value to id)
                    )
                }, {
                    loadingState.postValue(LiveBlogViewData(state = LiveBlogState.ERROR_VOTE_PREDICTION, it = it))
                }))
            }
            view?.id == R.id.simple_livescore_card_button_vote_team_b -> {
                compositeDisposable.add(RealTimeData.instance().voteRepository.sendVote(
                    PlayerVote.PLAYER_B,
                    eventId,
                    officialEventId,
                    prediction?.id,
                    Analytics.userId()
                ).subscribe({
                    liveBlogPostsAdapter.votes?.let { votes ->
                        votes.userVote = PlayerVote.PLAYER_B.status
                        votes.stats?.total = it.total
                        votes.stats?.player1 = it.player1
                        votes.stats?.player2 = it.player2
                        liveBlogPostsAdapter.notifyItemChanged(position)
                    }
                    // The last competitor stands for team B; with a single competitor both buttons
                    // report the same id.
                    val id = prediction?.competitors?.lastOrNull()?.id ?: ""
                    Analytics.instance().track(
                        LiveBlogAnalyticsKey.TEAM_VOTED.value,
                        hashMapOf(LiveBlogAnalyticsKey.TEAM_ID.value to id)
                    )
                }, {
                    loadingState.postValue(LiveBlogViewData(state = LiveBlogState.ERROR_VOTE_PREDICTION, it = it))
                }))
            }
        }
        liveBlogCallback?.onItemClick(view, position)
    }

    override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {
        // positionParent picks the post and positionChild the poll option, looked up in the
        // options map by its index as a string, e.g. option 2 under key "2".
        val posts = liveBlogPostsAdapter.currentList[positionParent]
        val pollOptions = posts.poll?.options?.get(positionChild.toString())
        // A missing site id or post key falls back to an empty string.
        val publisherId = cached?.eventInfo?.siteId ?: ""
        val itemId = posts.key ?: ""
        val eventId = cached?.eventInfo?.key
        // Only a tap on a poll option saves a vote; the option index itself is what is sent.
        if (view?.id == R.id.poll_card_view_holder_option) {
            compositeDisposable.add(
                RealTimeData.instance().reactionsRepository.savePoll(
                    positionChild,
                    publisherId,
                    itemId,
                    eventId,
                    Analytics.userId()
                ).subscribe({
                    // Int.MAX_VALUE replaces the stored option index before the row is redrawn;
                    // updateVotePollCard sets the index again from reactions on the next stream
                    // emission.
                    posts.indexVote = Int.MAX_VALUE
                    liveBlogPostsAdapter.notifyItemChanged(positionParent)
                    Analytics.instance().track(
                        LiveBlogAnalyticsKey.POLL_VOTED.value, hashMapOf(
                            LiveBlogAnalyticsKey.OPTION.value to (pollOptions?.title ?: ""),
                            LiveBlogAnalyticsKey.POLL_ID.value to itemId
                        )
                    )
                }, {
                    // A failed poll vote leaves indexVote unchanged and reports ERROR_POLL_VOTE.
                    loadingState.postValue(LiveBlogViewData(state = LiveBlogState.ERROR_POLL_VOTE, it = it))
                })
            )
        }
        liveBlogCallback?.onItemClick(view, positionParent, positionChild)
    }

    override fun onItemClick(view: View?, position: Int) {
        // The post is read before the branch, so every click routed here, the load-more button
        // included, needs a position inside the posts list.
        val posts = liveBlogPostsAdapter.currentList[position]
        val publisherId = cached?.eventInfo?.siteId ?: ""
        val itemId = posts.key ?: ""
        // itemId and postId both hold the post key.
        val postId = posts.key ?: ""
        val eventId = cached?.eventInfo?.key
        when {
            view?.id == R.id.live_blog_view_holder_more_button_more -> {
                // Doubles the page size and restarts the posts stream with it, e.g. 12 becomes 24
                // and the stream is reopened asking for 24 posts.
                totalPerPage += totalPerPage
                startStreamingPosts(
                    eventId,
                    cached?.eventInfo?.officialEvent?.externalId,
                    cached?.eventInfo?.pbpSort,
                    cached?.eventInfo?.statusBar,
                    cached?.eventInfo?.autoScore,
                    totalPerPage,
                    cached?.eventInfo?.scoresList
                )
                Analytics.instance().track(
                    LiveBlogAnalyticsKey.LOAD_MORE.value,
                    hashMapOf(
                        LiveBlogAnalyticsKey.PAGINATION.value to cached?.eventInfo?.pagination.toString(),
                        LiveBlogAnalyticsKey.CURRENT_DISPLAYING.value to (liveBlogPostsAdapter.currentList.size + liveBlogAdapterLiveScore.currentList.size).toString()
                    )
                )
            }
            view?.id == R.id.live_blog_view_holder_live_text_view_order -> {
                cached?.eventInfo?.let {
                    // Flips the sort stored in cached: NEWEST becomes OLDEST and any other
                    // normalized value becomes NEWEST. Because it writes back into eventInfo,
                    // findPostsByOrder and later restarts see the new order.
                    val orderBy = OrderBy.normalize(it.pbpSort)

                    it.pbpSort = if (orderBy == OrderBy.NEWEST) {
                        OrderBy.OLDEST.value
                    } else {
                        OrderBy.NEWEST.value
                    }
                }

                // Restarts the stream with the flipped order and the current page size.
                startStreamingPosts(
                    cached?.eventInfo?.key,
                    cached?.eventInfo?.officialEvent?.externalId,
                    cached?.eventInfo?.pbpSort,
                    cached?.eventInfo?.statusBar,
                    cached?.eventInfo?.autoScore,
                    totalPerPage,
                    cached?.eventInfo?.scoresList
                )
            }
            view?.id == R.id.basic_card_text_view_thumbs_up -> {
                compositeDisposable.add(
                    RealTimeData.instance().reactionsRepository.saveThumbsUp(
                        publisherId,
                        itemId,
                        postId,
                        eventId,
                        Analytics.userId()
                    ).subscribe({
                        // After the request succeeds the post is marked and its count raised by
                        // one locally; the next stream emission recomputes the flag from reactions
                        // in updateVoteBasicCard.
                        posts.thumbsUpVoted = true
                        posts.reactions?.let { reaction ->
                            reaction.thumbs_up = reaction.thumbs_up + 1
                        }
                        liveBlogPostsAdapter.notifyItemChanged(position)
                        Analytics.instance().track(
                            LiveBlogAnalyticsKey.POST_REACTED.value, hashMapOf(
                                LiveBlogAnalyticsKey.POST_ID.value to itemId,
                                LiveBlogAnalyticsKey.REACTION.value to LiveBlogAnalyticsKey.THUMBS_UP.value
                            )
                        )
                    }, {

                    })
                )
            }
            view?.id == R.id.basic_card_text_view_thumbs_down -> {
                compositeDisposable.add(
                    RealTimeData.instance().reactionsRepository.saveThumbsDown(
                        publisherId,
                        itemId,
                        postId,
                        eventId,
                        Analytics.userId()
                    ).subscribe({
                        // Same local update as thumbs up, for thumbs down.
                        posts.thumbsDownVoted = true
                        posts.reactions?.let { reaction ->
                            reaction.thumbs_down = reaction.thumbs_down + 1
                        }
                        liveBlogPostsAdapter.notifyItemChanged(position)
                        Analytics.instance().track(
                            LiveBlogAnalyticsKey.POST_REACTED.value, hashMapOf(
                                LiveBlogAnalyticsKey.POST_ID.value to itemId,
                                LiveBlogAnalyticsKey.REACTION.value to LiveBlogAnalyticsKey.THUMBS_DOWN.value
                            )
                        )
                    }, {

                    })
                )
            }
            view?.id == R.id.basic_card_text_view_claps -> {
                // A clap sends no post id and sets no voted flag, so each tap adds one to the
                // local count.
                compositeDisposable.add(
                    RealTimeData.instance().reactionsRepository.saveClap(
                        publisherId,
                        itemId,
                        eventId,
                        Analytics.userId()
                    ).subscribe({
                        posts.reactions?.let { reaction ->
                            reaction.clap = reaction.clap + 1
                        }
                        liveBlogPostsAdapter.notifyItemChanged(position)
                        Analytics.instance().track(
                            LiveBlogAnalyticsKey.POST_REACTED.value, hashMapOf(
                                LiveBlogAnalyticsKey.POST_ID.value to itemId,
                                LiveBlogAnalyticsKey.REACTION.value to LiveBlogAnalyticsKey.CLAPS.value
                            )
                        )
                    }, {

                    })
                )
            }
        }
        // Forwarded for every view, including the load-more and order buttons.
        liveBlogCallback?.onItemClick(view, position)
    }

    /**
     * Runs on the owner's ON_DESTROY when a LifecycleOwner was passed to start, else when the view
     * is detached from its window.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun onDestroy() {
        // Detaches from the owner first; with lifecycleOwner cleared, a later onDetachedFromWindow
        // runs this method again.
        stopLifecycleOwner()
        stopStreaming()
        // After this, RxJava disposes any request added to the composite at once, so loads and
        // votes started later do not deliver.
        compositeDisposable.dispose()
        countDownTimer?.cancel()
        countDownTimer = null
        // Dropping the callback stops clicks from reaching the host after teardown.
        liveBlogCallback = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // With an owner, teardown waits for ON_DESTROY, so a detach alone keeps the streams;
        // without one, detach ends them.
        if (liveBlogPostsAdapter.lifecycleOwner == null) onDestroy()
    }

    fun start(
        publisherSlug: String,
        eventSlug: String,
        lifecycleOwner: LifecycleOwner? = null,
        liveBlogCallback: LiveBlogCallback? = null
    ) {
        // Throws IllegalAccessException when configure has not set application.
        isInitialized()
        // Registers for ON_DESTROY; the same owner is stored on the posts adapter so
        // onDetachedFromWindow and stopLifecycleOwner can find it.
        lifecycleOwner?.lifecycle?.addObserver(this)

        this.liveBlogCallback = liveBlogCallback
        this.publisherSlug = publisherSlug
        this.eventSlug = eventSlug

        liveBlogPostsAdapter.lifecycleOwner = lifecycleOwner
        // totalPerPage is not reset here; loadCached replaces it with the event's pagination.
        loadCached(publisherSlug, eventSlug)
    }

    private fun loadReactionsAndVotes(
        eventInfo: EventInfo?,
        postsList: List<Posts>?
    ): Observable<Pair<List<Reactions>, Votes>> {
        // zip waits for one item from each source and pairs them; if either errors, the whole
        // result errors and loadCached reports ERROR_LOAD_CACHE.
        return Observable.zip(
            RealTimeData.instance().reactionsRepository
                .findAll(eventInfo?.key, Analytics.userId()),
            loadVotes(eventInfo?.key, eventInfo?.officialEvent?.externalId, postsList, eventInfo?.scoresList),
            BiFunction<List<Reactions>, Votes, Pair<List<Reactions>, Votes>> { reactions, votes ->
                Pair(reactions, votes)
            })
    }

    private fun loadCached(publisherSlug: String?, eventSlug: String?) {
        compositeDisposable.add(
            RealTimeData.instance().cachedRepository.load(publisherSlug, eventSlug)
                .doOnSubscribe {
                    // Runs on subscribe, before any result: the progress bar is made visible and
                    // goneViews is applied to the retry button and the list.
                    findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).visible()
                    goneViews(
                        this,
                        findViewById<AppCompatButton>(R.id.live_button_retry),
                        findViewById<RecyclerView>(R.id.live_blog_recycler_view)
                    )
                }
                .flatMap(
                    Function<Cached, Observable<Pair<List<Reactions>, Votes>>> {
                        // Each Cached is joined with its reactions and votes; the BiFunction below
                        // merges all three into one Triple.
                        loadReactionsAndVotes(it.eventInfo, it.postsList)
                    },
                    BiFunction<Cached, Pair<List<Reactions>, Votes>, Triple<Cached, List<Reactions>, Votes>> { cached, pair ->
                        Triple(cached, pair.first, pair.second)
                    })
                .subscribe({
                    // Reactions from this load are discarded; the posts stream fetches them again
                    // with every post list.
                    val (cached, _, votes) = it
                    // pagination replaces totalPerPage here, undoing any earlier load-more
                    // doubling.
                    cached.eventInfo?.let { eventInfo ->
                        totalPerPage = eventInfo.pagination.toLong()
                    }
                    // The view and the adapters share this one Cached; the order toggle mutates it
                    // in place, and all of them see it.
                    this.cached = cached
                    with(liveBlogAdapterLiveScore) {
                        this.cached = cached
                        this.votes = votes
                    }
                    with(liveBlogPostsAdapter) {
                        this.cached = cached
                        this.votes = votes
                    }
                    liveBlogAdapterStatusBar.cached = cached
                    startAnalytics(cached.eventInfo?.key, cached.publisher?._id)
                    // A missing start date becomes 0, which counts as already started, so no
                    // countdown is shown.
                    startCountDown(cached.eventInfo?.startDate ?: 0, cached.eventInfo?.timeTitleColor)
                    // The posts stream starts last, after the adapters hold cached and votes.
                    startStreamingPosts(
                        cached.eventInfo?.key,
                        cached.eventInfo?.officialEvent?.externalId,
                        cached.eventInfo?.pbpSort,
                        cached.eventInfo?.statusBar,
                        cached.eventInfo?.autoScore,
                        totalPerPage,
                        cached.eventInfo?.scoresList
                    )
                }, {
                    loadingState.postValue(LiveBlogViewData(state = LiveBlogState.ERROR_LOAD_CACHE, it = it))
                    // On error, goneViews is applied to the progress bar and list, and the retry
                    // button is made visible so onClick can call this again.
                    goneViews(
                        this,
                        findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress),
                        findViewById<RecyclerView>(R.id.live_blog_recycler_view)
                    )
                    findViewById<AppCompatButton>(R.id.live_button_retry).visible()
                })
        )
    }

    private fun startAnalytics(widgetId: String?, writeKey: String?) {
        // widgetId serves only as a guard; Analytics is configured with the write key only when
        // both are non-empty.
        if (!writeKey.isNullOrEmpty() && !widgetId.isNullOrEmpty()) {
            Analytics.configure(application, writeKey)
        }
    }

    private fun updateVotePollCard(
        postsList: List<Posts>,
        reactionsList: List<Reactions>?
    ) {
        // Only posts with a poll get indexVote set; others keep theirs.
        postsList.forEach { posts ->
            if (posts.poll != null) {
                // Only the first reaction with the post's key counts.
                val reactions = reactionsList?.firstOrNull { it.itemId == posts.key }
                // Takes group 1 of the pattern, e.g. a reaction "poll/2" gives 2; no reaction or
                // no match leaves indexVote null.
                val option = RegexManager.extractItem(
                    "poll/(\\d+)", reactions?.reaction, 1
                )
                posts.indexVote = option?.toInt()
            }
        }
    }

    private fun updateVoteBasicCard(
        postsList: List<Posts>,
        reactionsList: List<Reactions>?
    ) {
        // Both flags are recomputed for every post on each call, so a post with no reaction,
        // another user's reaction or a different kind ends with both false.
        postsList.forEach { posts ->
            val reaction = reactionsList?.firstOrNull { it.itemId == posts.key }
            posts.thumbsUpVoted =
                reaction != null && reaction.reaction == "thumbs_up" && reaction.userId == Analytics.userId()
            posts.thumbsDownVoted =
                reaction != null && reaction.reaction == "thumbs_down" && reaction.userId == Analytics.userId()
        }
    }

    private fun stopLifecycleOwner() {
        // Removal comes before clearing the field, since the field is this class's only stored
        // reference to the owner.
        liveBlogPostsAdapter.lifecycleOwner?.lifecycle?.removeObserver(this)
        liveBlogPostsAdapter.lifecycleOwner = null
    }

    private fun stopStreaming() {
        // Disposes and nulls both stream handles so the next startStreamingPosts or
        // startStreamingLiveScore begins fresh.
        listenerRegistrationPlayByPlay?.dispose()
        listenerRegistrationLiveScore?.dispose()
        listenerRegistrationPlayByPlay = null
        listenerRegistrationLiveScore = null
    }

    private fun removerPostsInvalid(postsList: List<Posts>): List<Posts> {
        // Keeps only posts whose card is null; the rest are left out of the posts list and status
        // bar.
        return postsList.filter { it.card == null }
    }

    private fun fillStatusBar(statusEnable: Boolean?, postsList: List<Posts>?) {
        // The status bar shows one post only when enabled and a post is found; otherwise an empty
        // list clears the section.
        val firstPost = findPostsByOrder(postsList)
        if (statusEnable == true && firstPost != null) {
            liveBlogAdapterStatusBar.submitList(listOf(firstPost))
        } else {
            liveBlogAdapterStatusBar.submitList(emptyList())
        }
    }

    private fun startCountDown(startDate: Long, timeTitleColor: String?) {
        // Example: a start date 90 s ahead enables the countdown and builds a timer for 90,000 ms
        // that ticks about once a second.
        if (shouldShowCountDown(startDate)) {
            liveBlogAdapterCountDown.also {
                it.backgroundColor = timeTitleColor
                it.enable = true
            }
            countDownTimer = object : CountDownTimer(startDate - System.currentTimeMillis(), COUNT_DOWN_INTERVAL) {
                override fun onFinish() {
                    liveBlogAdapterCountDown.enable = false
                }

                // value is the milliseconds left; the whole countdown adapter is redrawn each
                // tick.
                override fun onTick(value: Long) {
                    liveBlogAdapterCountDown.also {
                        it.countDown = value
                        it.notifyDataSetChanged()
                    }
                }
            }.start()
        } else {
            // For an event already started, any running timer is cancelled and the section
            // disabled.
            countDownTimer?.cancel()
            liveBlogAdapterCountDown.enable = false
        }
    }

    private fun shouldShowCountDown(startDate: Long): Boolean {
        return !eventAlreadyStarted(startDate)
    }

    private fun shouldLiveScore(postsList: List<Posts>?, scorerList: List<Scores>?): Boolean {
        // Live score shows only if no post is a prediction card and at least one score row names
        // both teams.
        return !hasPredictionPost(postsList) && hasScores(scorerList)
    }

    private fun shouldStreamingLiveScore(
        autoScore: Boolean?,
        officialEventId: String?,
        eventId: String?
    ): Boolean {
        // Streaming needs autoScore true and at least one of the two ids non-empty, e.g. autoScore
        // true with only eventId set still streams.
        return if (autoScore == true) {
            !(officialEventId.isNullOrEmpty() && eventId.isNullOrEmpty())
        } else {
            false
        }
    }

    private fun hasPredictionPost(postsList: List<Posts>?): Boolean {
        // True as soon as any post normalizes to PREDICTION_CARD.
        return postsList?.firstOrNull {
            PostsType.normalize(it) == PostsType.PREDICTION_CARD
        } != null
    }

    private fun eventAlreadyStarted(startDate: Long): Boolean {
        // Strictly greater, so a start date equal to now still counts as not started.
        return System.currentTimeMillis() > startDate
    }

    private fun loadVotes(
        eventId: String?,
        officialEventId: String?,
        postsList: List<Posts>?,
        scorerList: List<Scores>?
    ): Observable<Votes> {
        // Amounts to asking for a prediction post or a score row with both teams; otherwise an
        // empty Votes is emitted so the zip in loadReactionsAndVotes still produces its pair.
        return if (shouldLiveScore(postsList, scorerList) || hasPredictionPost(postsList)) {
            RealTimeData.instance().voteRepository.loadVotes(
                eventId,
                officialEventId,
                Analytics.userId()
            )
        } else {
            Observable.just(Votes())
        }
    }

    private fun startLiveScore(
        eventId: String?,
        officialEventId: String?,
        autoScore: Boolean?,
        postsList: List<Posts>?, scorerList: List<Scores>?
    ) {
        // Three outcomes: stream scores, show the static scorer list, or clear the section.
        if (shouldLiveScore(postsList, scorerList)) {
            // Because startStreamingLiveScore disposes its earlier subscription, each posts
            // emission reopens the live score stream.
            if (shouldStreamingLiveScore(autoScore, officialEventId, eventId)) {
                startStreamingLiveScore(eventId, officialEventId)
            } else {
                liveBlogAdapterLiveScore.submitList(scorerList)
            }
        } else {
            liveBlogAdapterLiveScore.submitList(emptyList())
        }
    }

    private fun findPostsByOrder(postsList: List<Posts>?): Posts? {
        var posts: Posts? = null
        // Reads the order from cached rather than a parameter, so it follows the order toggle in
        // onItemClick.
        val orderBy = cached?.eventInfo?.pbpSort
        // For NEWEST the first eligible post is taken, otherwise the last; pinned and summary
        // posts are skipped in both.
        if (OrderBy.normalize(orderBy) == OrderBy.NEWEST) {
            posts = postsList?.firstOrNull {
                BasicCardState.normalize(it.priority) != BasicCardState.PINNED && BasicCardState.normalize(
                    it.priority
                ) != BasicCardState.SUMMARY
            }
        } else {
            posts = postsList?.lastOrNull {
                BasicCardState.normalize(it.priority) != BasicCardState.PINNED && BasicCardState.normalize(
                    it.priority
                ) != BasicCardState.SUMMARY
            }
        }
        return posts
    }

    private fun hasScores(scorerList: List<Scores>?): Boolean {
        // Only score rows with both teams set count; a null list or one with only incomplete rows
        // gives false.
        return !scorerList?.filter { it.teamA != null && it.teamB != null }.isNullOrEmpty()
    }

    private fun startStreamingPosts(
        eventId: String?,
        officialEventId: String?,
        orderBy: String?,
        statusBar: Boolean?,
        autoScore: Boolean?,
        totalPerPage: Long,
        scorerList: List<Scores>?
    ) {
        // Disposed first so only one posts stream runs; this is called on load, load-more and
        // order toggles.
        listenerRegistrationPlayByPlay?.dispose()
        listenerRegistrationPlayByPlay = RealTimeData.instance().playByPlay.realtime(
            eventId,
            OrderBy.normalize(orderBy),
            totalPerPage = totalPerPage
        )
            .flatMap(
                Function<List<Posts>, Flowable<List<Reactions>>> {
                    // For every post list, reactions are fetched, buffered into a Flowable and
                    // paired with that list; flatMap, unlike switchMap, lets a lookup begun for an
                    // older list still deliver.
                    RealTimeData.instance().reactionsRepository
                        .findAll(eventId, Analytics.userId()).toFlowable(BackpressureStrategy.BUFFER)
                },
                BiFunction<List<Posts>, List<Reactions>, Pair<List<Posts>, List<Reactions>>> { postsList, reactionsList ->
                    Pair(postsList, reactionsList)
                })
            .subscribe({
                // The first emission replaces the progress view with the list.
                goneViews(
                    this,
                    findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress),
                    findViewById<AppCompatButton>(R.id.live_button_retry)
                )
                findViewById<RecyclerView>(R.id.live_blog_recycler_view).visible()

                val (postsList, reactionsList) = it
                // The filtered list feeds the status bar and posts; startLiveScore below gets the
                // unfiltered one, so hasPredictionPost also sees posts dropped here.
                val postsListFiltered = removerPostsInvalid(postsList)
                // Live Blog
                startLiveScore(eventId, officialEventId, autoScore, postsList, scorerList)
                fillStatusBar(statusBar, postsListFiltered)
                // Cards
                updateVoteBasicCard(postsListFiltered, reactionsList)
                updateVotePollCard(postsListFiltered, reactionsList)
                // Flags and poll indexes were set on the post objects above, before submitList
                // hands them to the adapter.
                liveBlogPostsAdapter.submitList(postsListFiltered)
            }, {
                // After an error RxJava ends this subscription, so no further posts arrive until
                // the stream is started again.
                loadingState.postValue(LiveBlogViewData(state = LiveBlogState.ERROR_STREAMING_POSTS, it = it))
            })
    }

    private fun startStreamingLiveScore(eventId: String?, officialEventId: String?) {
        // Disposed first so at most one live score stream runs.
        listenerRegistrationLiveScore?.dispose()
        listenerRegistrationLiveScore =
            RealTimeData.instance().liveScoreRepository
                .realtime(eventId, officialEventId)
                .subscribe({
                    // Each update replaces the whole live score list.
                    liveBlogAdapterLiveScore.submitList(it)
                }, {
                    loadingState.postValue(LiveBlogViewData(state = LiveBlogState.ERROR_STREAMING_LIVE_SCORE, it = it))
                })
    }

    companion object {
        /**
         * Thrown by isInitialized when start runs before configure.
         */
        private const val EXCEPTION_MESSAGE =
            "LiveBlog not configured! Call LiveBlog.configure() in Application's onCreate() method."
        private const val INSTANCE_STATE_KEY = "instanceState"
        private const val INSTANCE_STATE_TOTAL_PER_PAGE = "instanceStateIcon"
        private const val INSTANCE_STATE_PUBLISHER_SLUG = "instanceStatePublisherSlug"
        private const val INSTANCE_STATE_EVENT_SLUG = "instanceStateEventSlug"
        private const val INSTANCE_STATE_LIVE = "instanceStateLive"
        /**
         * Countdown tick interval in milliseconds.
         */
        private const val COUNT_DOWN_INTERVAL = 1_000L

        /**
         * Set by configure; isInitialized checks it at the start of every start call.
         */
        internal lateinit var application: Application
        
        fun configure(application: Application) {
            LiveBlog.application = application
            // Also configures RealTimeData, whose instance() every repository call here goes
            // through.
            RealTimeData.configure(application)
        }

        private fun isInitialized() {
            if (!::application.isInitialized) {
                throw IllegalAccessException(EXCEPTION_MESSAGE)
            }
        }
    }
}
