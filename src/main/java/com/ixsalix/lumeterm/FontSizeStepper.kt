/*
 * Renders a stepper that edits a caller-owned integer state in place, kept between 1 and 30 by its
 * buttons. It shows a minus control, a column with the previous, current and next values, and a
 * plus control. Reading value.value during composition makes the row recompose after each click's
 * decrement or increment, which refreshes the labels and enabled flags. A starting value outside
 * 1..30 is shown unchanged but can only be stepped back toward the range.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.FontSizeStepper(value: MutableState<Int>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At 1 the minus is dimmed to 30% alpha and its click disabled, so 2 steps to 1 and then
        // stops.
        val canDecrease = value.value > 1
        Text(
            text = "−",
            style = MaterialTheme.typography.headlineMedium,
            color = if (canDecrease) LuminColors.accent else LuminColors.accent.copy(alpha = 0.3f),
            modifier = Modifier
                .clickable(enabled = canDecrease) { value.value-- }
                .padding(12.dp),
        )

        // Adjacent values for context
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // At a bound a single space replaces the neighbour, so 0 or 31 is never shown as a
            // choice.
            Text(
                text = if (value.value > 1) (value.value - 1).toString() else " ",
                style = MaterialTheme.typography.bodyMedium,
                color = LuminColors.textMuted,
            )
            Text(
                text = value.value.toString(),
                style = MaterialTheme.typography.headlineLarge,
                color = LuminColors.textPrimary,
            )
            Text(
                text = if (value.value < 30) (value.value + 1).toString() else " ",
                style = MaterialTheme.typography.bodyMedium,
                color = LuminColors.textMuted,
            )
        }

        // Mirrors the lower bound: 29 steps to 30, after which plus is dimmed and inert.
        val canIncrease = value.value < 30
        Text(
            text = "+",
            style = MaterialTheme.typography.headlineMedium,
            color = if (canIncrease) LuminColors.accent else LuminColors.accent.copy(alpha = 0.3f),
            modifier = Modifier
                .clickable(enabled = canIncrease) { value.value++ }
                .padding(12.dp),
        )
    }
}
