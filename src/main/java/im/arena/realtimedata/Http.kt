/*
 * Exchanges JSON with a server at one base address and turns the answers into typed objects with
 * Gson. get and post capture the answer type through a reified TypeToken and pass it to request,
 * which does the blocking exchange. call runs such exchanges on the io scheduler and delivers
 * their results on the main looper. A status outside 2xx becomes an IOException.
 */
package im.arena.realtimedata

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * JSON over HTTP with the live-blog server at baseUrl. Calls block: run them on Schedulers.io().
 */
internal class Http(private val baseUrl: String) {
    private val gson = Gson()

    inline fun <reified T> get(path: String, vararg query: Pair<String, Any?>): T {
        // Each value is URL-encoded as UTF-8, and a null value becomes empty, so ("limit", 12) and
        // ("officialEventId", null) give limit=12&officialEventId=.
        val parameters = query.joinToString("&") { (name, value) ->
            name + "=" + URLEncoder.encode(value?.toString() ?: "", "UTF-8")
        }
        return request("GET", "$path?$parameters", null, object : TypeToken<T>() {}.type)
    }

    inline fun <reified T> post(path: String, body: Any): T {
        return request("POST", path, body, object : TypeToken<T>() {}.type)
    }

    fun <T> request(method: String, path: String, body: Any?, type: Type): T {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // doOutput is set before the output stream is opened, and only when there is a body to
            // send.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            // The status is checked before the body is read, so error answers never reach Gson.
            if (connection.responseCode !in 200..299) {
                throw IOException("$method $path: HTTP ${connection.responseCode}")
            }
            return connection.inputStream.reader().use { gson.fromJson(it, type) }
        } finally {
            // The connection is released on every path, including when an error is thrown.
            connection.disconnect()
        }
    }

    /**
     * One call on Schedulers.io(), its result delivered on the main looper.
     */
    fun <T : Any> call(block: Http.() -> T): Observable<T> {
        return Observable.fromCallable { block() }.subscribeOn(Schedulers.io()).observeOn(mainThread)
    }

    companion object {
        /**
         * Each task is posted to a Handler on the main looper, so results can touch views.
         */
        val mainThread: Scheduler = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }
    }
}
