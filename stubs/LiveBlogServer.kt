/*
 * Stand-in for the live-blog server, which can't be had here. It serves the endpoints that
 * im.arena.realtimedata and im.arena.analytics call, for the events of stubs/data.json: it orders and
 * pages posts, keeps each reaction and vote in memory and counts them, and prints each analytics
 * event it receives. The tests and the example start it on the port of realtimedata_base_url.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class LiveBlogServer(port: Int, data: File = File("stubs/data.json")) {
    private val gson = Gson()
    private val events = JsonParser.parseString(data.readText()).asJsonObject.getAsJsonArray("events").map { it.asJsonObject }

    /** Each reaction as posted, with its eventId, in the order they came. */
    val reactions: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /** For each event and official event: each user's vote. */
    private val votes = mutableMapOf<String, MutableMap<String, String>>()

    /** Each analytics event as posted. */
    val analytics: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /** Requests answered with 503 while named here as method and last path segment, e.g. "POST votes". */
    val refused: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    @Volatile
    var requests = 0
        private set

    private val server = HttpServer.create(InetSocketAddress(port), 0).apply {
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The event with this slug, as read from the data file; changes to it are served. */
    fun event(slug: String) = events.first { it["slug"].asString == slug }

    @Synchronized
    fun addPost(eventSlug: String, post: JsonObject) = event(eventSlug).getAsJsonArray("posts").add(post)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        requests++
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = if (method == "POST") JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject else JsonObject()
        val isRefused = "$method ${path.last()}" in refused
        val answer = if (isRefused) null else answer(method, path, query, body)
        val bytes = answer?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        val status = if (answer != null) 200 else if (isRefused) 503 else 404
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The answer to a request, or null when nothing is there. */
    private fun answer(method: String, path: List<String>, query: Map<String, String>, body: JsonObject): JsonElement? {
        if (method == "POST" && path == listOf("analytics")) {
            println("analytics: $body")
            analytics += body
            return JsonObject()
        }
        if (method == "GET" && path.size == 3 && path[0] == "cached") {
            val event = events.firstOrNull { it["publisher"].asJsonObject["slug"].asString == path[1] && it["slug"].asString == path[2] }
                ?: return null
            val eventInfo = event["eventInfo"].asJsonObject
            return JsonObject().apply {
                add("eventInfo", eventInfo)
                add("postsList", posts(event, eventInfo["pbpSort"]?.asString, eventInfo["pagination"].asInt))
                add("publisher", event["publisher"])
            }
        }
        if (path.size != 3 || path[0] != "events") {
            return null
        }
        val eventId = path[1]
        val event = events.firstOrNull { it["eventInfo"].asJsonObject["key"].asString == eventId } ?: return null
        val votesKey = "$eventId/${query["officialEventId"] ?: body["officialEventId"]?.asString}"
        return when ("$method ${path[2]}") {
            "GET posts" -> posts(event, query["orderBy"], query["limit"]?.toInt() ?: Int.MAX_VALUE)
            "GET scores" -> event["scores"]
            "GET reactions" -> JsonArray().apply {
                reactions.filter { it["eventId"].asString == eventId && it["userId"].asString == query["userId"] }.forEach(::add)
            }
            "POST reactions" -> {
                body.addProperty("eventId", eventId)
                // A user keeps one thumb and one poll option an item; claps add up.
                val group = group(body)
                if (group != "clap") {
                    reactions.removeAll {
                        it["eventId"] == body["eventId"] && it["itemId"] == body["itemId"] && it["userId"] == body["userId"] && group(it) == group
                    }
                }
                reactions += body
                body
            }
            "GET votes" -> JsonObject().apply {
                addProperty("userVote", votes[votesKey]?.get(query["userId"]))
                add("stats", stats(votesKey))
            }
            "POST votes" -> {
                votes.getOrPut(votesKey) { mutableMapOf() }[body["userId"].asString] = body["vote"].asString
                stats(votesKey)
            }
            else -> null
        }
    }

    private fun group(reaction: JsonObject) = reaction["reaction"].asString.substringBefore('/').substringBefore('_')

    /** One page of the event's posts, which the data file holds oldest first, each with its reaction counts. */
    private fun posts(event: JsonObject, orderBy: String?, limit: Int): JsonArray {
        val eventId = event["eventInfo"].asJsonObject["key"].asString
        val posts = event.getAsJsonArray("posts").map { it.asJsonObject.deepCopy() }
        return JsonArray().apply {
            (if (orderBy.equals("OLDEST", ignoreCase = true)) posts else posts.reversed()).take(limit).forEach { post ->
                post.add("reactions", JsonObject().apply {
                    listOf("thumbs_up", "thumbs_down", "clap").forEach { kind ->
                        addProperty(kind, reactions.count {
                            it["eventId"].asString == eventId && it["itemId"] == post["key"] && it["reaction"].asString == kind
                        })
                    }
                })
                add(post)
            }
        }
    }

    private fun stats(votesKey: String): JsonObject {
        val byUser = votes[votesKey].orEmpty().values
        return JsonObject().apply {
            addProperty("total", byUser.size)
            listOf("player1", "player2").forEach { player ->
                val count = byUser.count { it == player }
                add(player, JsonObject().apply {
                    addProperty("count", count)
                    addProperty("percentage", if (byUser.isEmpty()) 0f else count * 100f / byUser.size)
                })
            }
        }
    }
}
