/*
 * Wraps one ExoPlayer that plays tracks, remote voice URLs and local recordings, reporting to two
 * callbacks. Each play method checks its source, then stops, sets the speed, loads the item,
 * prepares and starts through playWhenReady. Listener events are reported to onStateChanged as
 * (playing, buffering, ended), and failures also send a message. The player cannot be used after
 * release.
 */
package app.valbefen.music.player

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.valbefen.music.data.Track
import java.io.File

class AudioPlayerController(
    context: Context,
    private val onStateChanged: (isPlaying: Boolean, isBuffering: Boolean, ended: Boolean) -> Unit,
    private val onPlaybackMessage: (String?) -> Unit,
) {
    private val appContext = context.applicationContext
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(appContext)
        .build()
        .apply {
            // The true flag lets ExoPlayer manage audio focus for this media usage.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            // Pauses playback when audio becomes noisy, for example when headphones are unplugged.
            setHandleAudioBecomingNoisy(true)
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    notifyState()
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    notifyState()
                }

                // An error is reported as ended and not playing, so listeners treat it like a
                // finished clip.
                override fun onPlayerError(error: PlaybackException) {
                    Log.w(TAG, "ExoPlayer error: ${error.message}", error)
                    onPlaybackMessage("Не удалось воспроизвести аудио")
                    onStateChanged(false, false, true)
                }
            })
        }

    private fun notifyState() {
        onStateChanged(
            exoPlayer.isPlaying,
            exoPlayer.playbackState == Player.STATE_BUFFERING,
            exoPlayer.playbackState == Player.STATE_ENDED,
        )
    }

    fun playTrack(track: Track) {
        // A blank URL reports a message and an ended state, and leaves the current playback
        // untouched.
        if (track.streamUrl.isBlank()) {
            onPlaybackMessage("Аудиофайл трека недоступен")
            onStateChanged(false, false, true)
            return
        }

        // Stops before swapping the item, and speed is reset to 1 so a faster voice speed does not
        // carry over into music.
        exoPlayer.stop()
        exoPlayer.setPlaybackSpeed(1f)
        exoPlayer.setMediaItem(MediaItem.fromUri(track.streamUrl))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    fun playVoiceUrl(url: String, speed: Float = 1f) {
        if (url.isBlank()) {
            onPlaybackMessage("Голосовое сообщение недоступно")
            onStateChanged(false, false, true)
            return
        }
        exoPlayer.stop()
        // Speed is clamped to 0.5–2.5, so 3.0 becomes 2.5 and 0.2 becomes 0.5.
        exoPlayer.setPlaybackSpeed(speed.coerceIn(0.5f, 2.5f))
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    fun playLocalFile(filePath: String, speed: Float = 1f) {
        val file = File(filePath)
        if (!file.exists()) {
            onPlaybackMessage("Запись не найдена")
            onStateChanged(false, false, true)
            return
        }
        exoPlayer.stop()
        exoPlayer.setPlaybackSpeed(speed.coerceIn(0.5f, 2.5f))
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    fun pause() {
        exoPlayer.pause()
    }

    fun resume() {
        // In the ended state play alone does not restart, so it rewinds to 0 first.
        if (exoPlayer.playbackState == Player.STATE_ENDED) {
            exoPlayer.seekTo(0L)
        }
        exoPlayer.play()
    }

    fun setPlaybackSpeed(speed: Float) {
        exoPlayer.setPlaybackSpeed(speed.coerceIn(0.5f, 2.5f))
    }

    fun getCurrentPositionMs(): Long {
        return exoPlayer.currentPosition.coerceAtLeast(0L)
    }

    fun getDurationMs(): Long {
        val duration = exoPlayer.duration
        // Duration is TIME_UNSET until the media is known, and callers get 0 for unknown.
        return if (duration != C.TIME_UNSET && duration > 0L) duration else 0L
    }

    fun seekTo(positionMs: Long) {
        val safe = positionMs.coerceAtLeast(0L)
        val duration = getDurationMs()
        // Clamps only when the duration is known: 90000 with a duration of 60000 seeks to 60000,
        // while an unknown duration passes 90000 through.
        val clamped = if (duration > 0L) safe.coerceIn(0L, duration) else safe
        exoPlayer.seekTo(clamped)
    }

    fun stop() {
        exoPlayer.stop()
        // Clears the item and resets the speed, so the next play starts from a clean state.
        exoPlayer.clearMediaItems()
        exoPlayer.setPlaybackSpeed(1f)
    }

    fun release() {
        stop()
        exoPlayer.release()
    }

    companion object {
        private const val TAG = "ValbefenAudioPlayer"
    }
}
