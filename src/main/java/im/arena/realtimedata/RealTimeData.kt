/*
 * Holds one process-wide client whose repositories all share a single Http built from the base
 * address resource. configure must run before instance(). Calling configure again replaces the
 * instance with a new set of repositories.
 */
package im.arena.realtimedata

import android.app.Application

/**
 * The client of the live-blog server, whose address is the string resource realtimedata_base_url.
 */
class RealTimeData private constructor(http: Http) {
    val cachedRepository = CachedRepository(http)
    val playByPlay = PlayByPlay(http)
    val liveScoreRepository = LiveScoreRepository(http)
    val reactionsRepository = ReactionsRepository(http)
    val voteRepository = VoteRepository(http)

    companion object {
        private var instance: RealTimeData? = null

        fun configure(application: Application) {
            instance = RealTimeData(http(application))
        }

        // Throws until configure has run.
        fun instance(): RealTimeData {
            return instance ?: throw IllegalStateException("RealTimeData not configured! Call RealTimeData.configure() first.")
        }

        internal fun http(application: Application) = Http(application.getString(R.string.realtimedata_base_url))
    }
}
