/*
 * Reports a track's like state and count after a toggle, optionally with the track.
 */
package app.valbefen.music.data

data class LikeToggleResult(
    val id: String,
    val isLiked: Boolean,
    val likesCount: Int,
    val track: Track?
)
