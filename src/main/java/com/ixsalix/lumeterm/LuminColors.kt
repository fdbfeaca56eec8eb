/*
 * Exposes the app's color roles as read-only properties that look up the palette supplied through
 * the LocalLuminPalette composition local each time they are read. Because every getter resolves
 * `.current` at call time, colors follow whichever palette the nearest enclosing provider
 * supplies, and nothing is stored here. The properties can only be read from composable code.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Holds no fields: each property is a computed getter, so the same name can return different
 * colors under different providers within one composition.
 */
object LuminColors {

    val SurfaceBase: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.surfaceBase
    val SurfaceRaised: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.surfaceRaised
    val SurfaceOverlay: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.surfaceOverlay
    val SurfaceSunken: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.surfaceSunken
    val SurfaceHover: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.surfaceHover
    val SurfaceActive: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.surfaceActive

    /**
     * Border roles, like every group in this object, forward one-to-one to the palette field of
     * the same name with a lowercase first letter.
     */
    val Border: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.border
    val BorderSubtle: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.borderSubtle
    val BorderFocus: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.borderFocus

    val TextPrimary: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.textPrimary
    val TextSecondary: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.textSecondary
    val TextMuted: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.textMuted

    val Accent: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.accent
    val AccentHover: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.accentHover
    val AccentDim: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.accentDim

    val Success: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.success
    val Danger: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.danger
    val Warning: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.warning
    val Info: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.info

    /**
     * Terminal roles are read from their own palette fields, independent of the surface and text
     * roles above.
     */
    val TerminalBg: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalBg
    val TerminalBar: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalBar
    val TerminalKey: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalKey
    val TerminalText: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalText
    val TerminalTextMuted: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalTextMuted
    val TerminalBorder: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalBorder
    val TerminalCursor: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.terminalCursor

    /**
     * OnAccent is its own palette field and is not derived from Accent here; no contrast check
     * happens in this object.
     */
    val OnAccent: Color @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.onAccent

    /**
     * isDark comes from the same palette instance as the colors, so within one provider scope it
     * matches them.
     */
    val isDark: Boolean @Composable @ReadOnlyComposable get() = LocalLuminPalette.current.isDark
}
