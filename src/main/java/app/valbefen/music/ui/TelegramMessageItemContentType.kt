/*
 * Supplies an index-only content-type function that returns null for every index, placing all
 * messages under one shared content type.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.ChatMessage

/**
 * Content-type lambda for the message list; every item uses the default (null) content type.
 */
internal class TelegramMessageItemContentType(
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The list is still indexed, so an out-of-range index throws.
        items[index]
        return null
    }
}
