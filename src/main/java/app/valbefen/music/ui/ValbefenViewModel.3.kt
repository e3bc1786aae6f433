/*
 * Keeps the app's screen state in one StateFlow and drives the startup session check, in-app
 * update download, timed playback notices and auth email input. On creation it loads all data with
 * the full loader, then asks the repository for the current user. A definite unauthenticated
 * answer leads to local sign-out, while a network error keeps the saved session. Update download
 * and notice timers each live in one replaceable job, so starting a new one cancels the old.
 */
package app.valbefen.music.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.update.AppUpdater
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext: Context = application.applicationContext
    private val _uiState = MutableStateFlow(ValbefenUiState())
    private val store = FavoritesStore(application)
    private val repository = MusicRepository(application.applicationContext)
    /**
     * Only the latest notice's timer may clear the notice; see showPlaybackNotice.
     */
    private var noticeJob: Job? = null
    private var updateDownloadJob: Job? = null

    init {
        verifySavedSessionAndLoad()
    }

    fun downloadUpdateApk(onReady: (File) -> Unit) {
        // Does nothing unless an update is required and no download is already running.
        val update = _uiState.value.requiredUpdate ?: return
        if (_uiState.value.isDownloadingUpdate) return
        // Reuse a previously downloaded APK if it is present and not truncated.
        _uiState.value.downloadedUpdateFilePath?.takeIf { it.isNotBlank() }?.let { path ->
            val file = File(path)
            if (file.exists() && file.length() > 100_000L) {
                onReady(file)
                return
            }
        }
        // Replaces any earlier download job so two downloads never write progress at once.
        updateDownloadJob?.cancel()
        updateDownloadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isDownloadingUpdate = true,
                    updateDownloadBytes = 0L,
                    updateDownloadTotalBytes = update.sizeBytes,
                    updateDownloadProgress = 0f,
                    updateDownloadError = null,
                )
            }
            // Any failure from downloadApk or onReady lands in onFailure, which ends the loading
            // flag and stores a message.
            runCatching {
                val file = AppUpdater.downloadApk(
                    appContext,
                    update.downloadUrl,
                    update.sha256,
                ) { bytesRead, totalBytes ->
                    val total = if (totalBytes > 0L) totalBytes else update.sizeBytes
                    // For example 2_500_000 of 10_000_000 bytes gives 0.25. If both totals are
                    // unknown the bar stays at 0.
                    val progress = if (total > 0L) {
                        (bytesRead.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    _uiState.update {
                        it.copy(
                            updateDownloadBytes = bytesRead,
                            updateDownloadTotalBytes = total,
                            updateDownloadProgress = progress,
                        )
                    }
                }
                // The path is saved before onReady, so a repeat call can reuse the file instead of
                // downloading again.
                _uiState.update {
                    it.copy(
                        isDownloadingUpdate = false,
                        updateDownloadProgress = 1f,
                        downloadedUpdateFilePath = file.absolutePath,
                        updateDownloadError = null,
                    )
                }
                onReady(file)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isDownloadingUpdate = false,
                        updateDownloadError = error.message ?: "Ошибка загрузки обновления",
                    )
                }
            }
        }
    }

    private fun verifySavedSessionAndLoad() {
        viewModelScope.launch {
            loadAllData(showFullLoader = true)
            val me = repository.fetchMe()
            // Signs out only when the server answered and said no. A network error keeps the
            // cached session usable offline.
            if (!me.authenticated && !me.networkError) {
                handleLocalSignOut()
                return@launch
            }

            if (me.authenticated) {
                // Blank server values never overwrite stored ones. The state copy below uses
                // ifBlank and null fallbacks the same way.
                if (me.displayName.isNotBlank()) {
                    store.updateDisplayName(me.displayName)
                }
                me.tokensBalance?.let { store.saveTokensBalance(it) }
                _uiState.update { state ->
                    state.copy(
                        userEmail = me.email.ifBlank { state.userEmail.orEmpty() },
                        userDisplayName = me.displayName.ifBlank { state.userDisplayName },
                        tokensBalance = me.tokensBalance ?: state.tokensBalance,
                        trackCostTokens = me.trackCostTokens ?: state.trackCostTokens,
                    )
                }
            }
        }
    }

    fun showPlaybackNotice(message: String) {
        // Cancelling first stops an older timer from clearing this newer message early.
        noticeJob?.cancel()
        _uiState.update { it.copy(playbackNotice = message) }
        noticeJob = viewModelScope.launch {
            // The notice stays visible for 3.4 seconds.
            delay(3_400)
            _uiState.update { it.copy(playbackNotice = null) }
        }
    }

    fun onAuthEmailChanged(value: String) {
        _uiState.update {
            it.copy(
                auth = it.auth.copy(
                    email = value.lowercase(Locale.ROOT),
                    resendSecondsLeft = 0,
                    errorMessage = null,
                    infoMessage = null,
                )
            )
        }
    }

}
