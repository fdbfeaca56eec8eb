/*
 * Loads the backup names for one sync provider and drives the restore dialogs from the result. The
 * public overload refuses to start while a sync, a password change or another restore is running.
 * Otherwise it sets restoring and launches the private suspend overload in the given scope. That
 * overload lists backups on the IO dispatcher, then either opens the restore dialog on the first
 * backup or marks the provider as failed, and finally clears restoring.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun loadRestoreBackups(
    store: LocalStore,
    providerId: String,
    trustInteraction: SyncTrustInteraction,
    onMessage: (String) -> Unit,
    context: Context,
    failedRestoreProviders: MutableState<Set<String>>,
    syncMode: MutableState<String>,
    showRestoreProviderDialog: MutableState<Boolean>,
    restoreProvider: MutableState<String>,
    backupList: MutableState<List<String>>,
    selectedBackup: MutableState<String>,
    showRestoreDialog: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
) {
    // runCatching catches exceptions from both the provider lookup and the listing, so either one
    // ends up in onFailure and restoring is still reset below.
    runCatching {
        withContext(Dispatchers.IO) {
            SyncHelper.providerInstance(store, providerId, trustInteraction).first.listBackupNames()
        }
    }.onSuccess {
        // An empty list is handled like an error: the provider joins failedRestoreProviders, which
        // the picker check below leaves out.
        if (it.isEmpty()) {
            failedRestoreProviders.value = failedRestoreProviders.value + providerId
            onMessage(context.getString(R.string.no_cloud_backups_retry))
            // In "all" mode, offer the provider picker again while some provider has not failed yet
            showRestoreProviderDialog.value = syncMode.value == "all" && SyncHelper.providersFor(store).any { it !in failedRestoreProviders.value }
        } else {
            restoreProvider.value = providerId
            backupList.value = it
            // The list is non-empty in this branch, so first() cannot throw, and the first name
            // returned is preselected.
            selectedBackup.value = it.first()
            showRestoreProviderDialog.value = false
            showRestoreDialog.value = true
        }
    }.onFailure {
        failedRestoreProviders.value = failedRestoreProviders.value + providerId
        onMessage(context.getString(R.string.fetch_backup_list_failed_retry, userErrorText(context, it)))
        // Example: in "all" mode with providers A and B, the picker reopens after A fails because
        // B is not yet in the failed set. Once B also fails, any returns false and the picker
        // stays closed; in other modes it is always closed.
        showRestoreProviderDialog.value = syncMode.value == "all" && SyncHelper.providersFor(store).any { it !in failedRestoreProviders.value }
    }
    // Reached after either branch and releases the guard that the launching overload set.
    restoring.value = false
}

/** The launching form the buttons call: marks the restore busy and loads the provider's backups in scope. */
internal fun loadRestoreBackups(
    syncBusy: Boolean,
    scope: CoroutineScope,
    passwordChanging: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    store: LocalStore,
    trustInteraction: SyncTrustInteraction,
    onMessage: (String) -> Unit,
    context: Context,
    failedRestoreProviders: MutableState<Set<String>>,
    syncMode: MutableState<String>,
    showRestoreProviderDialog: MutableState<Boolean>,
    restoreProvider: MutableState<String>,
    backupList: MutableState<List<String>>,
    selectedBackup: MutableState<String>,
    showRestoreDialog: MutableState<Boolean>,
    providerId: String,
) {
    // restoring is set before launch, so a second tap arriving before the coroutine runs is
    // rejected here.
    if (syncBusy || passwordChanging.value || restoring.value) return
    restoring.value = true
    scope.launch {
        loadRestoreBackups(
            store, providerId, trustInteraction, onMessage, context, failedRestoreProviders, syncMode,
            showRestoreProviderDialog, restoreProvider, backupList, selectedBackup, showRestoreDialog, restoring,
        )
    }
}
