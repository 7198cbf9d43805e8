package im.arena.realtimedata

import im.arena.realtimedata.model.Cached
import im.arena.realtimedata.model.OrderBy
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.Reactions
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Stats
import im.arena.realtimedata.model.Votes
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** Polling period of the realtime streams, in seconds. */
private const val REALTIME_PERIOD = 2L

/**
 * Asks the server at once and then every REALTIME_PERIOD seconds for as long as it is subscribed,
 * emitting each answer on the main looper. A failed request ends the stream with its error.
 */
private fun <T : Any> realtime(request: () -> T): Flowable<T> {
    return Flowable.interval(0, REALTIME_PERIOD, TimeUnit.SECONDS, Schedulers.io())
        .onBackpressureDrop()
        .map { request() }
        .observeOn(Http.mainThread)
}

class CachedRepository internal constructor(private val http: Http) {
    fun load(publisherSlug: String?, eventSlug: String?): Observable<Cached> {
        return http.call { get<Cached>("cached/$publisherSlug/$eventSlug") }
    }
}

class PlayByPlay internal constructor(private val http: Http) {
    fun realtime(eventId: String?, orderBy: OrderBy, totalPerPage: Long): Flowable<List<Posts>> {
        return realtime { http.get<List<Posts>>("events/$eventId/posts", "orderBy" to orderBy.value, "limit" to totalPerPage) }
    }
}

class LiveScoreRepository internal constructor(private val http: Http) {
    fun realtime(eventId: String?, officialEventId: String?): Flowable<List<Scores>> {
        return realtime { http.get<List<Scores>>("events/$eventId/scores", "officialEventId" to officialEventId) }
    }
}

class ReactionsRepository internal constructor(private val http: Http) {
    /** The reactions of userId to the items of the event. */
    fun findAll(eventId: String?, userId: String): Observable<List<Reactions>> {
        return http.call { get<List<Reactions>>("events/$eventId/reactions", "userId" to userId) }
    }

    /** Saves userId's vote for the poll option at index. */
    fun savePoll(index: Int, publisherId: String, itemId: String, eventId: String?, userId: String): Observable<Reactions> {
        return save("poll/$index", publisherId, itemId, eventId, userId)
    }

    fun saveThumbsUp(publisherId: String, itemId: String, postId: String, eventId: String?, userId: String): Observable<Reactions> {
        return save("thumbs_up", publisherId, postId, eventId, userId)
    }

    fun saveThumbsDown(publisherId: String, itemId: String, postId: String, eventId: String?, userId: String): Observable<Reactions> {
        return save("thumbs_down", publisherId, postId, eventId, userId)
    }

    fun saveClap(publisherId: String, itemId: String, eventId: String?, userId: String): Observable<Reactions> {
        return save("clap", publisherId, itemId, eventId, userId)
    }

    private fun save(reaction: String, publisherId: String, itemId: String, eventId: String?, userId: String): Observable<Reactions> {
        val body = mapOf("publisherId" to publisherId, "itemId" to itemId, "userId" to userId, "reaction" to reaction)
        return http.call { post<Reactions>("events/$eventId/reactions", body) }
    }
}

class VoteRepository internal constructor(private val http: Http) {
    fun loadVotes(eventId: String?, officialEventId: String?, userId: String): Observable<Votes> {
        return http.call { get<Votes>("events/$eventId/votes", "officialEventId" to officialEventId, "userId" to userId) }
    }

    /** Saves userId's vote for one side of itemId, a match or a prediction, and gives the new stats. */
    fun sendVote(playerVote: PlayerVote, eventId: String?, officialEventId: String?, itemId: String?, userId: String): Observable<Stats> {
        val body = mapOf("officialEventId" to officialEventId, "itemId" to itemId, "userId" to userId, "vote" to playerVote.status)
        return http.call { post<Stats>("events/$eventId/votes", body) }
    }
}
