/*
 * Adapts an (index, message) key function to the index-only form a lazy list expects, reading each
 * message from items.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.ChatMessage

/**
 * Key lambda for the message list: applies [key] to the index and its item.
 */
internal class TelegramMessageItemKey(
    private val key: (Int, ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
