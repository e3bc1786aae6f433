/*
 * Holds the screen state in one flow and applies publish, delete and like changes to it. Each
 * change calls the repository and then patches every list that can hold the same track: own
 * tracks, feed, liked tracks and chat messages. Publish and delete share a busy-id set in the
 * state, which is cleared on both success and failure. Likes use a separate in-memory set and
 * update the UI before the request returns.
 */
package app.valbefen.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.data.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    private val store = FavoritesStore(application)
    private val repository = MusicRepository(application)
    /**
     * Ids with a like request running. toggleLike adds an id before launching and removes it in
     * finally, so a repeated toggle for the same id is dropped until the request ends.
     */
    private val likeMutationsInFlight = mutableSetOf<String>()

    private val _uiState = MutableStateFlow(ValbefenUiState())

    fun setTrackPublished(track: Track, published: Boolean) {
        // Returns at once while an earlier publish or delete for this track still holds its id in
        // busyTrackIds.
        if (track.id in _uiState.value.busyTrackIds) return
        viewModelScope.launch {
            _uiState.update { it.copy(busyTrackIds = it.busyTrackIds + track.id) }
            try {
                val updated = repository.setPublished(track.id, published)
                _uiState.update { state ->
                    val myTracks = state.myTracks.map { if (it.id == updated.id) updated else it }
                    // A published track is removed from the feed and added back only if it matches
                    // the current query, then the feed is re-sorted. For example, with feed [A, B]
                    // and updated B not matching the query, the result is [A]. An unpublished
                    // track is simply removed.
                    val feedTracks = if (updated.isPublished) {
                        val shouldShow = matchesCurrentQuery(updated, state.query)
                        state.feedTracks.filterNot { it.id == updated.id }
                            .let { if (shouldShow) sortFeed(it + updated) else it }
                    } else state.feedTracks.filterNot { it.id == updated.id }
                    state.copy(
                        myTracks = myTracks,
                        feedTracks = feedTracks,
                        likedTracks = state.likedTracks.map { if (it.id == updated.id) updated else it },
                        chatMessages = state.chatMessages.map { message ->
                            if (message.track?.id == updated.id) message.copy(track = updated) else message
                        },
                        busyTrackIds = state.busyTrackIds - track.id,
                    )
                }
                showPlaybackNotice(
                    if (published) "«${updated.title}» доступен для всех в ленте"
                    else "«${updated.title}» виден только вам"
                )
            } catch (error: Throwable) {
                _uiState.update { it.copy(busyTrackIds = it.busyTrackIds - track.id) }
                // On failure only the busy id is cleared, so every list keeps its previous track.
                // The error's message is shown, or a fallback text if it has none.
                showPlaybackNotice(error.message ?: "Не удалось изменить статус публикации")
            }
        }
    }

    fun deleteTrack(track: Track) {
        if (track.id in _uiState.value.busyTrackIds) return
        viewModelScope.launch {
            _uiState.update { it.copy(busyTrackIds = it.busyTrackIds + track.id) }
            try {
                // Playback stops before the delete request when the deleted track is the current
                // one, so it stays stopped even if the request then fails.
                if (_uiState.value.currentTrackId == track.id) stopAllPlayback()
                repository.deleteTrack(track.id)
                _uiState.update { state ->
                    val likedTracks = state.likedTracks.filterNot { it.id == track.id }
                    // The liked cache is saved with the already-filtered list, so it matches the
                    // state being written.
                    store.saveLikedCache(likedTracks)
                    state.copy(
                        myTracks = state.myTracks.filterNot { it.id == track.id },
                        feedTracks = state.feedTracks.filterNot { it.id == track.id },
                        likedTracks = likedTracks,
                        chatMessages = state.chatMessages.map { message ->
                            if (message.track?.id == track.id) {
                                // Messages stay in the chat but drop the track and are marked
                                // unavailable.
                                message.copy(track = null, trackUnavailable = true)
                            } else {
                                message
                            }
                        },
                        busyTrackIds = state.busyTrackIds - track.id,
                    )
                }
                showPlaybackNotice("Трек «${track.title}» удалён")
            } catch (error: Throwable) {
                _uiState.update { it.copy(busyTrackIds = it.busyTrackIds - track.id) }
                showPlaybackNotice(error.message ?: "Не удалось удалить трек")
            }
        }
    }

    fun toggleLike(track: Track) {
        // add returns false when the id is already present, which blocks a second concurrent
        // toggle.
        if (!likeMutationsInFlight.add(track.id)) return
        val source = _uiState.value
        // The state's copy is preferred over the passed track, searched in feed, then own, then
        // liked. The flip therefore starts from the latest known isLiked. Unliking at a count of 0
        // stays at 0 through coerceAtLeast.
        val currentTrack = source.feedTracks.firstOrNull { it.id == track.id }
            ?: source.myTracks.firstOrNull { it.id == track.id }
            ?: source.likedTracks.firstOrNull { it.id == track.id }
            ?: track
        val nextLiked = !currentTrack.isLiked
        // Optimistic update; restored to currentTrack if the request fails.
        applyLikeUpdate(
            currentTrack.copy(
                isLiked = nextLiked,
                likesCount = (currentTrack.likesCount + if (nextLiked) 1 else -1).coerceAtLeast(0),
            )
        )
        viewModelScope.launch {
            try {
                // The server's isLiked and likesCount replace the optimistic values. When
                // result.track is null, the other fields come from currentTrack.
                val result = repository.toggleLike(currentTrack.id)
                applyLikeUpdate(
                    (result.track ?: currentTrack).copy(
                        isLiked = result.isLiked,
                        likesCount = result.likesCount,
                    )
                )
            } catch (_: Throwable) {
                // Any failure restores the track exactly as it was before the toggle.
                applyLikeUpdate(currentTrack)
            } finally {
                likeMutationsInFlight.remove(track.id)
            }
        }
    }

}
