/*
 * Lists one full-width button per available cloud provider, stacked with 8 dp gaps, and shows a
 * notice when there are none. A tap passes that provider id, the coroutine scope, the message
 * callback and all the shared sync, password, restore and dialog state holders to
 * loadRestoreBackups. Buttons are disabled while syncing, changing the password or restoring.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SyncSettingsRestoreProviderButtons(
    availableProviders: List<String>,
    providerLabels: List<Pair<String, String>>,
    syncBusy: Boolean,
    scope: CoroutineScope,
    store: LocalStore,
    trustInteraction: SyncTrustInteraction,
    onMessage: (String) -> Unit,
    context: Context,
    passwordChanging: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    failedRestoreProviders: MutableState<Set<String>>,
    syncMode: MutableState<String>,
    showRestoreProviderDialog: MutableState<Boolean>,
    restoreProvider: MutableState<String>,
    backupList: MutableState<List<String>>,
    selectedBackup: MutableState<String>,
    showRestoreDialog: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (provider in availableProviders) {
            // The display name is looked up by provider id; an id with no entry, such as "ftp"
            // when it is missing from providerLabels, is shown as "ftp".
            val providerLabel = providerLabels.firstOrNull { it.first == provider }?.second ?: provider
            // The lambda is rebuilt only when one of these keys changes; the MutableState holders
            // are not keys, so it keeps the holders it first captured and reads their values when
            // clicked.
            val restoreProviderClick =
                remember(syncBusy, scope, store, trustInteraction, onMessage, context, provider) {
                    {
                        loadRestoreBackups(
                            syncBusy,
                            scope,
                            passwordChanging,
                            restoring,
                            store,
                            trustInteraction,
                            onMessage,
                            context,
                            failedRestoreProviders,
                            syncMode,
                            showRestoreProviderDialog,
                            restoreProvider,
                            backupList,
                            selectedBackup,
                            showRestoreDialog,
                            provider,
                        )
                    }
                }
            LuminSecondaryButton(
                onClick = restoreProviderClick,
                enabled = !syncBusy && !passwordChanging.value && !restoring.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(providerLabel)
            }
        }
        // With no providers the loop draws nothing, so the column holds only this message.
        if (availableProviders.isEmpty()) {
            Text(stringResource(R.string.no_available_cloud_provider))
        }
    }
}
