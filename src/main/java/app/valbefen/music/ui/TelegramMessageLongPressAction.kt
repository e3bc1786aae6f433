/*
 * Combines a haptic pulse with choosing one message for the context menu, packaged as a
 * no-argument callback that a row invokes on long press.
 */
package app.valbefen.music.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.valbefen.music.data.ChatMessage

/**
 * Long-press → fires haptic and opens the message context menu.
 */
internal class TelegramMessageLongPressAction(
    private val haptic: HapticFeedback,
    private val msg: ChatMessage,
    private val contextMenuMsg: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Writing this message into the shared state selects it; a later long press on another
        // message replaces it.
        contextMenuMsg.value = msg
    }
}
