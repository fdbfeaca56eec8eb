/*
 * Restores a chosen backup from one sync provider and drives the restore dialogs from the outcome.
 * Two public entry points read the provider, and for the first also the backup name, from UI
 * state, set restoring to true and launch a coroutine that calls the private suspend routine. That
 * routine runs the restore on the IO dispatcher. Success passes the snapshot on and closes the
 * restore and password dialogs. A password error may reopen the password prompt, while other
 * failures mark the provider as failed and may offer another one.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * passwordFailure decides whether a RecoveryPasswordException reopens the prompt; when it is
 * false, a wrong password is treated like any other failure and counts against the provider.
 */
private suspend fun restoreSelectedBackup(
    store: LocalStore,
    providerId: String,
    trustInteraction: SyncTrustInteraction,
    name: String,
    password: String,
    onRestored: (SyncSnapshot) -> Unit,
    onMessage: (String) -> Unit,
    context: Context,
    restoreDialogVisible: MutableState<Boolean>,
    restorePasswordDialogVisible: MutableState<Boolean>,
    restorePasswordInput: MutableState<String>,
    passwordFailure: Boolean,
    failedRestoreProviders: MutableState<Set<String>>,
    syncMode: MutableState<String>,
    providerDialogVisible: MutableState<Boolean>,
    restoring: MutableState<Boolean>
) {
    // runCatching turns any error thrown by the IO work into a Result, handled below instead of
    // escaping the launched coroutine.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            SyncHelper.restoreBackup(store, providerId, trustInteraction, name, password)
        }
    }
    result.onSuccess { snapshot ->
        onRestored(snapshot)
        // The message gets the snapshot's connection count and credential count, in that order, as
        // its two format arguments.
        onMessage(context.getString(R.string.restore_completed, snapshot.connections.size, snapshot.credentials.size))
        restoreDialogVisible.value = false
        restorePasswordDialogVisible.value = false
        restorePasswordInput.value = ""
    }
    result.onFailure { error ->
        if (passwordFailure && error is RecoveryPasswordException) {
            // The typed password is cleared so the reopened prompt starts empty, and the provider
            // is not added to the failed set.
            restorePasswordInput.value = ""
            restoreDialogVisible.value = false
            restorePasswordDialogVisible.value = true
        } else {
            // Set addition makes a repeated failure on the same provider a no-op.
            failedRestoreProviders.value = failedRestoreProviders.value + providerId
            restoreDialogVisible.value = false
            restorePasswordDialogVisible.value = false
            restorePasswordInput.value = ""
            // Offer another provider only when syncing to all of them and one has not failed yet
            val canTryOtherProvider = syncMode.value == "all" &&
                SyncHelper.providersFor(store).any { it !in failedRestoreProviders.value }
            // Example: mode "all", providers a and b, failed set {a} after a fails: b remains, so
            // the provider dialog opens; once b also fails, it closes.
            providerDialogVisible.value = canTryOtherProvider
            onMessage(context.getString(R.string.restore_failed_retry, userErrorText(context, error)))
        }
    }
    // Both branches reach this line, so the busy flag clears whatever the outcome.
    restoring.value = false
}

/** The launching form of the backup list's restore: the stored password, whose failure reopens the password prompt. */
internal fun restoreSelectedBackup(
    scope: CoroutineScope,
    store: LocalStore,
    trustInteraction: SyncTrustInteraction,
    onRestored: (SyncSnapshot) -> Unit,
    onMessage: (String) -> Unit,
    context: Context,
    selectedBackup: MutableState<String?>,
    restoreProvider: MutableState<String?>,
    restoring: MutableState<Boolean>,
    showRestoreDialog: MutableState<Boolean>,
    showRestorePasswordDialog: MutableState<Boolean>,
    restorePasswordInput: MutableState<String>,
    failedRestoreProviders: MutableState<Set<String>>,
    syncMode: MutableState<String>,
    showRestoreProviderDialog: MutableState<Boolean>,
    usePanelPassword: Boolean,
    password: String,
) {
    // Without a selected backup or provider, nothing is launched and restoring stays unchanged.
    val name = selectedBackup.value ?: return
    val provider = restoreProvider.value ?: return
    restoring.value = true
    scope.launch {
        restoreSelectedBackup(
            store, provider, trustInteraction, name, password, onRestored, onMessage, context, showRestoreDialog,
            showRestorePasswordDialog, restorePasswordInput, usePanelPassword, failedRestoreProviders, syncMode,
            showRestoreProviderDialog, restoring,
        )
    }
}

/** The launching form of the password prompt's restore: the typed password. */
internal fun restoreSelectedBackup(
    scope: CoroutineScope,
    selectedBackup: MutableState<String>,
    restoreProvider: MutableState<String?>,
    restoring: MutableState<Boolean>,
    store: LocalStore,
    trustInteraction: SyncTrustInteraction,
    onRestored: (SyncSnapshot) -> Unit,
    onMessage: (String) -> Unit,
    context: Context,
    showRestoreDialog: MutableState<Boolean>,
    showRestorePasswordDialog: MutableState<Boolean>,
    restorePasswordInput: MutableState<String>,
    failedRestoreProviders: MutableState<Set<String>>,
    syncMode: MutableState<String>,
    showRestoreProviderDialog: MutableState<Boolean>,
    password: String,
    usePanelPassword: Boolean,
) {
    val provider = restoreProvider.value ?: return
    restoring.value = true
    scope.launch {
        // This form reads the backup name from state inside the coroutine, when it runs, rather
        // than before launching.
        restoreSelectedBackup(
            store, provider, trustInteraction, selectedBackup.value, password, onRestored, onMessage, context, showRestoreDialog,
            showRestorePasswordDialog, restorePasswordInput, usePanelPassword, failedRestoreProviders, syncMode,
            showRestoreProviderDialog, restoring,
        )
    }
}
