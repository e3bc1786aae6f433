/*
 * Carries one chat turn's outcome: the success flag, the user message, assistant replies, voice
 * settings, draft brief, active job, and token costs and balance.
 */
package app.valbefen.music.data

/**
 * Fields left unset fall back to defaults, so messages and the cost figures stay null.
 */
data class ChatTurnResponse(
    val ok: Boolean,
    val userMessage: ChatMessage? = null,
    val assistantMessages: List<ChatMessage> = emptyList(),
    val chatCleared: Boolean = false,
    val messages: List<ChatMessage>? = null,
    val voiceMode: VoiceMode = VoiceMode.ALWAYS,
    val fishConfigured: Boolean = false,
    val draftBrief: TrackBrief? = null,
    val activeJob: GenerationJob? = null,
    val turnCostTokens: Double? = null,
    val tokensBalance: Double? = null,
    val trackCostTokens: Double? = null,
    val error: String = "",
)
