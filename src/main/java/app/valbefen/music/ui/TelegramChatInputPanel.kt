/*
 * The chat's bottom panel. It shows the reply bar when a message is being answered, then one of
 * three rows: the text field with send or the mic, the live recording while the mic is held (timer,
 * live waveform, slide-to-cancel), or the locked recording and its paused draft with pause, preview,
 * cancel and send. The mic runs holdVoiceRecordingGesture; the mic and send buttons stay in one
 * slot, so the hold gesture survives the switch to the recording row.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbefen.music.theme.LocalValbefenColors

/**
 * Reply bar plus input row. [onHoldDragUpdate] receives the hold gesture's cancel and lock
 * progress, which [cancelProgress] brings back for the slide-to-cancel hint.
 */
@Composable
internal fun TelegramChatInputPanel(
    state: ValbefenUiState,
    viewModel: ValbefenViewModel,
    hasMicPermission: () -> Boolean,
    onRequestMicPermission: () -> Unit,
    cancelProgress: Float,
    onHoldDragUpdate: (Float, Float) -> Unit,
) {
    val colors = LocalValbefenColors.current
    val draft = state.voiceDraft
    val holding = state.isRecordingVoice && !state.isVoiceRecordingLocked
    // Locked recording or its paused draft: the voice message waits for send or cancel.
    val voicePending = draft != null || (state.isRecordingVoice && state.isVoiceRecordingLocked)
    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        state.chatReplyTo?.let { reply ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.width(3.dp).height(30.dp).background(colors.primary))
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text("Ответ", color = colors.primaryText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = reply.text.ifBlank { reply.brief?.title ?: reply.voice?.transcript ?: reply.track?.title ?: "" },
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                    )
                }
                IconButton(onClick = { viewModel.setChatReplyTo(null) }) {
                    Icon(Icons.Rounded.Close, contentDescription = "Отменить ответ", tint = colors.textSecondary)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when {
                holding -> Row(
                    modifier = Modifier.weight(1f).height(48.dp).padding(start = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(Modifier.size(9.dp).clip(CircleShape).background(colors.error))
                    Text(formatRecordingPreciseTimer(state.voiceRecordingElapsedMs), color = colors.textPrimary, fontSize = 14.sp)
                    TelegramLiveWaveformBar(bars = state.voiceLiveBars, color = colors.primary, modifier = Modifier.width(56.dp))
                    TelegramSlideToCancelShimmer(progress = cancelProgress)
                }
                voicePending -> Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = viewModel::cancelVoiceRecording) {
                        Icon(Icons.Rounded.Delete, contentDescription = "Удалить запись", tint = colors.error)
                    }
                    if (draft == null) {
                        Text(formatRecordingPreciseTimer(state.voiceRecordingElapsedMs), color = colors.textPrimary, fontSize = 14.sp)
                        TelegramLiveWaveformBar(
                            bars = state.voiceLiveBars,
                            color = colors.primary,
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        )
                        IconButton(onClick = viewModel::pauseVoiceRecordingToDraft) {
                            Icon(Icons.Rounded.Pause, contentDescription = "Пауза записи", tint = colors.primary)
                        }
                    } else {
                        val playing = state.isPlayingDraft && state.isPlaying
                        IconButton(onClick = viewModel::onTogglePlayVoiceDraft) {
                            Icon(
                                imageVector = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                contentDescription = if (playing) "Пауза" else "Прослушать запись",
                                tint = colors.primary,
                            )
                        }
                        TelegramWaveformBar(
                            waveformB64 = draft.waveformB64,
                            fraction = if (state.isPlayingDraft && state.playbackDurationMs > 0L) {
                                state.playbackPositionMs.toFloat() / state.playbackDurationMs
                            } else 0f,
                            activeColor = colors.primary,
                            inactiveColor = colors.primary.copy(alpha = 0.3f),
                            seekable = state.isPlayingDraft,
                            onSeekFraction = { f -> viewModel.seekTo((f * state.playbackDurationMs).toLong()) },
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            text = formatVoiceShortDuration(draft.durationMs),
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 8.dp),
                        )
                    }
                }
                else -> TextField(
                    value = state.chatInputText,
                    onValueChange = viewModel::onChatInputChanged,
                    placeholder = { Text("Сообщение") },
                    maxLines = 5,
                    shape = RoundedCornerShape(20.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colors.surfaceSoft,
                        unfocusedContainerColor = colors.surfaceSoft,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    modifier = Modifier.weight(1f),
                )
            }
            if (voicePending) {
                SendButton(onClick = viewModel::finishAndSendVoiceRecording, enabled = !state.isChatSending)
            } else if (!holding && state.chatInputText.isNotBlank()) {
                SendButton(
                    onClick = viewModel::sendChatTextMessage,
                    // The view model sends no text while a track generates or a brief is confirmed.
                    enabled = !state.isChatSending && state.activeJob?.status != "generating" &&
                        state.isConfirmingBriefId == null,
                )
            } else {
                MicButton(state, viewModel, hasMicPermission, onRequestMicPermission, onHoldDragUpdate)
            }
        }
    }
}

@Composable
private fun RowScope.SendButton(onClick: () -> Unit, enabled: Boolean) {
    val colors = LocalValbefenColors.current
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.padding(start = 6.dp).size(44.dp).clip(CircleShape).background(colors.primary),
    ) {
        Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = "Отправить", tint = Color.White)
    }
}

/** Hold to record: release sends, a slide left cancels, a slide up locks. */
@Composable
private fun MicButton(
    state: ValbefenUiState,
    viewModel: ValbefenViewModel,
    hasMicPermission: () -> Boolean,
    onRequestMicPermission: () -> Unit,
    onHoldDragUpdate: (Float, Float) -> Unit,
) {
    val colors = LocalValbefenColors.current
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The gesture loop outlives recompositions, so it reads the newest state and callbacks here.
    val currentState by rememberUpdatedState(state)
    val currentDragUpdate by rememberUpdatedState(onHoldDragUpdate)
    val currentHasPermission by rememberUpdatedState(hasMicPermission)
    val currentRequestPermission by rememberUpdatedState(onRequestMicPermission)
    Box(
        modifier = Modifier
            .padding(start = 6.dp)
            .size(44.dp)
            .clip(CircleShape)
            .background(colors.primary)
            .semantics { contentDescription = "Записать голосовое" }
            .pointerInput(viewModel) {
                awaitEachGesture {
                    holdVoiceRecordingGesture(
                        state = currentState,
                        hasMicPermission = { currentHasPermission() },
                        onRequestMicPermission = { currentRequestPermission() },
                        haptic = haptic,
                        onStartVoiceRecording = {
                            currentDragUpdate(0f, 0f)
                            viewModel.startVoiceRecording()
                        },
                        onHoldDragUpdate = { cancel, lock -> currentDragUpdate(cancel, lock) },
                        onFinishAndSendVoice = viewModel::finishAndSendVoiceRecording,
                        cancelDistPx = with(density) { 110.dp.toPx() },
                        lockDistPx = with(density) { 90.dp.toPx() },
                        onCancelVoiceRecording = {
                            currentDragUpdate(0f, 0f)
                            viewModel.cancelVoiceRecording()
                        },
                        onLockVoiceRecording = {
                            currentDragUpdate(0f, 0f)
                            viewModel.lockVoiceRecording()
                        },
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.Mic, contentDescription = null, tint = Color.White)
    }
}
