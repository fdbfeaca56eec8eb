/*
 * Renders a sync target's connection card from caller-owned MutableState values, switching between
 * a read-only summary and an edit form. Every field, the configured/editing flags and the
 * testing/saving flags are hoisted, so they outlive this composable and can be shared with the
 * caller. Test and Save each launch a coroutine on the given scope, build the same nine arguments
 * from the current field text, and hand them to the caller's suspend callbacks. Outcomes and
 * errors are reported only through onMessage, and a successful save switches the card back to
 * summary mode.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the host/port configuration card: a summary while configured, the edit form otherwise.
@Composable
internal fun ColumnScope.SyncSettingsPageHostPortConfigCard(
    title: String,
    supportsFtpMode: Boolean,
    supportsKeyAuth: Boolean,
    host: MutableState<String>,
    port: MutableState<String>,
    username: MutableState<String>,
    privateKey: MutableState<String>,
    passphrase: MutableState<String>,
    password: MutableState<String>,
    remoteDir: MutableState<String>,
    maxBackups: MutableState<String>,
    configured: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    ftpMode: MutableState<String>,
    useKeyAuth: MutableState<Boolean>,
    scope: CoroutineScope,
    onTest: suspend (String, Int, String, String, String, Int, String, String, String) -> Unit,
    defaultPort: Int,
    onMessage: (String) -> Unit,
    context: Context,
    onSave: suspend (String, Int, String, String, String, Int, String, String, String) -> Unit,
    testing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // Summary mode needs both flags: configured alone is not enough, because Edit sets editing
        // to true and that routes back to the form below.
        if (configured.value && !editing.value) {
            Text(
                stringResource(R.string.host_label, host.value),
                color = LuminColors.accent,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.user_label, username.value),
                color = LuminColors.accent,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.directory_label, remoteDir.value),
                color = LuminColors.accent,
                style = MaterialTheme.typography.bodySmall,
            )
            // The mode row appears only for targets that support FTP modes. Any ftpMode other than
            // "plain" shows the explicit-FTPS text in the accent colour; only "plain" uses the
            // danger colour.
            if (supportsFtpMode) {
                Text(
                    stringResource(
                        R.string.mode_label,
                        if (ftpMode.value == "plain") {
                            stringResource(R.string.plain_ftp_unsafe)
                        } else {
                            stringResource(R.string.explicit_ftps_recommended)
                        },
                    ),
                    color = if (ftpMode.value == "plain") LuminColors.danger else LuminColors.accent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This checks whether the stored key text is non-blank, not the useKeyAuth toggle, so
            // a leftover key still shows the key label even after switching to password.
            if (supportsKeyAuth && privateKey.value.isNotBlank()) {
                Text(
                    stringResource(R.string.auth_key_label),
                    color = LuminColors.accent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Clicking Edit only sets editing; configured stays true. That keeps the Cancel button
            // below available to return to the summary without saving.
            LuminPrimaryButton(
                onClick = { editing.value = true },
                content = { Text(stringResource(R.string.edit)) },
            )
        } else {
            // The form branch runs when nothing is configured yet or while editing. The chips
            // write fixed strings, so an ftpMode value other than "explicit_tls" or "plain" leaves
            // neither chip selected.
            if (supportsFtpMode) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = ftpMode.value == "explicit_tls",
                        onClick = { ftpMode.value = "explicit_tls" },
                        label = { Text(stringResource(R.string.explicit_ftps_recommended)) },
                    )
                    FilterChip(
                        selected = ftpMode.value == "plain",
                        onClick = { ftpMode.value = "plain" },
                        label = { Text(stringResource(R.string.plain_ftp_unsafe)) },
                    )
                }
                if (ftpMode.value == "plain") {
                    Text(
                        stringResource(R.string.plain_ftp_warning),
                        color = LuminColors.danger,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            OutlinedTextField(
                value = host.value,
                onValueChange = { host.value = it },
                label = { Text(stringResource(R.string.host_label_status)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Non-digits are dropped on every keystroke, so "21a2" becomes "212". The field can
            // still be blank or too large for Int; the click handlers deal with both cases.
            OutlinedTextField(
                value = port.value,
                onValueChange = { v -> port.value = v.filter { it.isDigit() } },
                label = { Text(stringResource(R.string.port_label)) },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = { Text(stringResource(R.string.username_status)) },
                modifier = Modifier.fillMaxWidth(),
            )
            if (supportsKeyAuth) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = !useKeyAuth.value,
                        onClick = { useKeyAuth.value = false },
                        label = { Text(stringResource(R.string.password_label)) },
                    )
                    FilterChip(
                        selected = useKeyAuth.value,
                        onClick = { useKeyAuth.value = true },
                        label = { Text(stringResource(R.string.ssh_key)) },
                    )
                }
            }
            // Only one credential set is shown at a time. The hidden fields keep their text; the
            // click handlers choose what to send.
            if (supportsKeyAuth && useKeyAuth.value) {
                OutlinedTextField(
                    value = privateKey.value,
                    onValueChange = { privateKey.value = it },
                    label = { Text(stringResource(R.string.private_key_pem)) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
                OutlinedTextField(
                    value = passphrase.value,
                    onValueChange = { passphrase.value = it },
                    label = { Text(stringResource(R.string.key_passphrase)) },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                )
            } else {
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text(stringResource(R.string.password_label)) },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
            OutlinedTextField(
                value = remoteDir.value,
                onValueChange = { remoteDir.value = it },
                label = { Text(stringResource(R.string.remote_directory)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // This field also keeps digits only. A blank value is sent as 0.
            OutlinedTextField(
                value = maxBackups.value,
                onValueChange = { v -> maxBackups.value = v.filter { it.isDigit() } },
                label = { Text(stringResource(R.string.max_backups)) },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // testing is set before launching so both buttons disable on the next
                // recomposition, which stops a second click from starting another coroutine.
                LuminSecondaryButton(
                    onClick = {
                        testing.value = true
                        scope.launch {
                            try {
                                // A blank port becomes defaultPort. A digit string that overflows
                                // Int, such as "99999999999", makes toIntOrNull return null and
                                // also falls back to defaultPort.
                                val v = port.value.ifBlank { defaultPort.toString() }
                                // Arguments in order: host, port, username, password, remote dir,
                                // max backups, private key, passphrase, ftp mode. useKeyAuth
                                // blanks the unused credentials, so key auth sends an empty
                                // password and password auth sends an empty key and passphrase.
                                onTest(
                                    host.value,
                                    v.toIntOrNull() ?: defaultPort,
                                    username.value,
                                    if (useKeyAuth.value) "" else password.value,
                                    remoteDir.value,
                                    maxBackups.value.toIntOrNull() ?: 0,
                                    if (useKeyAuth.value) privateKey.value else "",
                                    if (useKeyAuth.value) passphrase.value else "",
                                    ftpMode.value,
                                )
                                onMessage("$title connection ok")
                            } catch (e: Exception) {
                                // Any exception from the callback becomes a message. The exception
                                // text is used if present, otherwise the class's simple name.
                                onMessage(e.message ?: e.javaClass.simpleName)
                            } finally {
                                // finally re-enables the buttons whether the test succeeded or
                                // threw.
                                testing.value = false
                            }
                        }
                    },
                    enabled = !testing.value && !saving.value,
                    content = { HostPortConfigCardButtonContent(testing).invoke(this) },
                )
                // Save builds its arguments exactly like Test, so a change to the argument order
                // or fallbacks must be made in both handlers.
                LuminPrimaryButton(
                    onClick = {
                        saving.value = true
                        scope.launch {
                            try {
                                val v = port.value.ifBlank { defaultPort.toString() }
                                onSave(
                                    host.value,
                                    v.toIntOrNull() ?: defaultPort,
                                    username.value,
                                    if (useKeyAuth.value) "" else password.value,
                                    remoteDir.value,
                                    maxBackups.value.toIntOrNull() ?: 0,
                                    if (useKeyAuth.value) privateKey.value else "",
                                    if (useKeyAuth.value) passphrase.value else "",
                                    ftpMode.value,
                                )
                                // The flags change only after onSave returns without throwing,
                                // which switches the card to summary mode. A failed save keeps the
                                // form and everything typed into it.
                                configured.value = true
                                editing.value = false
                                // This uses context.getString instead of stringResource because
                                // the code runs inside a coroutine, outside composition.
                                val savedMsg = context.getString(R.string.backup_local_ok)
                                onMessage(title + " " + savedMsg)
                            } catch (e: Exception) {
                                onMessage(e.message ?: e.javaClass.simpleName)
                            } finally {
                                // saving is cleared in finally, so a thrown save does not leave
                                // both buttons disabled.
                                saving.value = false
                            }
                        }
                    },
                    enabled = !saving.value && !testing.value,
                    content = { HostPortConfigSaveLabel(saving) },
                )
            }
            // Cancel is shown only while the editing flag is set, which the Edit button does. It
            // just clears editing, so values changed in the form stay in the shared state and are
            // not rolled back.
            if (editing.value) {
                LuminSecondaryButton(
                    onClick = { editing.value = false },
                    enabled = !testing.value && !saving.value,
                    content = { Text(stringResource(R.string.cancel)) },
                )
            }
        }
    }
}
