/*
 * Describes one chat message as an immutable value where only id, role and kind must be given.
 */
package app.valbefen.music.data

/**
 * Unset fields default to empty text, time 0, status "sent", no reply, voice, brief, job or track,
 * and trackDeleted false.
 */
data class ChatMessage(
    val id: String,
    val role: String,
    val kind: String,
    val text: String = "",
    val createdAt: Long = 0,
    val status: String = "sent",
    val replyTo: ChatReplyPreview? = null,
    val voice: ChatVoiceAttachment? = null,
    val brief: TrackBrief? = null,
    val jobId: String? = null,
    val jobStage: String? = null,
    val jobStatus: String? = null,
    val jobError: String? = null,
    val track: Track? = null,
    val trackDeleted: Boolean = false,
)
