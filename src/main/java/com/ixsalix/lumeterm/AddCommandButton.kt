/*
 * Renders a row button that opens the add dialog by setting the shared showAddDialog flag to true.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class AddCommandButton(
    private val showAddDialog: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // The remembered click lambda only ever sets the flag to true and never clears it.
        LuminPrimaryButton(
            onClick = remember { { showAddDialog.value = true } }
        ) {
            Text(stringResource(R.string.add))
        }
    }
}
