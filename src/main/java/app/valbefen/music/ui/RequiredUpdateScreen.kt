/*
 * The full-screen notice shown when the server requires a newer app version: the version, its
 * changelog and size, and one button that downloads the APK (with progress and errors) and then
 * hands it to the installer. It covers everything else, so the app can't be used until updated.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbefen.music.theme.LocalValbefenColors
import java.util.Locale

/** Bytes as megabytes with one decimal, e.g. 5_452_595 gives "5,2 МБ". */
private fun formatMegabytes(bytes: Long): String =
    String.format(Locale.forLanguageTag("ru"), "%.1f МБ", bytes / (1024.0 * 1024.0))

/**
 * Reads requiredUpdate and the download fields from state; onDownload starts (or, once the file is
 * there, repeats) downloadUpdateApk, whose ready file the caller installs.
 */
@Composable
fun RequiredUpdateScreen(state: ValbefenUiState, onDownload: () -> Unit) {
    val update = state.requiredUpdate ?: return
    val colors = LocalValbefenColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvasBg)
            // Swallows taps so nothing underneath can be reached.
            .clickable(remember { MutableInteractionSource() }, indication = null) {}
            .systemBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Требуется обновление", color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Версия ${update.latestVersionName.ifBlank { update.latestVersionCode.toString() }}" +
                if (update.sizeBytes > 0L) " · ${formatMegabytes(update.sizeBytes)}" else "",
            color = colors.textSecondary,
            fontSize = 14.sp,
        )
        if (update.changelog.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(update.changelog, color = colors.textPrimary, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(20.dp))
        if (state.isDownloadingUpdate) {
            LinearProgressIndicator(
                progress = { state.updateDownloadProgress },
                modifier = Modifier.fillMaxWidth(),
                color = colors.primary,
                trackColor = colors.primarySoft,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Загружено ${formatMegabytes(state.updateDownloadedBytes)} из ${formatMegabytes(state.updateTotalBytes)}",
                color = colors.textSecondary,
                fontSize = 12.sp,
            )
        } else {
            Button(onClick = onDownload, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.downloadedUpdateFilePath != null) "Установить" else "Скачать обновление")
            }
        }
        state.updateError?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = colors.error, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
