/*
 * Defines fixed dark and light palettes and applies one of them to a composable subtree.
 * ValbefenTheme picks a palette from the darkTheme flag and copies a few of its fields into a
 * Material 3 color scheme. It then provides the full palette through LocalValbefenColors. Material
 * components read the scheme, and custom code can read the other palette fields via
 * LocalValbefenColors.current.
 */
package app.valbefen.music.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so their order must match the ValbefenColors constructor; the leading
 * true marks this palette as dark. Colors are ARGB with alpha in the top byte, so 0x21407BDE is a
 * translucent form of 0xFF407BDE.
 */
val MirageDarkColors = ValbefenColors(
    true,
    Color(0xFF070709),
    Color(0xFF0D0C11),
    Color(0xFF111015),
    Color(0xFF18171F),
    Color(0xFF1D1C25),
    Color(0xFF201F28),
    Color(0xFF1B1A23),
    Color(0xFF2F2E3B),
    Color(0xFFF1F2F6),
    Color(0xFFA2A4B0),
    Color(0xFF878996),
    Color(0xFF407BDE),
    Color(0xFF538CEB),
    Color(0xFF3271DF),
    Color(0xFF6EA1F2),
    Color(0xFF82B0FA),
    Color(0x21407BDE),
    Color(0x38407BDE),
    Color(0x4D407BDE),
    Color(0xFF201F25),
    Color(0x0FFFFFFF),
    Color(0xFF111015),
    Color(0xFF1D1C25),
    Color(0xFFEC767E),
    Color(0x1CEC767E),
    Color(0x47EC767E),
    Color(0xFFEAB354),
    Color(0x1CEAB354),
    Color(0xFF538CEB),
    Color(0xFF407BDE),
    Color(0xFF2B62C6),
)

/**
 * Same argument order as the dark palette, with false as the first value.
 */
val MirageLightColors = ValbefenColors(
    false,
    Color(0xFFF3F4FC),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFEEF1FC),
    Color(0xFFFFFFFF),
    Color(0xFFDBDEF4),
    Color(0xFFE9ECFA),
    Color(0xFFC6CCEE),
    Color(0xFF13172E),
    Color(0xFF4A4F7A),
    Color(0xFF5D6391),
    Color(0xFF3271DF),
    Color(0xFF2561C2),
    Color(0xFF1D53A3),
    Color(0xFF4C83EA),
    Color(0xFF2561C2),
    Color(0x173271DF),
    Color(0x293271DF),
    Color(0x403271DF),
    Color(0xFFE8EDFE),
    Color(0x293271DF),
    Color(0xFFE9EDFC),
    Color(0xFFDFE4FA),
    Color(0xFFC6384A),
    Color(0x14C6384A),
    Color(0x42C6384A),
    Color(0xFFB77716),
    Color(0x17B77716),
    Color(0xFF4880E6),
    Color(0xFF3271DF),
    Color(0xFF2665B8),
)

/**
 * A static local fits because the value only switches between two constant palettes; a change
 * recomposes the whole provided subtree. Reads outside ValbefenTheme get the dark palette.
 */
val LocalValbefenColors = staticCompositionLocalOf { MirageDarkColors }

@Composable
fun ValbefenTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) MirageDarkColors else MirageLightColors
    val scheme = if (darkTheme) {
        // Roles not passed here keep Material's dark defaults. onPrimary is fixed to white rather
        // than taken from the palette.
        darkColorScheme(
            primary = colors.primary,
            onPrimary = Color.White,
            background = colors.canvasBg,
            onBackground = colors.textPrimary,
            surface = colors.surface,
            onSurface = colors.textPrimary,
            surfaceVariant = colors.surfaceSoft,
            onSurfaceVariant = colors.textSecondary,
            error = colors.error,
            outline = colors.border,
        )
    } else {
        // Maps the same fields as the dark branch, so both modes fill the same roles.
        lightColorScheme(
            primary = colors.primary,
            onPrimary = Color.White,
            background = colors.canvasBg,
            onBackground = colors.textPrimary,
            surface = colors.surface,
            onSurface = colors.textPrimary,
            surfaceVariant = colors.surfaceSoft,
            onSurfaceVariant = colors.textSecondary,
            error = colors.error,
            outline = colors.border,
        )
    }
    // The provider wraps MaterialTheme so that content sees both the palette and the Material
    // scheme.
    CompositionLocalProvider(LocalValbefenColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
