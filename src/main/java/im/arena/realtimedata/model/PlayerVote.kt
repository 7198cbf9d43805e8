/*
 * The two sides of a vote, each with its status string.
 */
package im.arena.realtimedata.model

enum class PlayerVote(val status: String) {
    PLAYER_A("player1"),
    PLAYER_B("player2")
}
