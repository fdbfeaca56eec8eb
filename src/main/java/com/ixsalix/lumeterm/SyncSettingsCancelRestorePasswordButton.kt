/*
 * Compose cancel action for the restore-password dialog that acts only through state holders owned
 * by the caller, so the dialog disappears when code reading those holders recomposes. It is
 * disabled while a sync, a password change or a restore is running.
 */
package com.ixsalix.lumeterm

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

// Clears the entered recovery password and closes the password dialog.
internal class SyncSettingsCancelRestorePasswordButton(private val syncBusy: Boolean, private val passwordChangingState: MutableState<Boolean>, private val restoringState: MutableState<Boolean>, private val restorePasswordInputState: MutableState<String>, private val showRestorePasswordDialogState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton({
            // Clearing the input first means a reopened dialog starts empty.
            restorePasswordInputState.value = ""
            showRestorePasswordDialogState.value = false
        }, enabled = !syncBusy && !passwordChangingState.value && !restoringState.value, content = {
            Text(stringResource(android.R.string.cancel))
        })
    }
}
