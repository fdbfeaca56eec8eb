/*
 * Defines the app's two color palettes and installs one of them, together with a matching Material
 * 3 color scheme, around the UI. LuminTheme turns the theme setting into dark or light and
 * provides the chosen LuminPalette through LocalLuminPalette. It also maps a handful of palette
 * roles onto the Material scheme, so Material components and the LuminColors getters agree. The
 * getters work only in composable code; below no LuminTheme they fall back to the dark palette.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Every color LuminColors hands out, for one theme. */
data class LuminPalette(
    val surfaceBase: Color,
    val surfaceRaised: Color,
    val surfaceOverlay: Color,
    val surfaceSunken: Color,
    val surfaceHover: Color,
    val surfaceActive: Color,
    val border: Color,
    val borderSubtle: Color,
    val borderFocus: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val accentHover: Color,
    val accentDim: Color,
    val success: Color,
    val danger: Color,
    val warning: Color,
    val info: Color,
    val terminalBg: Color,
    val terminalBar: Color,
    val terminalKey: Color,
    val terminalText: Color,
    val terminalTextMuted: Color,
    val terminalBorder: Color,
    val terminalCursor: Color,
    val onAccent: Color,
    val isDark: Boolean,
)

/**
 * The terminal colors here are copied unchanged into LightLuminPalette, so the terminal area keeps
 * the same colors in both themes; borderFocus, accent and terminalCursor share one value.
 */
val DarkLuminPalette = LuminPalette(
    surfaceBase = Color(0xFF111418), surfaceRaised = Color(0xFF1A1F25), surfaceOverlay = Color(0xFF222830),
    surfaceSunken = Color(0xFF0B0E11), surfaceHover = Color(0xFF262D36), surfaceActive = Color(0xFF2E3742),
    border = Color(0xFF323B46), borderSubtle = Color(0xFF252C35), borderFocus = Color(0xFF4FA3FF),
    textPrimary = Color(0xFFE8ECF1), textSecondary = Color(0xFFB4BDC8), textMuted = Color(0xFF8893A0),
    accent = Color(0xFF4FA3FF), accentHover = Color(0xFF6DB3FF), accentDim = Color(0xFF1D3A5C),
    success = Color(0xFF4CC38A), danger = Color(0xFFFF6B6B), warning = Color(0xFFF5B84A), info = Color(0xFF5BC0EB),
    terminalBg = Color(0xFF0B0E11), terminalBar = Color(0xFF161B21), terminalKey = Color(0xFF232A33),
    terminalText = Color(0xFFE3E7EC), terminalTextMuted = Color(0xFF8C96A3), terminalBorder = Color(0xFF2A323C),
    terminalCursor = Color(0xFF4FA3FF), onAccent = Color(0xFF08111C), isDark = true,
)

/**
 * Only the surface, border, text, accent, status and onAccent roles differ from the dark palette;
 * every terminal role is identical to it.
 */
val LightLuminPalette = LuminPalette(
    surfaceBase = Color(0xFFF5F7FA), surfaceRaised = Color(0xFFFFFFFF), surfaceOverlay = Color(0xFFFFFFFF),
    surfaceSunken = Color(0xFFE9EDF2), surfaceHover = Color(0xFFE3E8EF), surfaceActive = Color(0xFFD7DEE7),
    border = Color(0xFFC9D1DB), borderSubtle = Color(0xFFDDE3EA), borderFocus = Color(0xFF1565C0),
    textPrimary = Color(0xFF14181D), textSecondary = Color(0xFF3D4652), textMuted = Color(0xFF5F6B78),
    accent = Color(0xFF1565C0), accentHover = Color(0xFF1E74D6), accentDim = Color(0xFFD3E4F8),
    success = Color(0xFF1E8A56), danger = Color(0xFFC62828), warning = Color(0xFFB26A00), info = Color(0xFF0277BD),
    terminalBg = Color(0xFF0B0E11), terminalBar = Color(0xFF161B21), terminalKey = Color(0xFF232A33),
    terminalText = Color(0xFFE3E7EC), terminalTextMuted = Color(0xFF8C96A3), terminalBorder = Color(0xFF2A323C),
    terminalCursor = Color(0xFF4FA3FF), onAccent = Color(0xFFFFFFFF), isDark = false,
)

/**
 * A static local: changing the provided palette recomposes everything below the provider, not just
 * the readers. Code composed without LuminTheme above it reads DarkLuminPalette.
 */
val LocalLuminPalette = staticCompositionLocalOf { DarkLuminPalette }

/** The app theme: "dark", "light", or anything else to follow the system. */
@Composable
fun LuminTheme(appTheme: String, content: @Composable () -> Unit) {
    // Any other value, such as "auto", follows the device's dark mode setting as read by
    // isSystemInDarkTheme.
    val dark = when (appTheme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val p = if (dark) DarkLuminPalette else LightLuminPalette
    // Starts from Material's default scheme for the same mode and overrides only the listed roles;
    // secondary, tertiary and the remaining roles keep Material's defaults.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    val scheme = base.copy(
        primary = p.accent, onPrimary = p.onAccent, background = p.surfaceBase, onBackground = p.textPrimary,
        surface = p.surfaceRaised, onSurface = p.textPrimary, onSurfaceVariant = p.textSecondary,
        surfaceVariant = p.surfaceSunken, outline = p.border, error = p.danger,
    )
    // The palette is provided outside MaterialTheme so both the LuminColors getters and the
    // Material components inside content see the same theme choice.
    CompositionLocalProvider(LocalLuminPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

// The lower-case names the callers read (extensions, since members would clash with the upper-case getters on the JVM).
val LuminColors.surfaceBase: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.surfaceBase
val LuminColors.textPrimary: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.textPrimary
val LuminColors.textSecondary: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.textSecondary
val LuminColors.textMuted: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.textMuted
val LuminColors.accent: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.accent
val LuminColors.success: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.success
val LuminColors.danger: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.danger
val LuminColors.warning: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.warning
val LuminColors.terminalBg: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalBg
val LuminColors.terminalBar: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalBar
val LuminColors.terminalText: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalText
val LuminColors.terminalTextMuted: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalTextMuted
val LuminColors.terminalCursor: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalCursor
