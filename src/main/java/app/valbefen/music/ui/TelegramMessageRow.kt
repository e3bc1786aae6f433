/*
 * Draws one chat message as a bubble (TelegramBubbleShape): the user's on the right in the accent
 * colour, the producer's on the left. Above the content sits the quote of the message it replies
 * to, which scrolls to that message on a tap. The content follows the message kind: text, a voice
 * player, a track brief with its confirm and edit buttons, a finished track, or a generation
 * status. TelegramDatePill and isSameDay split the list by calendar day.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbefen.music.data.ChatMessage
import app.valbefen.music.data.TrackBrief
import app.valbefen.music.theme.LocalValbefenColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** True when both times fall on the same calendar day in the device's time zone. */
internal fun isSameDay(a: Long, b: Long): Boolean {
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/** A centred pill with the message day, e.g. «12 марта». */
@Composable
internal fun TelegramDatePill(createdAt: Long) {
    val colors = LocalValbefenColors.current
    val label = remember(createdAt) { SimpleDateFormat("d MMMM", Locale("ru")).format(Date(createdAt)) }
    Box(Modifier.fillMaxWidth().padding(top = 10.dp), contentAlignment = Alignment.Center) {
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(colors.surfaceSoft)
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}

/**
 * One message bubble. [isFirstOfGroup] marks the first bubble of a group and [isLastOfGroup] the last,
 * which carries the tail. Brief and track callbacks take the brief or track id.
 */
@Composable
internal fun TelegramMessageRow(
    msg: ChatMessage,
    isFirstOfGroup: Boolean,
    isLastOfGroup: Boolean,
    highlighted: Boolean,
    state: ValbefenUiState,
    onLongPress: () -> Unit,
    onScrollToMessage: (String) -> Unit,
    onTogglePlayVoice: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onCycleVoiceSpeed: () -> Unit,
    onConfirmBrief: (String) -> Unit,
    onEditBrief: (String) -> Unit,
    onTogglePlayTrack: (String) -> Unit,
) {
    val colors = LocalValbefenColors.current
    val isOutgoing = msg.role == "user"
    val shape = remember(isOutgoing, isFirstOfGroup, isLastOfGroup) { TelegramBubbleShape(isOutgoing, isFirstOfGroup, isLastOfGroup) }
    val textColor = if (isOutgoing) Color.White else colors.textPrimary
    val subColor = if (isOutgoing) Color.White.copy(alpha = 0.78f) else colors.textSecondary
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (highlighted) colors.primaryTint else Color.Transparent)
            .padding(horizontal = 8.dp),
        contentAlignment = if (isOutgoing) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(if (isOutgoing) colors.primary else colors.surfaceElevated)
                .pointerInput(onLongPress) { detectTapGestures(onLongPress = { onLongPress() }) }
                // The tail side gets the tail's 6 dp on top of the usual padding.
                .padding(
                    start = if (!isOutgoing && isLastOfGroup) 16.dp else 10.dp,
                    end = if (isOutgoing && isLastOfGroup) 16.dp else 10.dp,
                    top = 7.dp,
                    bottom = 7.dp,
                ),
        ) {
            msg.replyTo?.let { reply ->
                Row(
                    modifier = Modifier
                        .padding(bottom = 5.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (isOutgoing) Color.White.copy(alpha = 0.16f) else colors.primarySoft)
                        .clickable { onScrollToMessage(reply.id) }
                        .padding(end = 8.dp),
                ) {
                    Box(Modifier.width(3.dp).height(34.dp).background(if (isOutgoing) Color.White else colors.primary))
                    Column(Modifier.padding(start = 6.dp, top = 2.dp, bottom = 2.dp)) {
                        Text(
                            text = if (reply.role == "user") "Вы" else "Продюсер",
                            color = if (isOutgoing) Color.White else colors.primaryText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(reply.text, color = subColor, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
            // Text messages show only their text; the other kinds show it as a caption, except a
            // voice message (its transcript) and a brief whose text is only its title.
            if (msg.kind != "voice" && msg.text.isNotBlank() && msg.text != msg.brief?.title) {
                Text(msg.text, color = textColor, fontSize = 15.sp, lineHeight = 20.sp)
            }
            when (msg.kind) {
                "voice" -> msg.voice?.let { voice ->
                    val isActive = state.currentVoiceMessageId == msg.id
                    TelegramVoiceBubbleContent(
                        voice = voice,
                        isOutgoing = isOutgoing,
                        isActive = isActive,
                        isPlaying = state.isPlaying,
                        isLoading = state.isBuffering,
                        positionMs = state.playbackPositionMs,
                        durationMs = state.playbackDurationMs,
                        speed = state.voicePlaybackSpeed,
                        onTogglePlay = onTogglePlayVoice,
                        onSeekTo = onSeekTo,
                        onCycleSpeed = onCycleVoiceSpeed,
                    )
                }
                "brief" -> msg.brief?.let { brief ->
                    BriefContent(brief, state.isConfirmingBriefId, textColor, subColor, onConfirmBrief, onEditBrief)
                }
                "track" -> if (msg.trackDeleted) {
                    Text("Трек удалён", color = colors.error, fontSize = 12.sp)
                } else msg.track?.let { track ->
                    val isCurrent = state.currentTrackId == track.id
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                        IconButton(
                            onClick = { onTogglePlayTrack(track.id) },
                            modifier = Modifier.size(40.dp).clip(CircleShape).background(if (isOutgoing) Color.White else colors.primary),
                        ) {
                            Icon(
                                imageVector = if (isCurrent) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                                contentDescription = if (isCurrent) "Остановить трек" else "Слушать трек",
                                tint = if (isOutgoing) colors.primaryDeep else Color.White,
                            )
                        }
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(track.title, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                text = listOf(track.artist, track.formattedDuration).filter { it.isNotBlank() }.joinToString(" · "),
                                color = subColor,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                "generation_status" -> Column {
                    Text(
                        text = listOfNotNull("Генерация", msg.jobStage, if (msg.jobStatus == "failed") "не удалась" else null).joinToString(" · "),
                        color = subColor,
                        fontSize = 13.sp,
                    )
                    msg.jobError?.let { Text(it, color = colors.error, fontSize = 13.sp) }
                }
            }
        }
    }
}

/** A brief card; while pending it offers Confirm and Edit, with a spinner during confirmation. */
@Composable
private fun BriefContent(
    brief: TrackBrief,
    isConfirmingBriefId: String?,
    textColor: Color,
    subColor: Color,
    onConfirmBrief: (String) -> Unit,
    onEditBrief: (String) -> Unit,
) {
    val colors = LocalValbefenColors.current
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.padding(top = 4.dp)) {
        Text("Бриф трека", color = subColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(brief.title, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (brief.genre.isNotBlank()) Text("Жанр: ${brief.genre}", color = textColor, fontSize = 13.sp)
        if (brief.prompt.isNotBlank()) Text(brief.prompt, color = subColor, fontSize = 13.sp)
        if (brief.instrumental) {
            Text("Инструментал", color = textColor, fontSize = 13.sp)
        } else if (brief.lyrics.isNotBlank()) {
            Text("Текст: ${brief.lyrics}", color = textColor, fontSize = 13.sp)
        }
        Text("Стоимость: ${formatTokensRu(brief.costTokens)} ток.", color = subColor, fontSize = 12.sp)
        when {
            isConfirmingBriefId == brief.id -> CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            brief.state == "pending" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onConfirmBrief(brief.id) },
                    enabled = isConfirmingBriefId == null,
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                ) { Text("Подтвердить") }
                OutlinedButton(onClick = { onEditBrief(brief.id) }) { Text("Изменить", color = colors.primaryText) }
            }
            brief.state == "started" -> Text("Генерация запущена", color = subColor, fontSize = 12.sp)
            brief.state == "superseded" -> Text("Заменён новым брифом", color = subColor, fontSize = 12.sp)
        }
        Spacer(Modifier.height(2.dp))
    }
}
