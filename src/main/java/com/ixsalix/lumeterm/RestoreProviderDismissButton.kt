/*
 * Shows a cancel button that hides the restore provider dialog by setting its shared flag to
 * false.
 */
package com.ixsalix.lumeterm

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RestoreProviderDismissButton(
    syncBusy: Boolean,
    passwordChanging: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    showRestoreProviderDialog: MutableState<Boolean>
) {
    // Stays disabled while a sync, a password change or a restore runs, which keeps the dialog
    // open until they finish.
    TextButton(
        onClick = { showRestoreProviderDialog.value = false },
        enabled = !syncBusy && !passwordChanging.value && !restoring.value
    ) {
        Text(stringResource(R.string.cancel))
    }
}
