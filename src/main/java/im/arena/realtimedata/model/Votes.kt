package im.arena.realtimedata.model

/** The votes of an event; userVote is the current user's PlayerVote.status, or null. */
data class Votes(var userVote: String? = null, val stats: Stats? = Stats())

data class Stats(var total: Int = 0, var player1: PlayerStats? = PlayerStats(), var player2: PlayerStats? = PlayerStats())

data class PlayerStats(var count: Int = 0, var percentage: Float = 0f)
