/*
 * Keeps the music screen's UI state and drives background polling of a track-generation job. The
 * state flow is seeded once from the persistent favorites store, and later updates go through copy
 * inside update. The poll loop asks the repository for the job's status, saves any reported token
 * balance to the store, and folds the result into the state. On a final status it also pulls the
 * chat, shows a notice and stops.
 */
package app.valbefen.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    private val store = FavoritesStore(application)
    private val repository = MusicRepository()

    /**
     * Favorites, API key draft, active job id and token balance are read from the store once, when
     * the view model is built; other fields start at their defaults.
     */
    private val _uiState = MutableStateFlow(
        ValbefenUiState(
            favoriteTrackIds = store.getFavoriteIds(),
            apiKeyDraft = store.getApiKey(),
            activeJobId = store.getActiveJobId(),
            tokensBalance = store.getTokensBalance(),
        ),
    )
    /**
     * Holds at most one running poll loop, so a new poll can replace the old one.
     */
    private var pollJob: Job? = null

    // Polls the generation job every two seconds until it completes or fails,
    // then refreshes the chat and updates the UI state.
    private fun startPollingJob(jobId: String) {
        // Cancelling first keeps two loops from writing the same state at once for different jobs.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before the request, so the first status check happens two seconds
                // after polling starts.
                delay(2000L)
                // A failed or null fetch skips this round and tries again after the next delay.
                val result = runCatching { repository.fetchJobStatus(jobId) }.getOrNull() ?: continue
                val job = result.job
                // The balance is saved before the status branch, so it is stored even for a status
                // that none of the branches handle.
                result.tokensBalance?.let { store.saveTokensBalance(it) }
                when (job.status) {
                    "completed" -> {
                        val completedTrack = job.track
                        val chatSync = runCatching { repository.fetchChat() }.getOrNull()
                        // The finished track moves to the front of myTracks with any older copy of
                        // it removed, so [B, A] with A completed becomes [A, B]. The balance comes
                        // from the chat sync first, then the job result, then the current value.
                        _uiState.update { state ->
                            state.copy(
                                generatingJob = null,
                                generationProgress = 0,
                                tokensBalance = chatSync?.tokensBalance ?: result.tokensBalance ?: state.tokensBalance,
                                myTracks = completedTrack?.let { completed ->
                                    listOf(completed) + state.myTracks.filter { it.id != completed.id }
                                } ?: state.myTracks,
                                chatMessages = chatSync?.messages ?: state.chatMessages,
                                chatActivity = if (state.isChatSending) state.chatActivity else ChatProducerActivity.ONLINE,
                            )
                        }
                        if (completedTrack != null) {
                            showPlaybackNotice("Трек «${completedTrack.title}» готов — слушайте в чате или «Моих треках»")
                        }
                        // Leaving the loop ends this coroutine, but pollJob still holds its
                        // finished Job.
                        break
                    }
                    "failed" -> {
                        val errorMessage = job.error ?: "Не удалось создать трек"
                        // A failed chat fetch leaves the current messages in place rather than
                        // clearing them.
                        val chatSync = runCatching { repository.fetchChat() }.getOrNull()
                        _uiState.update { state ->
                            state.copy(
                                generatingJob = null,
                                generationProgress = 0,
                                chatMessages = chatSync?.messages ?: state.chatMessages,
                                chatActivity = if (state.isChatSending) state.chatActivity else ChatProducerActivity.ONLINE,
                                tokensBalance = chatSync?.tokensBalance ?: result.tokensBalance ?: state.tokensBalance,
                            )
                        }
                        showPlaybackNotice(errorMessage)
                        break
                    }
                    "generating" -> _uiState.update {
                        it.copy(
                            generatingJob = job,
                            tokensBalance = result.tokensBalance ?: it.tokensBalance,
                            chatMessages = it.chatMessages.map { message ->
                                if (message.jobId == job.id) {
                                    // Only chat messages whose jobId matches this job get the new
                                    // stage and status.
                                    message.copy(progressStage = job.stage, progressStatus = job.status)
                                } else {
                                    message
                                }
                            },
                            chatActivity = ChatProducerActivity.GENERATING_TRACK,
                        )
                    }
                }
            }
        }
    }

}
