/*
 * Holds the required id, role, kind and text of a message, the shape ChatMessage.replyTo carries.
 */
package app.valbefen.music.data

data class ChatReplyPreview(
    val id: String,
    val role: String,
    val kind: String,
    val text: String,
)
