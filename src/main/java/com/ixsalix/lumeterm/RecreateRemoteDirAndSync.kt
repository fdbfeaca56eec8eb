/*
 * Recreates the remote sync directory by uploading local data, writes the result into UI state,
 * and shows a message. The busy flag is raised before the work and cleared in finally, even if
 * applying the outcome throws. A failed upload becomes an "error" outcome that holds the unchanged
 * local lists, so applySyncOutcome still runs and the UI keeps its local data.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun recreateRemoteDirAndSync(
    context: Context,
    store: LocalStore,
    creds: List<Credential>,
    conns: List<Connection>,
    proxies: List<ProxyNode>,
    quick: String,
    aiProviders: String,
    aiGlobal: String,
    syncBusy: MutableState<Boolean>,
    setSyncBusy: (MutableState<Boolean>, Boolean) -> Unit,
    connections: MutableState<List<Connection>>,
    credentials: MutableState<List<Credential>>,
    proxyNodes: MutableState<List<ProxyNode>>,
    quickCommandsRaw: MutableState<String>,
    aiProvidersRaw: MutableState<String>,
    aiGlobalSettingsRaw: MutableState<String>,
    message: MutableState<String?>,
    setMessage: (MutableState<String?>, String?) -> Unit,
    applySyncOutcome: (LocalStore, MutableState<List<Connection>>, MutableState<List<Credential>>, MutableState<List<ProxyNode>>, MutableState<String>, MutableState<String>, MutableState<String>, SyncHelper.SyncOutcome) -> Unit,
) {
    // This is set before the try block so the finally block can reset it.
    setSyncBusy(syncBusy, true)
    try {
        AppLog.i("SyncUI", "recreate_and_retry clicked localConns=${conns.size}")
        // Any failure is turned into an "error" outcome carrying the local data.
        val outcome = runCatching {
            SyncHelper.ensureRemoteDirAndUploadLocal(
                store, conns, creds, quick, proxies, aiProviders, aiGlobal,
            )
        }.getOrElse { e ->
            SyncHelper.SyncOutcome("error", conns, creds, quick, proxies, aiProviders, aiGlobal, e)
        }
        // The outcome is applied before the message is set, so state updates whether or not the
        // sync failed.
        applySyncOutcome(
            store, connections, credentials, proxyNodes,
            quickCommandsRaw, aiProvidersRaw, aiGlobalSettingsRaw, outcome,
        )
        // An "error" action with a failure means the upload itself threw, as built by getOrElse;
        // other failures come from a returned outcome and get the generic sync message.
        if (outcome.failure != null && outcome.action == "error") {
            setMessage(
                message,
                context.getString(R.string.recreate_remote_dir_failed, userErrorText(context, outcome.failure)),
            )
        } else if (outcome.failure != null) {
            setMessage(message, context.getString(R.string.sync_failed, userErrorText(context, outcome.failure)))
        } else {
            // With no failure, the directory was recreated and the sync succeeded.
            setMessage(message, context.getString(R.string.remote_dir_recreated_sync_ok))
        }
    } finally {
        setSyncBusy(syncBusy, false)
    }
}
