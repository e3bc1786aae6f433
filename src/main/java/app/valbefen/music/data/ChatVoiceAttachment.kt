/*
 * A chat voice clip with its URL, duration in seconds, base64 waveform, transcript and heard flag.
 */
package app.valbefen.music.data

data class ChatVoiceAttachment(
    val url: String,
    val durationSec: Float,
    val waveformB64: String,
    val transcript: String = "",
    val heard: Boolean = true,
)
