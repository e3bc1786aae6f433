/*
 * Groups one chat sync reply; every field has a default, so an empty one means VoiceMode.ALWAYS,
 * fishConfigured false, and no token figures, job, draft or messages.
 */
package app.valbefen.music.data

data class ChatSyncResponse(
    val voiceMode: VoiceMode = VoiceMode.ALWAYS,
    val fishConfigured: Boolean = false,
    val tokensBalance: Double? = null,
    val trackCostTokens: Double? = null,
    val activeJob: GenerationJob? = null,
    val draftBrief: TrackBrief? = null,
    val messages: List<ChatMessage> = emptyList(),
)
