/*
 * Runs one automatic sync pass, then hands its result to the failure reporter. The restore values
 * go into SyncHelper.sync, which is wrapped by syncWithPasswordPrompt along with the shared busy
 * flag, message and recovery-password states. The sync step and the reporting step read and write
 * the same Compose state objects. A non-null outcome is passed to applySyncOutcome with the data
 * states, and the reporter is called afterwards in every case.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

        /**
         * The restore* parameters are handed unchanged to each SyncHelper.sync call. The
         * MutableState parameters are shared objects, so any change made through them reaches
         * every holder of the same state.
         */
        internal suspend fun autoSyncAndReport(
            store: LocalStore,
            restoreConns: List<Connection>,
            restoreCreds: List<Credential>,
            restoreQuick: String,
            restoreProxies: List<ProxyNode>,
            restoreAiProviders: String,
            restoreAiGlobalSettings: String,
            recoveryPasswordFailedMessage: String,
            syncBusy: MutableState<Boolean>,
            connections: MutableState<List<Connection>>,
            credentials: MutableState<List<Credential>>,
            quickCommandsRaw: MutableState<String>,
            proxyNodes: MutableState<List<ProxyNode>>,
            aiProvidersRaw: MutableState<String>,
            aiGlobalSettingsRaw: MutableState<String>,
            recoveryPasswordAttempt: MutableState<Int>,
            recoveryPasswordInput: MutableState<String>,
            pendingRecoveryPasswordSync: MutableState<CompletableDeferred<String>>,
            message: MutableState<String>,
            context: Context,
            pendingRemoteDirMissingError: MutableState<String>,
            scope: CoroutineScope,
            pendingRemoteDirRecreate: MutableState<() -> Unit>,
            pendingRemoteDirRetry: MutableState<() -> Unit>,
            pendingRemoteDirCancel: MutableState<() -> Unit>,
        ) {
        // Two actions are supplied: a plain sync and one that adds a password as the last
        // argument. They pass identical store and restore values otherwise, so a change to the
        // sync inputs has to be made in both lambdas.
        val outcome = syncWithPasswordPrompt(
            failedMessage = recoveryPasswordFailedMessage,
            busy = syncBusy,
            connections = connections,
            credentials = credentials,
            quickCommands = quickCommandsRaw,
            proxies = proxyNodes,
            aiProviders = aiProvidersRaw,
            aiGlobalSettings = aiGlobalSettingsRaw,
            passwordAttempt = recoveryPasswordAttempt,
            passwordInput = recoveryPasswordInput,
            pendingPassword = pendingRecoveryPasswordSync,
            message = message,
            action = {
                SyncHelper.sync(store, restoreConns, restoreCreds, restoreQuick, restoreProxies, restoreAiProviders, restoreAiGlobalSettings)
            },
            actionWithPassword = { password ->
                SyncHelper.sync(
                    store,
                    restoreConns,
                    restoreCreds,
                    restoreQuick,
                    restoreProxies,
                    restoreAiProviders,
                    restoreAiGlobalSettings,
                    password
                )
            },
        )
        // A null outcome only skips this apply step; execution still reaches the report call
        // below.
        if (outcome != null) {
            applySyncOutcome(
                store,
                connections,
                credentials,
                proxyNodes,
                quickCommandsRaw,
                aiProvidersRaw,
                aiGlobalSettingsRaw,
                outcome
            )
        }
        // Runs unconditionally, with outcome passed as lastAutomaticFailure even when it is null.
        // The remote-directory recreate, retry and cancel holders and the coroutine scope are used
        // only by this call.
        reportAutomaticSyncFailure(
            context = context,
            installedSyncMessage = message,
            store = store,
            connections = connections,
            credentials = credentials,
            quickCommands = quickCommandsRaw,
            proxies = proxyNodes,
            aiProviders = aiProvidersRaw,
            aiGlobalSettings = aiGlobalSettingsRaw,
            pendingRemoteDirMissingError = pendingRemoteDirMissingError,
            remoteDirMissingScope = scope,
            syncBusy = syncBusy,
            pendingRemoteDirMissingRecreateAction = pendingRemoteDirRecreate,
            pendingRemoteDirMissingRetryAction = pendingRemoteDirRetry,
            pendingRemoteDirMissingCancelAction = pendingRemoteDirCancel,
            recoveryPasswordFailedMessage = recoveryPasswordFailedMessage,
            passwordAttempt = recoveryPasswordAttempt,
            passwordInput = recoveryPasswordInput,
            pendingPassword = pendingRecoveryPasswordSync,
            lastAutomaticFailure = outcome,
        )
        }
