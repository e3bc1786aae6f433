/*
 * The app's palette: one value per colour role, plus the isDark flag. ValbefenTheme.kt builds the
 * dark and light instances positionally, so the parameter order here is the order of its values.
 */
package app.valbefen.music.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Backgrounds come first (canvas, then surfaces from flat to raised), then borders from soft to
 * strong, text, the primary family with its translucent forms, control fills, the error and
 * warning families and the three brand gradient stops.
 */
@Immutable
data class ValbefenColors(
    val isDark: Boolean,
    val canvasBg: Color,
    val headerBg: Color,
    val surface: Color,
    val surfaceSoft: Color,
    val surfaceElevated: Color,
    val border: Color,
    val borderSoft: Color,
    val borderStrong: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textFaint: Color,
    val primary: Color,
    val primaryHover: Color,
    val primaryDeep: Color,
    val primaryLight: Color,
    val primaryText: Color,
    val primarySoft: Color,
    val primaryTint: Color,
    val primaryBorder: Color,
    val chipBg: Color,
    val hoverOverlay: Color,
    val segBg: Color,
    val segBadge: Color,
    val error: Color,
    val errorSoft: Color,
    val errorBorder: Color,
    val warning: Color,
    val warningSoft: Color,
    val brandGradStart: Color,
    val brandGradMid: Color,
    val brandGradEnd: Color,
)
