/*
 * Renders a full-width row of two controls for the command editor: a button that passes the
 * context and the command text state to addParameterPlaceholder, and a chip that toggles the
 * editAddCR flag. Both write straight into caller-owned MutableState.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class CommandButtonsRow(
    private val context: Context,
    private val editCommand: MutableState<String>,
    private val editAddCR: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The 1f weight gives this button all the width the chip leaves, after the 8.dp gap.
            LuminSecondaryButton(
                onClick = { addParameterPlaceholder(context, editCommand) },
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.add_param)) }
            // Label, selection and click all read editAddCR, so each tap flips it and swaps the on
            // and off strings.
            LuminChoiceChip(
                text = if (editAddCR.value) stringResource(R.string.auto_enter_on) else stringResource(R.string.auto_enter_off),
                selected = editAddCR.value,
                onClick = { editAddCR.value = !editAddCR.value },
            )
        }
    }
}
