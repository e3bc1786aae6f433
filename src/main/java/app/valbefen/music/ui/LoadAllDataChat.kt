/*
 * Fetches chat through the model's repository, returning null when the call throws.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.ChatSyncResponse

suspend fun loadAllDataChat(model: ValbefenViewModel): ChatSyncResponse? {
    return runCatching { model.repository.fetchChat() }.getOrNull()
}
