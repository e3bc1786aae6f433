/*
 * Binds one message to the voice play/pause callback, so a row gets a no-argument click handler.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.ChatMessage

/**
 * Toggles playback of the given voice message.
 */
internal class TelegramToggleVoicePlaybackAction(
    private val onTogglePlayVoiceMessage: (ChatMessage) -> Unit,
    private val msg: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        onTogglePlayVoiceMessage(msg)
    }
}
