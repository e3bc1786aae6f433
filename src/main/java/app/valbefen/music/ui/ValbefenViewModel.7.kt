/*
 * Keeps one MutableStateFlow of ValbefenUiState, seeded from persisted FavoritesStore values, and
 * every action rewrites it through update with copy. Chat refresh and feed search call
 * MusicRepository in viewModelScope coroutines and catch failures, so loading flags are always
 * cleared. All searches share one searchJob, so a newer query or submit cancels the pending one. A
 * voice mode change updates state first and then sends the change without waiting.
 */
package app.valbefen.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.ChatMessage
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.data.VoiceMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    private val store = FavoritesStore(application)
    private val repository = MusicRepository(application)
    /**
     * Each persisted value is read from the store once here; later changes reach the UI only
     * through this flow.
     */
    private val _uiState = MutableStateFlow(
        ValbefenUiState(
            isSupportTabUnlocked = store.isTipJarUnlocked,
            favoriteTrackIds = store.favoriteTrackIds,
            likedTrackIds = store.likedTrackIds,
            dislikedTrackIds = store.dislikedTrackIds,
            favoriteArtists = store.favoriteArtists,
            listenCounts = store.listenCounts,
            sleepTimerMinutes = store.savedSleepTimerMinutes,
            lastPlayState = store.lastPlayState,
            recentPlaysByArtist = store.recentPlaysByArtist(),
        ),
    )
    private var searchJob: Job? = null

    private fun refreshChatOnly() {
        viewModelScope.launch {
            // Only show the loading indicator when there is nothing to display yet
            _uiState.update { it.copy(isChatLoading = it.chatMessages.isEmpty()) }
            // runCatching turns any thrown failure into null, so the else branch only clears the
            // loading flag and keeps the old messages.
            val response = runCatching { repository.fetchChat() }.getOrNull()
            if (response != null) {
                response.tokensBalance?.let(store::saveTokensBalance)
                // Only a job with status "generating" counts; if the response has none, a
                // previously held job is kept while it is still generating.
                val chatJob = response.activeJob?.takeIf { job -> job.status == "generating" }
                _uiState.update { state ->
                    state.copy(
                        tokensBalance = response.tokensBalance ?: state.tokensBalance,
                        trackCostTokens = response.trackCostTokens ?: state.trackCostTokens,
                        activeJob = chatJob ?: state.activeJob?.takeIf { job -> job.status == "generating" },
                        chatMessages = response.messages,
                        isChatLoading = false,
                        chatVoiceMode = response.voiceMode,
                        fishConfigured = response.fishConfigured,
                        chatActivity = when {
                            // A generating job wins; otherwise ONLINE is shown unless a send is in
                            // flight, which keeps the current activity.
                            chatJob != null -> ChatProducerActivity.GENERATING_TRACK
                            !state.isChatSending -> ChatProducerActivity.ONLINE
                            else -> state.chatActivity
                        },
                    )
                }
                // Polling starts only after the state already holds the job.
                chatJob?.let { startPollingJob(it.id) }
            } else {
                _uiState.update { it.copy(isChatLoading = false) }
            }
        }
    }

    fun onQueryChanged(newQuery: String) {
        _uiState.update { it.copy(query = newQuery, searchError = null) }
        // Cancelling restarts the 250 ms wait: three keystrokes 100 ms apart cause one fetch, 250
        // ms after the last.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Debounce typing before hitting the feed
            delay(250)
            fetchFilteredFeed(newQuery)
        }
    }

    fun submitSearch() {
        // Skips the debounce and uses the query already stored in state.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            fetchFilteredFeed(_uiState.value.query)
        }
    }

    private suspend fun fetchFilteredFeed(query: String) {
        // The query is trimmed first; on failure the exception message, or a fallback text,
        // becomes searchError.
        runCatching { repository.fetchFeedTracks(query = query.trim()) }
            .onSuccess { tracks -> _uiState.update { it.copy(tracks = tracks, isSearching = false, searchError = null) } }
            .onFailure { e -> _uiState.update { it.copy(isSearching = false, searchError = e.message ?: "Ошибка поиска") } }
    }

    fun onChatInputChanged(value: String) {
        // Input is capped at 3000 characters, and each edit clears any earlier chat error.
        _uiState.update { it.copy(chatInput = value.take(3000), chatError = null) }
    }

    fun setChatReplyTo(message: ChatMessage?) {
        _uiState.update { it.copy(chatReplyTo = message) }
    }

    fun cycleChatVoiceMode() {
        // The mode is computed once, so the state, the notice and the request all use the same
        // value.
        val mode = _uiState.value.chatVoiceMode.next()
        _uiState.update { it.copy(chatVoiceMode = mode) }
        showPlaybackNotice(
            when (mode) {
                VoiceMode.TEXT -> "Продюсер будет отвечать текстом"
                VoiceMode.ALWAYS -> "Продюсер будет отвечать голосом"
            },
        )
        viewModelScope.launch {
            // A failed server update is ignored; the local mode stays changed.
            runCatching { repository.updateChatVoiceMode(mode) }
        }
    }

    private fun isTrackGeneratingNow(): Boolean {
        val state = _uiState.value
        // A brief awaiting confirmation also counts as generating.
        return state.activeJob?.status == "generating" || state.isConfirmingBriefId != null
    }
}
