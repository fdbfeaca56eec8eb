/*
 * Cancel button for the restore dialog, built as a composable function object that hides the
 * dialog by setting showRestoreDialog to false.
 */
package com.ixsalix.lumeterm

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class CloseRestoreDialogButton(
    private val syncBusy: Boolean,
    private val passwordChanging: MutableState<Boolean>,
    private val restoring: MutableState<Boolean>,
    private val showRestoreDialog: MutableState<Boolean>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Disabled while syncing, changing the password or restoring; the keyless remember keeps
        // the first click lambda across recompositions.
        TextButton(
            enabled = !syncBusy && !passwordChanging.value && !restoring.value,
            onClick = remember { { showRestoreDialog.value = false } },
            content = { Text(stringResource(android.R.string.cancel)) }
        )
    }
}
