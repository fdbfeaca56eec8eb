/*
 * Runs a settings-page sync. It first previews tombstone (deletion) conflicts, then either merges
 * at once, waits for the user to confirm a delete conflict, offers to recreate a missing remote
 * directory, or asks whether to continue after a failed preview. Dialogs work through MutableState
 * slots that hold callbacks, and each callback completes a CompletableDeferred that the suspended
 * code awaits. syncing is cleared before each prompt and set again when work resumes. Every
 * successful path sends the merged data through onSynced, reloads tombstone stats from the store
 * and reports through onMessage.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller is expected to have set syncing to true already, because the direct-merge path at the
 * end never sets it. The receiver scope is what gets passed on as runMergeSync's scope argument.
 */
internal suspend fun CoroutineScope.syncSettingsPageSync(
    context: Context,
    onMessage: (String) -> Unit,
    onSynced: (connections: List<Connection>, credentials: List<Credential>, quickCommandsRaw: String, proxyNodes: List<ProxyNode>, aiProvidersRaw: String, aiGlobalSettingsRaw: String) -> Unit,
    store: LocalStore,
    interaction: SyncTrustInteraction,
    syncing: MutableState<Boolean>,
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
        trustPreflight: suspend () -> SyncHelper.SyncOutcome,
        wrongPasswordPreflight: suspend (suspect: String) -> SyncHelper.SyncOutcome
    ) -> SyncHelper.SyncOutcome?,
    pageScope: CoroutineScope,
    pendingSyncDeleteContinue: MutableState<(() -> Unit)?>,
    pendingSyncDeletePreview: MutableState<SyncHelper.TombstoneConflictPreview?>,
) {
    // runCatching turns any Throwable from the preview into previewError instead of letting it
    // propagate out of this function.
    val previewResult = runCatching {
        SyncHelper.previewTombstoneConflicts(store, interaction)
    }
    val preview = previewResult.getOrNull()
    val previewError = previewResult.exceptionOrNull()
    if (previewError != null) {
        syncing.value = false
        // Null parts are dropped before joining. For example, a message "HTTP 404" and user text
        // "Not found" give "HTTP 404 | Not found". The word-bounded regex below matches that text,
        // but it would not match "4041".
        val text = listOfNotNull(previewError.message, userErrorText(context, previewError)).joinToString(" | ")
        // Besides looksLikeMissingRemoteDir, any text holding 404 as a whole number, the listing
        // marker or "WebDAV" is treated as a missing remote directory and offered for recreation.
        val missingRemote = SyncHelper.looksLikeMissingRemoteDir(previewError) ||
            text.contains(Regex("\\b404\\b")) ||
            text.contains("列表失败") || text.contains("WebDAV")
        if (missingRemote) {
            // Only the first completion counts, because later complete calls return false. If the
            // UI never invokes either callback, this coroutine stays suspended at await.
            val recreateConfirmed = CompletableDeferred<Boolean>()
            pendingRemoteDirMissingError.value = text
            pendingRemoteDirRecreate.value = { recreateConfirmed.complete(true) }
            pendingRemoteDirCancel.value = { recreateConfirmed.complete(false) }
            // On cancel, nothing is uploaded or merged, and syncing stays false.
            if (!recreateConfirmed.await()) return
            syncing.value = true
            // A thrown exception is wrapped as an "error" outcome that carries the unchanged local
            // data. This lets the code below handle thrown and returned failures in the same way.
            val created = runCatching {
                SyncHelper.ensureRemoteDirAndUploadLocal(
                    store, connections, credentials, quickCommandsRaw,
                    proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, interaction
                )
            }.getOrElse { e ->
                SyncHelper.SyncOutcome(
                    "error", connections, credentials, quickCommandsRaw,
                    proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw,
                    failure = e
                )
            }
            syncing.value = false
            val createFailure = created.failure
            // Only a failure whose action is "error" counts as a failed recreation. A failure with
            // any other action still applies the returned data and then shows sync_failed.
            if (createFailure != null && created.action == "error") {
                onMessage(context.getString(
                    R.string.recreate_remote_dir_failed,
                    userErrorText(context, createFailure)
                ))
            } else {
                onSynced(
                    created.mergedConnections, created.mergedCredentials, created.mergedQuickCommands,
                    created.mergedProxyNodes, created.aiProvidersRaw, created.aiGlobalSettingsRaw
                )
                // Stats are reloaded after onSynced, so the counter reflects any tombstones the
                // upload wrote.
                tombstoneStats.value = store.loadTombstoneStats()
                if (createFailure != null) {
                    onMessage(context.getString(
                        R.string.sync_failed,
                        userErrorText(context, createFailure)
                    ))
                } else {
                    onMessage(context.getString(R.string.remote_dir_recreated_sync_ok))
                }
            }
            return
        } else {
            // 未知错误：弹窗让用户确认是否继续合并（跳过墓碑删除保护）
            val previewConfirmed = CompletableDeferred<Boolean>()
            // Continue and cancel share one deferred, so whichever the dialog invokes first
            // decides the result.
            pendingPreviewFailedContinue.value = { previewConfirmed.complete(true) }
            pendingPreviewFailedCancel.value = { previewConfirmed.complete(false) }
            pendingPreviewFailedMessage.value = context.getString(
                R.string.sync_preview_failed_continue,
                userErrorText(context, previewError)
            )
            // Declining leaves syncing false and applies no data.
            if (!previewConfirmed.await()) return
            syncing.value = true
            runMergeSync(
                onSync, context, this, onMessage, onSynced, store,
                connections, credentials, quickCommandsRaw, proxyNodes,
                aiProvidersRaw, aiGlobalSettingsRaw, interaction, syncing,
                pendingRemoteDirMissingError, pendingRemoteDirRecreate, pendingRemoteDirCancel, tombstoneStats
            )
            return
        }
    }
    // A preview without conflicts, or a null preview, falls through to the direct merge below.
    if (preview?.hasConflicts == true) {
        // 暂时隐藏 loading，等用户在弹窗里确认或取消
        syncing.value = false
        // The callback itself does not suspend. It relaunches the merge in pageScope after this
        // function has already returned, so the merge is not tied to the caller's coroutine.
        pendingSyncDeleteContinue.value = {
            syncing.value = true
            pageScope.launch {
                runMergeSync(
                    onSync, context, this@syncSettingsPageSync, onMessage, onSynced, store,
                    connections, credentials, quickCommandsRaw, proxyNodes,
                    aiProvidersRaw, aiGlobalSettingsRaw, interaction, syncing,
                    pendingRemoteDirMissingError, pendingRemoteDirRecreate, pendingRemoteDirCancel, tombstoneStats
                )
            }
        }
        // The preview is published after the continue callback is stored, so the callback is
        // already in place when the preview becomes visible.
        pendingSyncDeletePreview.value = preview
        return
    }
    // This is reached only with no preview error and no conflicts. syncing is still whatever the
    // caller set.
    runMergeSync(
        onSync, context, this, onMessage, onSynced, store,
        connections, credentials, quickCommandsRaw, proxyNodes,
        aiProvidersRaw, aiGlobalSettingsRaw, interaction, syncing,
        pendingRemoteDirMissingError, pendingRemoteDirRecreate, pendingRemoteDirCancel, tombstoneStats
    )
}

/**
 * onSync receives two preflights: a normal autoSync and a recovery-password sync that takes the
 * suspect string. It decides which one runs, and it may return null.
 */
private suspend fun runMergeSync(
    onSync: suspend (trustPreflight: suspend () -> SyncHelper.SyncOutcome, wrongPasswordPreflight: suspend (suspect: String) -> SyncHelper.SyncOutcome) -> SyncHelper.SyncOutcome?,
    context: Context,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    onSynced: (List<Connection>, List<Credential>, String, List<ProxyNode>, String, String) -> Unit,
    store: LocalStore,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    interaction: SyncTrustInteraction,
    syncing: MutableState<Boolean>,
    pendingRemoteDirMissingError: MutableState<String?>,
    pendingRemoteDirRecreate: MutableState<(() -> Unit)?>,
    pendingRemoteDirCancel: MutableState<(() -> Unit)?>,
    tombstoneStats: MutableState<Pair<Int, Int>>,
) {
    val outcome = onSync(
        { SyncHelper.autoSync(store, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, interaction) },
        { suspect ->
            SyncHelper.syncWithRecoveryPassword(store, suspect, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, interaction)
        }
    )
    // syncing is cleared before any dialog or message, so the loading state is gone while the user
    // decides.
    syncing.value = false
    val failure = outcome?.failure
    if (failure != null) {
        val text = listOfNotNull(failure.message, userErrorText(context, failure)).joinToString(" | ")
        // This uses the same missing-directory heuristic as the preview path, so a 404 or WebDAV
        // error during the merge also offers recreation.
        val missingRemote = SyncHelper.looksLikeMissingRemoteDir(failure) ||
            text.contains(Regex("\\b404\\b")) ||
            text.contains("列表失败") || text.contains("WebDAV")
        // Any other failure ends with a sync_failed message and no onSynced call, so the page
        // keeps its current lists.
        if (!missingRemote) {
            onMessage(context.getString(
                R.string.sync_failed,
                userErrorText(context, failure)
            ))
            return
        }
        val recreateConfirmed = CompletableDeferred<Boolean>()
        pendingRemoteDirMissingError.value = text
        pendingRemoteDirRecreate.value = { recreateConfirmed.complete(true) }
        pendingRemoteDirCancel.value = { recreateConfirmed.complete(false) }
        // Recreation follows the same confirm, upload and report steps as the preview-error path
        // above.
        if (!recreateConfirmed.await()) return
        syncing.value = true
        val created = runCatching {
            SyncHelper.ensureRemoteDirAndUploadLocal(
                store, connections, credentials, quickCommandsRaw,
                proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, interaction
            )
        }.getOrElse { e ->
            SyncHelper.SyncOutcome(
                "error", connections, credentials, quickCommandsRaw,
                proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw,
                failure = e
            )
        }
        // syncing is cleared again before the result is reported, whether the upload succeeded or
        // not.
        syncing.value = false
        val createFailure = created.failure
        if (createFailure != null && created.action == "error") {
            onMessage(context.getString(
                R.string.recreate_remote_dir_failed,
                userErrorText(context, createFailure)
            ))
        } else {
            onSynced(
                created.mergedConnections, created.mergedCredentials, created.mergedQuickCommands,
                created.mergedProxyNodes, created.aiProvidersRaw, created.aiGlobalSettingsRaw
            )
            tombstoneStats.value = store.loadTombstoneStats()
            if (createFailure != null) {
                onMessage(context.getString(
                    R.string.sync_failed,
                    userErrorText(context, createFailure)
                ))
            } else {
                onMessage(context.getString(R.string.remote_dir_recreated_sync_ok))
            }
        }
        return
    }
    // A null outcome applies nothing and shows no message; syncing has already been cleared.
    if (outcome == null) return
    // A "skip" outcome still applies the merged lists and refreshes stats, but reports that the
    // data is already current.
    if (outcome.action == "skip") {
        onSynced(
            outcome.mergedConnections, outcome.mergedCredentials, outcome.mergedQuickCommands,
            outcome.mergedProxyNodes, outcome.aiProvidersRaw, outcome.aiGlobalSettingsRaw
        )
        tombstoneStats.value = store.loadTombstoneStats()
        onMessage(context.getString(R.string.sync_already_current))
        return
    }
    onSynced(
        outcome.mergedConnections, outcome.mergedCredentials, outcome.mergedQuickCommands,
        outcome.mergedProxyNodes, outcome.aiProvidersRaw, outcome.aiGlobalSettingsRaw
    )
    tombstoneStats.value = store.loadTombstoneStats()
    // Any other action string is put as-is into the sync_completed message.
    onMessage(context.getString(R.string.sync_completed, outcome.action))
}
