/*
 * Shows a button that pushes the local connections, credentials, quick commands, proxy nodes and
 * AI settings through SyncHelper.resetRecoveryPassword under the given password. A click sets the
 * shared passwordChanging flag, which disables the button and swaps its label, then runs the reset
 * in a coroutine on scope. On success the returned snapshot is handed to onSynced and the pending
 * reset and draft state are cleared. Either way a localized message goes to onMessage and the flag
 * is lowered.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Overwrites the cloud data with the local data, using the given recovery password.
@Composable
internal fun ResetOverwriteButton(
    scope: CoroutineScope,
    store: LocalStore,
    password: String,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    trustInteraction: SyncTrustInteraction,
    onSynced: (List<Connection>, List<Credential>, String, List<ProxyNode>, String, String) -> Unit,
    onMessage: (String) -> Unit,
    context: Context,
    passwordChanging: MutableState<Boolean>,
    pendingRecoveryPasswordReset: MutableState<String?>,
    recoveryPasswordDraft: MutableState<String>
) {
    TextButton(
        onClick = {
            passwordChanging.value = true
            scope.launch {
                // Wraps the reset so that an exception from it lands in onFailure instead of
                // escaping the coroutine, which lets the flag reset below still run.
                runCatching {
                    SyncHelper.resetRecoveryPassword(
                        store,
                        password,
                        connections,
                        credentials,
                        quickCommandsRaw,
                        proxyNodes,
                        aiProvidersRaw,
                        aiGlobalSettingsRaw,
                        trustInteraction
                    )
                }.onSuccess { snapshot ->
                    onSynced(
                        snapshot.connections,
                        snapshot.credentials,
                        snapshot.quickCommands,
                        snapshot.proxyNodes,
                        snapshot.aiProvidersRaw,
                        snapshot.aiGlobalSettingsRaw
                    )
                    // Clears the pending reset and the draft only after success, so a failed
                    // attempt keeps both for a retry.
                    pendingRecoveryPasswordReset.value = null
                    recoveryPasswordDraft.value = ""
                    // The message reads as cleared when the password is blank after trimming and
                    // as saved otherwise; for example, "  " gives recovery_password_cleared.
                    onMessage(
                        context.getString(
                            if (password.trim().isBlank()) R.string.recovery_password_cleared else R.string.recovery_password_saved
                        )
                    )
                }.onFailure { e ->
                    onMessage(
                        context.getString(
                            if (password.isBlank()) R.string.clear_recovery_password_failed else R.string.save_recovery_password_failed,
                            userErrorText(context, e)
                        )
                    )
                }
                // Runs after either branch, which re-enables the button and restores its label.
                passwordChanging.value = false
            }
        },
        enabled = !passwordChanging.value
    ) {
        Text(
            stringResource(
                if (passwordChanging.value) R.string.resetting else R.string.overwrite_cloud_with_local_data
            )
        )
    }
}
