/*
 * Provides the app's shared Compose pieces: buttons, chips, cards, panels, page headers, empty
 * states and a diagnostics card. Each is a thin Material3 component colored from LuminColors and
 * given a common rounded shape. Pages pass in text and callbacks; the kit itself holds no state.
 * The primary and danger buttons share one private filled button that differs only by container
 * color.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// The Lumin UI kit: plain Material3 underneath, colored from LuminColors.

val LuminControlShape: Shape = RoundedCornerShape(10.dp)

// Both spellings are read; the JVM name keeps the two getters apart.
@get:JvmName("getLuminControlShapeLower")
val luminControlShape: Shape get() = LuminControlShape

/**
 * Focused fields use the accent for border, label and cursor; unfocused ones use Border and the
 * muted color. Text is textPrimary in both states.
 */
@Composable
fun luminTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = LuminColors.accent,
    unfocusedBorderColor = LuminColors.Border,
    focusedLabelColor = LuminColors.accent,
    unfocusedLabelColor = LuminColors.textMuted,
    focusedTextColor = LuminColors.textPrimary,
    unfocusedTextColor = LuminColors.textPrimary,
    cursorColor = LuminColors.accent,
)

/**
 * A page title row. onBack shows a back control: backLabel as its text, or an arrow described by
 * backContentDescription. primaryActionLabel with onPrimaryAction adds a button; trailing adds any
 * row content at the end.
 */
@Composable
fun LuminPageHeader(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    backLabel: String? = null,
    backContentDescription: String? = null,
    primaryActionLabel: String? = null,
    onPrimaryAction: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // The back control, title column, action button and trailing content sit left to right in one
    // row. The title column takes all spare width, which pushes the controls to the edges.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            // A text label takes priority over the arrow. backContentDescription applies only to
            // the arrow, and only when it is given.
            if (backLabel != null) {
                TextButton(onClick = onBack) { Text(backLabel, color = LuminColors.accent) }
            } else {
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.semantics { backContentDescription?.let { contentDescription = it } },
                ) { Text("←", color = LuminColors.accent, style = MaterialTheme.typography.titleLarge) }
            }
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = LuminColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
            if (subtitle != null) {
                Text(subtitle, color = LuminColors.textMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The button appears only when both the label and the callback are given; either one alone
        // shows nothing.
        if (primaryActionLabel != null && onPrimaryAction != null) {
            LuminSecondaryButton(onClick = onPrimaryAction) { Text(primaryActionLabel) }
        }
        // trailing runs in the row's scope, so it can use weight and alignment like the other
        // children.
        trailing?.invoke(this)
    }
}

@Composable
fun LuminPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = FilledButton(LuminColors.accent, onClick, modifier, enabled, content)

@Composable
private fun FilledButton(color: Color, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, content: @Composable RowScope.() -> Unit) {
    // Content on the filled color always uses OnAccent, for both the accent and the danger
    // variants.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = LuminControlShape,
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = LuminColors.OnAccent),
        content = content,
    )
}

@Composable
fun LuminSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The secondary button is outlined, with accent content and the same shape as the filled
    // buttons.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = LuminControlShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = LuminColors.accent),
        content = content,
    )
}

@Composable
fun LuminDangerButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = FilledButton(LuminColors.danger, onClick, modifier, enabled, content)

/** The header's Save button. */
@Composable
fun LuminPrimarySaveButton(enabled: Boolean, onClick: () -> Unit) {
    // The label comes from the save string resource; the caller controls only whether it is
    // enabled and what it does.
    LuminPrimaryButton(onClick = onClick, enabled = enabled) { Text(stringResource(R.string.save)) }
}

@Composable
fun LuminChoiceChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The chip's selected state shows the choice; the caller flips it through onClick.
    FilterChip(selected = selected, onClick = onClick, label = { Text(text) }, modifier = modifier, shape = LuminControlShape)
}

@Composable
fun LuminTextAction(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    TextButton(onClick = onClick, colors = ButtonDefaults.textButtonColors(contentColor = LuminColors.accent), content = content)
}

@Composable
fun LuminSectionTitle(text: String) {
    Text(text, color = LuminColors.accent, style = MaterialTheme.typography.labelLarge)
}

/** A rounded panel that stacks its content. */
@Composable
fun LuminSoftPanel(content: @Composable ColumnScope.() -> Unit) {
    // The panel draws a raised background with a 14dp radius and 14dp padding, and spaces its
    // children 10dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LuminColors.SurfaceRaised, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
fun LuminCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The card uses the same 14dp radius and raised color as LuminSoftPanel, with textPrimary as
    // the default content color.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = LuminColors.SurfaceRaised, contentColor = LuminColors.textPrimary),
        content = content,
    )
}

/** A tappable row with a title and an optional value or hint below it. */
@Composable
fun LuminSettingsRow(title: String, subtitle: String? = null, onClick: () -> Unit) {
    // The whole card is the click target, not just the text.
    LuminCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = LuminColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            if (subtitle != null) {
                Text(subtitle, color = LuminColors.textMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun LuminEmptyHint(text: String) {
    // The padding keeps the hint off the list edges when it stands in for empty content.
    Text(text, color = LuminColors.textMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(8.dp))
}

@Composable
fun LuminEmptyState(title: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = LuminColors.textMuted, style = MaterialTheme.typography.bodyLarge)
        // The action button appears only when both the label and the callback are given.
        if (actionLabel != null && onAction != null) {
            LuminPrimaryButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/** The app log switch with the log's size against its maximum. */
@Composable
fun DiagnosticsCard(
    logSizeLabel: String,
    logEnabled: Boolean,
    onLogEnabledChange: (Boolean) -> Unit,
    appLogSizeLabel: String,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // toggleable on the row makes the whole row flip the setting. The Switch gets a null
        // callback, so it only shows the state and the row is the single click target.
        Row(Modifier.toggleable(value = logEnabled, onValueChange = onLogEnabledChange), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_log_enabled), Modifier.weight(1f), color = LuminColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Switch(checked = logEnabled, onCheckedChange = null)
        }
        // appLogSizeLabel is the first format argument of app_log_size and logSizeLabel the
        // second, so the string's placeholders follow that order.
        Text(stringResource(R.string.app_log_size, appLogSizeLabel, logSizeLabel), color = LuminColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
}
