/*
 * Holds the music screen's state in one StateFlow and rebuilds it from four concurrent loads:
 * feed, own tracks, liked tracks and chat. loadAllData sets the loading flags, awaits all four
 * loads, caches liked tracks and the token balance in the store, then merges the results into
 * state. A load that returns null keeps the previous value. A generating job found in the results
 * has its id passed to startPollingJob.
 */
package app.valbefen.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.FavoritesStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    private val store = FavoritesStore(application)
    private val _uiState = MutableStateFlow(ValbefenUiState())

    private var loadAllJob: Job? = null

    fun loadAllData(showFullLoader: Boolean) {
        // Cancelling the earlier load means overlapping refreshes cannot write state out of order,
        // so the newest call wins.
        loadAllJob?.cancel()
        loadAllJob = viewModelScope.launch {
            // The full loader shows only for sections that are still empty. For example, with feed
            // loaded and chat empty, showFullLoader true gives isLoading false and isChatLoading
            // true. A refresh (false) sets only isRefreshing.
            _uiState.update {
                it.copy(
                    isLoading = showFullLoader && it.feedTracks.isEmpty(),
                    isRefreshing = !showFullLoader,
                    isMyLoading = showFullLoader && it.myTracks.isEmpty(),
                    isChatLoading = showFullLoader && it.chatMessages.isEmpty(),
                    errorMessage = null
                )
            }
            val query = _uiState.value.query.trim()
            try {
                val feedDeferred = async { loadFeed(query) }
                val mineDeferred = async { loadMine() }
                val likedDeferred = async { loadLiked() }
                val chatDeferred = async { loadChat() }
                // Only the feed is fatal, because getOrThrow sends its error to the catch below.
                // The other three loads may be null and then fall back to the existing state.
                val feedTracks = feedDeferred.await().getOrThrow()
                val mine = mineDeferred.await()
                val liked = likedDeferred.await()
                val chat = chatDeferred.await()

                liked?.let { store.saveLikedCache(it) }
                // The chat balance takes priority over the balance from own tracks.
                val balance = chat?.tokensBalance ?: mine?.tokensBalance
                balance?.let { store.saveTokensBalance(it) }

                // The chat's job counts only while it is generating. Otherwise the first
                // generating job from own tracks is used.
                val activeJob = chat?.activeJob?.takeIf { it.status == "generating" }
                    ?: mine?.activeJobs?.firstOrNull { it.status == "generating" }

                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isMyLoading = false,
                        isChatLoading = false,
                        feedTracks = feedTracks,
                        myTracks = mine?.tracks ?: state.myTracks,
                        likedTracks = liked ?: state.likedTracks,
                        chatMessages = chat?.messages ?: state.chatMessages,
                        chatVoiceMode = chat?.voiceMode ?: state.chatVoiceMode,
                        isFishConfigured = chat?.fishConfigured ?: state.isFishConfigured,
                        tokensBalance = balance ?: state.tokensBalance,
                        trackCostTokens = chat?.trackCostTokens ?: mine?.trackCostTokens ?: state.trackCostTokens,
                        // Keep the previous job only while it is still generating
                        activeJob = activeJob ?: state.activeJob?.takeIf { it.status == "generating" },
                        chatActivity = when {
                            // An active job shows as generating. If no message is being sent, the
                            // status is online. Otherwise the current activity is left unchanged.
                            activeJob != null -> ChatProducerActivity.GENERATING_TRACK
                            !state.isChatSending -> ChatProducerActivity.ONLINE
                            else -> state.chatActivity
                        },
                        errorMessage = null
                    )
                }
                // Polling starts only after the merged state has been published.
                activeJob?.let { startPollingJob(it.id) }
            } catch (cause: Throwable) {
                // On failure the loading flags are cleared but the lists already shown are kept. A
                // fixed text is used when the cause has no message.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isMyLoading = false,
                        isChatLoading = false,
                        errorMessage = cause.message ?: "Не удалось загрузить треки"
                    )
                }
            }
        }
    }

    fun refreshAll() {
        checkForAppUpdate()
        loadAllData(showFullLoader = false)
    }

    fun setDarkTheme(isDark: Boolean) {
        // The theme is persisted first so it survives a restart, then mirrored in state.
        store.setDarkTheme(isDark)
        _uiState.update { it.copy(isDarkTheme = isDark) }
    }

    fun selectTab(tab: HomeTab) {
        _uiState.update { it.copy(selectedTab = tab) }
        // The chat is fetched on opening the create tab only when it is empty and not already
        // loading.
        if (tab == HomeTab.CREATE && _uiState.value.chatMessages.isEmpty() && !_uiState.value.isChatLoading) {
            refreshChatOnly()
        }
    }

}
