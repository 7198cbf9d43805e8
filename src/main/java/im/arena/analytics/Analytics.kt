package im.arena.analytics

import android.app.Application
import im.arena.realtimedata.Http
import im.arena.realtimedata.RealTimeData
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.UUID

/**
 * Sends tracked events, with the write key and the anonymous user id, to the live-blog server's
 * analytics endpoint. Before configure, instance() gives an Analytics that sends nothing.
 */
class Analytics private constructor(private val writeKey: String?, private val http: Http?) {

    fun track(event: String, properties: Map<String, String>) {
        val http = http ?: return
        val body = mapOf("writeKey" to writeKey, "userId" to userId, "event" to event, "properties" to properties)
        Completable.fromAction { http.post<Any>("analytics", body) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, {})
    }

    companion object {
        private val userId = UUID.randomUUID().toString()
        private var instance = Analytics(null, null)

        fun configure(application: Application, writeKey: String) {
            instance = Analytics(writeKey, RealTimeData.http(application))
        }

        fun instance() = instance

        /** An anonymous id, the same for the whole process. */
        fun userId() = userId
    }
}
