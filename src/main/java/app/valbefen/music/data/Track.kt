/*
 * Holds one track's metadata, ownership, like and publish state, plus a derived minutes:seconds
 * duration label.
 */
package app.valbefen.music.data

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val ownerId: String = "",
    val isOwner: Boolean = false,
    val prompt: String = "",
    val lyrics: String = "",
    val instrumental: Boolean = false,
    val genre: String = "",
    val artworkUrl: String?,
    val streamUrl: String,
    val durationSec: Int,
    val likesCount: Int = 0,
    val isLiked: Boolean = false,
    val isPublished: Boolean = false,
    val createdAt: Long = 0L,
    val publishedAt: Long = 0L
) {
    /**
     * Empty for zero or negative durations; otherwise whole minutes and zero-padded seconds, so
     * 125 gives 2:05.
     */
    val formattedDuration: String
        get() {
            if (durationSec <= 0) return ""
            val minutes = durationSec / 60
            val remainingSeconds = durationSec % 60
            return String.format("%d:%02d", minutes, remainingSeconds)
        }
}
