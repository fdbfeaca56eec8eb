/*
 * Renders the confirm button of the restore dialog and, on click, passes the selected backup
 * together with all the shared dialog and restore state to restoreSelectedBackup. Because the
 * button's label comes from RestoreLabel, which reads the same restoring flag, the label switches
 * between restore and restoring whenever that flag changes.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class RestoreAction(
    private val syncBusy: Boolean,
    private val scope: CoroutineScope,
    private val store: LocalStore,
    private val trustInteraction: SyncTrustInteraction,
    private val onRestored: (SyncSnapshot) -> Unit,
    private val onMessage: (String) -> Unit,
    private val context: Context,
    private val passwordChanging: MutableState<Boolean>,
    private val restoring: MutableState<Boolean>,
    private val selectedBackup: MutableState<String?>,
    private val restoreProvider: MutableState<String?>,
    private val showRestoreDialog: MutableState<Boolean>,
    private val showRestorePasswordDialog: MutableState<Boolean>,
    private val restorePasswordInput: MutableState<String>,
    private val failedRestoreProviders: MutableState<Set<String>>,
    private val syncMode: MutableState<String>,
    private val showRestoreProviderDialog: MutableState<Boolean>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Enabled only when a backup is selected and no sync, password change or restore is in
        // progress, so no click is possible while restoring is true.
        TextButton(
            enabled = !syncBusy && !passwordChanging.value && !restoring.value && selectedBackup.value != null,
            onClick = remember(scope, store, trustInteraction, onRestored, onMessage, context) {
                {
                    // The remember keys cover only the non-state arguments, so the first lambda
                    // keeps the MutableState holders it captured. The recovery password is loaded
                    // from store on each click rather than at composition, and usePanelPassword is
                    // true.
                    restoreSelectedBackup(
                        scope = scope,
                        store = store,
                        trustInteraction = trustInteraction,
                        onRestored = onRestored,
                        onMessage = onMessage,
                        context = context,
                        selectedBackup = selectedBackup,
                        restoreProvider = restoreProvider,
                        restoring = restoring,
                        showRestoreDialog = showRestoreDialog,
                        showRestorePasswordDialog = showRestorePasswordDialog,
                        restorePasswordInput = restorePasswordInput,
                        failedRestoreProviders = failedRestoreProviders,
                        syncMode = syncMode,
                        showRestoreProviderDialog = showRestoreProviderDialog,
                        usePanelPassword = true,
                        password = store.loadRecoveryPassword()
                    )
                }
            },
            content = { RestoreLabel(restoring)(this) }
        )
    }
}
