package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    // The restore runs on IO, and runCatching turns any thrown error into a failed result, so
    // restoring is reset at the end on both paths.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            SyncHelper.restoreBackup(store, providerId, trustInteraction, name, password)
        }
    }
    result.onSuccess { snapshot ->
        onRestored(snapshot)
        onMessage(context.getString(R.string.restore_completed, snapshot.connections.size, snapshot.credentials.size))
        restoreDialogVisible.value = false
        restorePasswordDialogVisible.value = false
        restorePasswordInput.value = ""
    }
    result.onFailure { error ->
        if (passwordFailure && error is RecoveryPasswordException) {
            // A wrong recovery password reopens only the password prompt with empty input; the
            // provider is not marked failed, so it stays available to retry.
            restorePasswordInput.value = ""
            restoreDialogVisible.value = false
            restorePasswordDialogVisible.value = true
        } else {
            // This is recorded before the check below, so this provider no longer counts as one to
            // try; adding it again leaves the set unchanged.
            failedRestoreProviders.value = failedRestoreProviders.value + providerId
            restoreDialogVisible.value = false
            restorePasswordDialogVisible.value = false
            restorePasswordInput.value = ""
            // Offer another provider only when syncing to all of them and one has not failed yet
            val canTryOtherProvider = syncMode.value == "all" &&
                SyncHelper.providersFor(store).any { it !in failedRestoreProviders.value }
            providerDialogVisible.value = canTryOtherProvider
            onMessage(context.getString(R.string.restore_failed_retry, userErrorText(context, error)))
        }
    }
    restoring.value = false
}
