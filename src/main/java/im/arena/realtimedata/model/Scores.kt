/*
 * A match, keyed by matchId, and its two teams with their scores.
 */
package im.arena.realtimedata.model

data class Scores(val matchId: String? = null, val teamA: Team? = null, val teamB: Team? = null)

data class Team(val id: String? = null, val name: String? = null, val score: Int = 0)
