/*
 * Runs one sync pass through the caller's onSync runner and reports the result. The runner
 * receives two actions: a plain sync, and an import that takes a string input. On success, merged
 * data goes to onSynced, tombstone stats are reloaded from the store and a completion message is
 * posted. Failures that look like a missing remote directory instead fill the pending error,
 * recreate and cancel states, where recreate launches recreateRemoteDir in scope.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun runSyncAndReport(
    onSync: suspend (suspend () -> SyncHelper.SyncOutcome, suspend (String) -> SyncHelper.SyncOutcome) -> SyncHelper.SyncOutcome?,
    context: Context,
    onMessage: (String) -> Unit,
    onSynced: (List<Connection>, List<Credential>, String, List<ProxyNode>, String, String) -> Unit,
    store: LocalStore,
    syncing: MutableState<Boolean>,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    trustInteraction: SyncTrustInteraction,
    pendingRemoteDirMissingError: MutableState<String?>,
    scope: CoroutineScope,
    tombstoneStats: MutableState<Pair<Int, Int>>,
    pendingRemoteDirRecreate: MutableState<(() -> Unit)?>,
    pendingRemoteDirCancel: MutableState<(() -> Unit)?>
) {
    syncing.value = true
    try {
        // onSync decides which of the two actions runs. A null outcome skips both the failure and
        // success branches.
        val outcome = onSync(
            { syncActions(store, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, trustInteraction) },
            { input -> importSyncActions(store, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, trustInteraction, input) }
        )
        // Cleared before any reporting. The finally block repeats this so that an exception thrown
        // by onSync also clears it.
        syncing.value = false
        // The early return means a failed outcome never reaches onSynced.
        outcome?.failure?.let { failure ->
            val errorText = listOfNotNull(failure.message, userErrorText(context, failure)).joinToString(" | ")
            // Failures that look like a missing remote directory offer to recreate it instead of only reporting.
            val missingRemoteDir = SyncHelper.looksLikeMissingRemoteDir(failure) ||
                errorText.contains(Regex("\\b404\\b")) || errorText.contains("列表失败") || errorText.contains("WebDAV")
            if (missingRemoteDir) {
                pendingRemoteDirMissingError.value = errorText
                pendingRemoteDirRecreate.value = {
                    scope.launch {
                        // Reuses the lists and raw strings passed into this call, not any state
                        // that changes later.
                        recreateRemoteDir(onMessage, context, onSynced, store, syncing, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, trustInteraction, tombstoneStats)
                    }
                }
                pendingRemoteDirCancel.value = { }
            } else {
                onMessage(context.getString(R.string.sync_failed, userErrorText(context, failure)))
            }
            return
        }
        outcome?.let { ok ->
            onSynced(ok.mergedConnections, ok.mergedCredentials, ok.mergedQuickCommands, ok.mergedProxyNodes, ok.aiProvidersRaw, ok.aiGlobalSettingsRaw)
            tombstoneStats.value = store.loadTombstoneStats()
            onMessage(context.getString(R.string.sync_completed, ok.action))
        }
    } finally {
        syncing.value = false
    }
}
