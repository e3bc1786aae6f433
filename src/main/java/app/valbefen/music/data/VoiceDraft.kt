/*
 * Describes a recorded voice clip by its file path, length in milliseconds and waveformB64 string.
 */
package app.valbefen.music.data

data class VoiceDraft(
    val filePath: String,
    val durationMs: Long,
    val waveformB64: String,
)
