package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Prunes deletion records on the IO dispatcher, refreshes the stats and reports the outcome.
internal suspend fun clearTombstonesAndReport(
    store: LocalStore,
    onMessage: (String) -> Unit,
    context: Context,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    trustInteraction: SyncTrustInteraction,
    tombstoneDays: MutableState<Int>,
    tombstoneStats: MutableState<Pair<Int, Int>>,
    pruningTombstones: MutableState<Boolean>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            clearDeletionRecords(
                store = store,
                connections = connections,
                credentials = credentials,
                quickCommandsRaw = quickCommandsRaw,
                proxyNodes = proxyNodes,
                aiProvidersRaw = aiProvidersRaw,
                aiGlobalSettingsRaw = aiGlobalSettingsRaw,
                interaction = trustInteraction,
                tombstoneDays = tombstoneDays
            )
        }
        // The result is a Triple; only its first two counts are reported.
        val (connectionsRemoved, credentialsRemoved) = result
        // Stats are reloaded from the store after pruning, outside the IO block.
        tombstoneStats.value = store.loadTombstoneStats()
        // The two counts are the server and the credential records removed: 3 and 2 report 5.
        val total = connectionsRemoved + credentialsRemoved
        onMessage(
            if (total <= 0) context.getString(R.string.no_deletion_records)
            else context.getString(R.string.deletion_records_cleared, total)
        )
    } catch (e: Exception) {
        // A failure in pruning or in reloading the stats ends up here as one message.
        onMessage(context.getString(R.string.clear_deletion_records_failed, userErrorText(context, e)))
    } finally {
        // Runs on success and failure alike, so the flag behind the busy label is always cleared.
        pruningTombstones.value = false
    }
}
