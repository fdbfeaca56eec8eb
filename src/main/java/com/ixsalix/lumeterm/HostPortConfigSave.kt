/*
 * Passes the edited connection fields to a caller-supplied save callback, then updates the form's
 * state flags and reports the result through onMessage.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun hostPortConfigSave(
    onSave: suspend (String, Int, String, String, String, Int, String, String, String) -> Unit,
    defaultPort: Int,
    host: MutableState<String>,
    port: MutableState<String>,
    username: MutableState<String>,
    useKeyAuth: MutableState<Boolean>,
    password: MutableState<String>,
    remoteDir: MutableState<String>,
    maxBackups: MutableState<String>,
    privateKey: MutableState<String>,
    passphrase: MutableState<String>,
    ftpMode: MutableState<String>,
    onMessage: (String) -> Unit,
    context: Context,
    title: String,
    configured: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    saving: MutableState<Boolean>
) {
    runCatching {
        // With key auth the password is sent empty; otherwise the key and passphrase are sent
        // empty. A non-numeric port falls back to defaultPort, and a non-numeric maxBackups such
        // as "abc" becomes 0.
        onSave(
            host.value,
            port.value.toIntOrNull() ?: defaultPort,
            username.value,
            if (useKeyAuth.value) "" else password.value,
            remoteDir.value,
            maxBackups.value.toIntOrNull() ?: 0,
            if (useKeyAuth.value) privateKey.value else "",
            if (useKeyAuth.value) passphrase.value else "",
            ftpMode.value
        )
    }.onSuccess {
        // Even after a successful save, the form counts as configured only when both host and
        // username are non-blank.
        configured.value = host.value.isNotBlank() && username.value.isNotBlank()
        editing.value = false
        onMessage(context.getString(R.string.config_saved, title))
    }.onFailure { error ->
        onMessage(context.getString(R.string.config_save_failed, title, userErrorText(context, error)))
    }
    // Reached after both the success and the failure handler, so the saving flag clears whether
    // onSave returned or threw.
    saving.value = false
}
