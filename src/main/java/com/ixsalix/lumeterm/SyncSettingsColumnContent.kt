/*
 * Renders the cloud sync section of a settings screen as a Compose column: a title, a hint chosen
 * by whether a recovery password is set, optional auto-backup and last-sync notes, a tinted panel
 * of further sync actions, and a row with a sync button and a restore button. The class keeps no
 * state of its own; flags, dialog triggers and pending callbacks live in caller-owned MutableState
 * objects, so writing them here recomposes whatever reads them. The sync button sets syncing and
 * launches a SyncActionLauncher coroutine on the given scope. The restore button clears
 * failedRestoreProviders and either opens the provider picker or calls loadRestoreBackups with a
 * provider name.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The lists and raw strings are read-only references fixed when the instance is built, so a sync
 * or restore sends the data passed in here. The MutableState fields are how results and dialog
 * requests travel back to the caller. The two function parameters hand the actual sync work and
 * the post-sync data update to the caller.
 */
internal class SyncSettingsColumnContent(
    private val recoveryPassword: String,
    private val store: LocalStore,
    private val autoSyncEnabled: MutableState<Boolean>,
    private val syncBusy: Boolean,
    private val scope: CoroutineScope,
    private val connections: List<Connection>,
    private val credentials: List<Credential>,
    private val quickCommandsRaw: String,
    private val proxyNodes: List<ProxyNode>,
    private val aiProvidersRaw: String,
    private val aiGlobalSettingsRaw: String,
    private val trustInteraction: SyncTrustInteraction,
    private val onMessage: (String) -> Unit,
    private val context: Context,
    private val tombstoneStats: MutableState<Pair<Int, Int>>,
    private val tombstoneDays: MutableState<Int>,
    private val syncing: MutableState<Boolean>,
    private val restoring: MutableState<Boolean>,
    private val passwordChanging: MutableState<Boolean>,
    private val pruningTombstones: MutableState<Boolean>,
    private val onSync: suspend (
        (suspend () -> SyncHelper.SyncOutcome)?,
        (suspend (String) -> SyncHelper.SyncOutcome)?,
    ) -> SyncHelper.SyncOutcome,
    private val onSynced: (
        List<Connection>,
        List<Credential>,
        String,
        List<ProxyNode>,
        String,
        String,
    ) -> Unit,
    private val pendingRemoteDirMissingError: MutableState<String?>,
    private val pendingRemoteDirRecreate: MutableState<(() -> Unit)?>,
    private val pendingRemoteDirCancel: MutableState<(() -> Unit)?>,
    private val pendingPreviewFailedContinue: MutableState<(() -> Unit)?>,
    private val pendingPreviewFailedCancel: MutableState<(() -> Unit)?>,
    private val pendingPreviewFailedMessage: MutableState<String?>,
    private val pendingSyncDeleteContinue: MutableState<(() -> Unit)?>,
    private val pendingSyncDeletePreview: MutableState<SyncHelper.TombstoneConflictPreview?>,
    private val failedRestoreProviders: MutableState<Set<String>>,
    private val syncMode: MutableState<String>,
    private val showRestoreProviderDialog: MutableState<Boolean>,
    private val restoreProvider: MutableState<String>,
    private val backupList: MutableState<List<String>>,
    private val selectedBackup: MutableState<String>,
    private val showRestoreDialog: MutableState<Boolean>,
) {
    // A composable invoke operator, so a caller holding an instance can call it like a function.
    // The columnScope argument is never read in the body.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Adds 16dp padding around the section and 8dp spacing between each child, including the
        // conditional notes when they appear.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.cloud_sync),
                style = MaterialTheme.typography.titleMedium
            )
            // isNotBlank means a password of only spaces counts as no password and selects the
            // plain hint. For example, "   " selects cloud_sync_plain_hint.
            val hintRes = if (recoveryPassword.isNotBlank()) {
                R.string.cloud_sync_encrypted_hint
            } else {
                R.string.cloud_sync_plain_hint
            }
            Text(
                text = stringResource(hintRes),
                color = LuminColors.accent,
                style = MaterialTheme.typography.bodySmall,
            )
            // Reading autoSyncEnabled.value during composition makes this note appear or disappear
            // when the caller flips the state.
            if (autoSyncEnabled.value) {
                Text(
                    text = stringResource(R.string.auto_cloud_backup_enabled),
                    color = LuminColors.success,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Loaded from the store each time this column composes rather than kept in a field.
            val lastSync =
                store.loadLastSyncTime()
            // A value of 0 or below is treated as never synced, so no last-sync line is shown. Any
            // positive value is passed to formatSyncTime for display.
            if (lastSync > 0L) {
                Text(
                    text = stringResource(
                        R.string.last_sync_time,
                        formatSyncTime(lastSync)
                    ),
                    color = LuminColors.accent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The warning colour is used at 10% alpha for the fill and 35% for the border. The
            // panel body is a new SyncActionsContent built on each composition from the same busy
            // flags, data snapshot and tombstone states as the buttons below.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = LuminColors.warning.copy(alpha = 0.1f),
                border = BorderStroke(1.dp, LuminColors.warning.copy(alpha = 0.35f)),
                content = SyncActionsContent(
                    syncBusy,
                    scope,
                    store,
                    connections,
                    credentials,
                    quickCommandsRaw,
                    proxyNodes,
                    aiProvidersRaw,
                    aiGlobalSettingsRaw,
                    trustInteraction,
                    onMessage,
                    context,
                    tombstoneStats,
                    tombstoneDays,
                    syncing,
                    restoring,
                    passwordChanging,
                    pruningTombstones
                ),
            )
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // All four conditions must be false. For example, with restoring.value true the
                // sync button is disabled even if syncBusy is false.
                val enabled = !syncBusy && !syncing.value && !restoring.value && !passwordChanging.value
                // SyncSecondaryLabel receives the syncing state, so the button label can follow
                // the running sync.
                LuminPrimaryButton(
                    onClick = {
                        onSyncClicked(
                            scope = scope,
                            syncing = syncing,
                            context = context,
                            onMessage = onMessage,
                            onSynced = onSynced,
                            store = store,
                            trustInteraction = trustInteraction,
                            pendingRemoteDirMissingError = pendingRemoteDirMissingError,
                            pendingRemoteDirRecreate = pendingRemoteDirRecreate,
                            pendingRemoteDirCancel = pendingRemoteDirCancel,
                            connections = connections,
                            credentials = credentials,
                            quickCommandsRaw = quickCommandsRaw,
                            proxyNodes = proxyNodes,
                            aiProvidersRaw = aiProvidersRaw,
                            aiGlobalSettingsRaw = aiGlobalSettingsRaw,
                            tombstoneStats = tombstoneStats,
                            pendingPreviewFailedContinue = pendingPreviewFailedContinue,
                            pendingPreviewFailedCancel = pendingPreviewFailedCancel,
                            pendingPreviewFailedMessage = pendingPreviewFailedMessage,
                            onSync = onSync,
                            pendingSyncDeleteContinue = pendingSyncDeleteContinue,
                            pendingSyncDeletePreview = pendingSyncDeletePreview
                        )
                    },
                    enabled = enabled,
                    content = SyncSecondaryLabel(syncing),
                )
                // Uses the same four conditions as the sync button. The two buttons therefore
                // enable and disable together, and a running sync also blocks restore, and the
                // other way round.
                val enabled2 =
                    !syncBusy && !syncing.value && !restoring.value && !passwordChanging.value
                // SyncTertiaryLabel receives the restoring state, just as the sync button's label
                // receives syncing.
                LuminPrimaryButton(
                    onClick = {
                        onRestoreClicked(
                            store = store,
                            failedRestoreProviders = failedRestoreProviders,
                            syncMode = syncMode,
                            syncBusy = syncBusy,
                            scope = scope,
                            passwordChanging = passwordChanging,
                            restoring = restoring,
                            trustInteraction = trustInteraction,
                            onMessage = onMessage,
                            context = context,
                            showRestoreProviderDialog = showRestoreProviderDialog,
                            restoreProvider = restoreProvider,
                            backupList = backupList,
                            selectedBackup = selectedBackup,
                            showRestoreDialog = showRestoreDialog
                        )
                    },
                    enabled = enabled2,
                    content = SyncTertiaryLabel(restoring),
                )
            }
        }
    }

    // Marks the sync as running and starts it on the given scope.
    private fun onSyncClicked(
        scope: CoroutineScope,
        syncing: MutableState<Boolean>,
        context: Context,
        onMessage: (String) -> Unit,
        onSynced: (
            List<Connection>,
            List<Credential>, String, List<ProxyNode>, String, String,
        ) -> Unit,
        store: LocalStore,
        trustInteraction: SyncTrustInteraction,
        pendingRemoteDirMissingError: MutableState<String?>,
        pendingRemoteDirRecreate: MutableState<(() -> Unit)?>,
        pendingRemoteDirCancel: MutableState<(() -> Unit)?>,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        tombstoneStats: MutableState<Pair<Int, Int>>,
        pendingPreviewFailedContinue: MutableState<(() -> Unit)?>,
        pendingPreviewFailedCancel: MutableState<(() -> Unit)?>,
        pendingPreviewFailedMessage: MutableState<String?>,
        onSync: suspend (
            (suspend () -> SyncHelper.SyncOutcome)?,
            (suspend (String) -> SyncHelper.SyncOutcome)?,
        ) -> SyncHelper.SyncOutcome,
        pendingSyncDeleteContinue: MutableState<(() -> Unit)?>,
        pendingSyncDeletePreview: MutableState<SyncHelper.TombstoneConflictPreview?>
    ) {
        // Set inside the click handler before the coroutine is launched, so the next composition
        // disables both buttons even if the launched work has not started. Nothing in this class
        // sets it back to false; the launcher receives the same state object.
        syncing.value = true
        // SyncActionLauncher is passed as the coroutine block. It gets the data snapshot, the
        // onSync and onSynced callbacks, the same scope and syncing state, and the pending-state
        // slots for the missing remote directory, failed preview and delete-confirmation cases.
        scope.launch(
            block = SyncActionLauncher(
                context = context,
                onMessage = onMessage,
                onSynced = onSynced,
                store = store,
                trustInteraction = trustInteraction,
                syncing = syncing,
                pendingRemoteDirMissingError = pendingRemoteDirMissingError,
                pendingRemoteDirRecreate = pendingRemoteDirRecreate,
                pendingRemoteDirCancel = pendingRemoteDirCancel,
                connections = connections,
                credentials = credentials,
                quickCommandsRaw = quickCommandsRaw,
                proxyNodes = proxyNodes,
                aiProvidersRaw = aiProvidersRaw,
                aiGlobalSettingsRaw = aiGlobalSettingsRaw,
                tombstoneStats = tombstoneStats,
                pendingPreviewFailedContinue = pendingPreviewFailedContinue,
                pendingPreviewFailedCancel = pendingPreviewFailedCancel,
                pendingPreviewFailedMessage = pendingPreviewFailedMessage,
                onSync = onSync,
                scope = scope,
                pendingSyncDeleteContinue = pendingSyncDeleteContinue,
                pendingSyncDeletePreview = pendingSyncDeletePreview
            )
        )
    }

    // In "all" mode with several providers, the user picks the provider to restore from first.
    private fun onRestoreClicked(
        store: LocalStore,
        failedRestoreProviders: MutableState<Set<String>>,
        syncMode: MutableState<String>,
        syncBusy: Boolean,
        scope: CoroutineScope,
        passwordChanging: MutableState<Boolean>,
        restoring: MutableState<Boolean>,
        trustInteraction: SyncTrustInteraction,
        onMessage: (String) -> Unit,
        context: Context,
        showRestoreProviderDialog: MutableState<Boolean>,
        restoreProvider: MutableState<String>,
        backupList: MutableState<List<String>>,
        selectedBackup: MutableState<String>,
        showRestoreDialog: MutableState<Boolean>
    ) {
        // Cleared on every tap, so provider failures from an earlier restore attempt do not carry
        // into this one.
        failedRestoreProviders.value = emptySet()
        if (syncMode.value == "all") {
            // The candidate providers come from the store's configuration through
            // SyncHelper.providersFor.
            val restoreCandidates = SyncHelper.providersFor(store)
            // Only an exact count of one skips the picker. Zero candidates also take the else
            // branch and open the provider dialog.
            if (restoreCandidates.size == 1) {
                // The single candidate is passed as the provider name. For example, a list holding
                // one provider restores straight from it without asking.
                loadRestoreBackups(
                    syncBusy, scope, passwordChanging, restoring, store, trustInteraction,
                    onMessage, context, failedRestoreProviders, syncMode, showRestoreProviderDialog,
                    restoreProvider, backupList, selectedBackup, showRestoreDialog,
                    restoreCandidates.first()
                )
            } else {
                // Only raises the dialog flag; the provider choice and any later backup loading
                // happen outside this method.
                showRestoreProviderDialog.value = true
            }
        } else {
            // In any mode other than "all", the mode string itself is passed on as the provider
            // name.
            loadRestoreBackups(
                syncBusy, scope, passwordChanging, restoring, store, trustInteraction,
                onMessage, context, failedRestoreProviders, syncMode, showRestoreProviderDialog,
                restoreProvider, backupList, selectedBackup, showRestoreDialog,
                syncMode.value
            )
        }
    }
}
