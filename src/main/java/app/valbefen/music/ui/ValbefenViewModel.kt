/*
 * Builds a short reply preview from a chat message, labelling the track, brief and voice kinds and
 * capping the text length.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.ChatMessage
import app.valbefen.music.data.ChatReplyPreview

private const val MAX_CHAT_MESSAGES = 20

private fun ChatMessage.toReplyPreview(): ChatReplyPreview {
    // Voice messages show the trimmed transcript, or a fixed label when it is missing or blank.
    val preview = when (kind) {
        "track" -> "Трек: ${track?.title ?: "Аудио"}"
        "brief" -> "Бриф: ${brief?.title ?: "Трек"}"
        "voice" -> voice?.transcript?.trim()?.takeIf { it.isNotEmpty() }?.let { transcript ->
            "Голосовое: $transcript"
        } ?: "Голосовое сообщение"
        else -> text.trim()
    }
    // Cuts the preview to at most 140 characters, and shorter text stays whole.
    val cap = preview.take(140)
    return ChatReplyPreview(id = id, role = role, kind = kind, preview = cap)
}
