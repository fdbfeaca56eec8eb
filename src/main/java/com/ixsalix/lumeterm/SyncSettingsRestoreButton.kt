/*
 * Confirm button of the restore-password dialog: it checks the typed password and hands the
 * restore itself to restoreSelectedBackup. It passes along the caller's state holders for the
 * dialogs, selected backup, provider, failed providers and sync mode, so that function can update
 * them. Like the cancel button, it is disabled during a sync, a password change or a running
 * restore. Its label comes from SyncSettingsRestoreLabel, which reads the same restoringState.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.text.isBlank

// Confirms the recovery password and starts restoring the selected backup.
internal class SyncSettingsRestoreButton(private val syncBusy: Boolean, private val onMessage: (String) -> Unit, private val context: Context, private val scope: CoroutineScope, private val store: LocalStore, private val trustInteraction: SyncTrustInteraction, private val onRestored: (SyncSnapshot) -> Unit, private val passwordChangingState: MutableState<Boolean>, private val restoringState: MutableState<Boolean>, private val restorePasswordInputState: MutableState<String>, private val selectedBackupState: MutableState<String>, private val restoreProviderState: MutableState<String?>, private val showRestoreDialogState: MutableState<Boolean>, private val showRestorePasswordDialogState: MutableState<Boolean>, private val failedRestoreProvidersState: MutableState<Set<String>>, private val syncModeState: MutableState<String>, private val showRestoreProviderDialogState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton({
            // A blank password, such as three spaces, is rejected: the field is reset to empty and
            // a prompt is shown through onMessage, and no restore starts.
            if (restorePasswordInputState.value.isBlank()) {
                restorePasswordInputState.value = ""
                onMessage(context.getString(R.string.enter_recovery_password))
            } else restoreSelectedBackup(scope, selectedBackupState, restoreProviderState, restoringState, store, trustInteraction, onRestored, onMessage, context, showRestoreDialogState, showRestorePasswordDialogState, restorePasswordInputState, failedRestoreProvidersState, syncModeState, showRestoreProviderDialogState, restorePasswordInputState.value, false)
        }, enabled = !syncBusy && !passwordChangingState.value && !restoringState.value, content = {
            SyncSettingsRestoreLabel(restoringState)()
        })
    }
}
