package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.text.isBlank

// Confirms the recovery password and starts restoring the selected backup.
internal class SyncSettingsRestoreButton(private val syncBusy: Boolean, private val onMessage: Function1<String, Unit>, private val context: Context, private val scope: CoroutineScope, private val store: LocalStore, private val trustInteraction: SyncTrustInteraction, private val onRestored: Function1<SyncSnapshot, Unit>, private val passwordChangingState: MutableState<Boolean>, private val restoringState: MutableState<Boolean>, private val restorePasswordInputState: MutableState<String>, private val selectedBackupState: MutableState<String>, private val restoreProviderState: MutableState<String?>, private val showRestoreDialogState: MutableState<Boolean>, private val showRestorePasswordDialogState: MutableState<Boolean>, private val failedRestoreProvidersState: MutableState<Set<String>>, private val syncModeState: MutableState<String>, private val showRestoreProviderDialogState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Enabled only while no sync, password change or restore is in progress.
        TextButton({
            // Whitespace-only input counts as no password and is never passed on to restore.
            if (this@SyncSettingsRestoreButton.restorePasswordInputState.value.isBlank()) {
                // Resets the field to empty so stray spaces don't linger after the prompt.
                this@SyncSettingsRestoreButton.restorePasswordInputState.value = ""
                // onClick is not composable, so stringResource can't be used here and the text
                // comes from context instead.
                onMessage(this@SyncSettingsRestoreButton.context.getString(R.string.enter_recovery_password))
            } else restoreSelectedBackup(this@SyncSettingsRestoreButton.scope, this@SyncSettingsRestoreButton.selectedBackupState, this@SyncSettingsRestoreButton.restoreProviderState, this@SyncSettingsRestoreButton.restoringState, this@SyncSettingsRestoreButton.store, this@SyncSettingsRestoreButton.trustInteraction, this@SyncSettingsRestoreButton.onRestored, this@SyncSettingsRestoreButton.onMessage, this@SyncSettingsRestoreButton.context, this@SyncSettingsRestoreButton.showRestoreDialogState, this@SyncSettingsRestoreButton.showRestorePasswordDialogState, this@SyncSettingsRestoreButton.restorePasswordInputState, this@SyncSettingsRestoreButton.failedRestoreProvidersState, this@SyncSettingsRestoreButton.syncModeState, this@SyncSettingsRestoreButton.showRestoreProviderDialogState, this@SyncSettingsRestoreButton.restorePasswordInputState.value, false)
        }, enabled = (!this@SyncSettingsRestoreButton.syncBusy && !this@SyncSettingsRestoreButton.passwordChangingState.value) && !this@SyncSettingsRestoreButton.restoringState.value, content = {
            SyncSettingsRestoreLabel(this@SyncSettingsRestoreButton.restoringState)()
        })
    }
}
