/*
 * Renders a WebDAV settings card that switches between a read-only summary of the saved config and
 * an editable form. The caller owns the form text, the busy flags and a revision counter as
 * MutableState, so edits made here are visible to the caller and outlive this composable's
 * recompositions. Test launches testWebDavConnection in the supplied scope, while Save writes a
 * WebDavConfig to the store synchronously, bumps revision and leaves edit mode. Test, Save and
 * Cancel are all disabled while either testing or saving is true.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.toIntOrNull

@Composable
internal fun WebDavConfigCardContent(
    configured: Boolean,
    editing: Boolean,
    cfg: WebDavConfig,
    onEditingChange: (Boolean) -> Unit,
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    remotePath: MutableState<String>,
    maxBackups: MutableState<String>,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    context: Context,
    store: LocalStore,
    testing: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    revision: MutableState<Int>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("WebDAV", style = MaterialTheme.typography.titleMedium)
        // The summary appears only when a config exists and editing is false; in every other case
        // the form is shown, including first-time setup. The summary reads from cfg rather than
        // from the text states, so unsaved edits never show up here.
        if (configured && !editing) {
            Text(
                stringResource(R.string.endpoint, cfg.url),
                style = MaterialTheme.typography.bodySmall,
                color = LuminColors.accent,
            )
            Text(
                stringResource(R.string.user_label, cfg.username),
                style = MaterialTheme.typography.bodySmall,
                color = LuminColors.accent,
            )
            Text(
                stringResource(R.string.directory_label, cfg.remotePath),
                style = MaterialTheme.typography.bodySmall,
                color = LuminColors.accent,
            )
            // This only flips editing. The text states are not reloaded from cfg, so they keep
            // whatever values the caller put in them.
            LuminPrimaryButton(
                onClick = { onEditingChange(true) },
                content = { Text(stringResource(R.string.modify)) },
            )
        } else {
            OutlinedTextField(
                value = url.value,
                onValueChange = { url.value = it },
                label = { Text(stringResource(R.string.server_url)) },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = { Text(stringResource(R.string.username)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // The masking is purely visual; password.value still holds the plain text that is
            // passed to the test and saved.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(stringResource(R.string.password)) },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedTextField(
                value = remotePath.value,
                onValueChange = { remotePath.value = it },
                label = { Text(stringResource(R.string.remote_path_hint)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Non-digits are dropped as the user types, so "1a2" becomes "12". At save time, an
            // empty field or a number too large for Int makes toIntOrNull return null, and 0 is
            // stored.
            OutlinedTextField(
                value = maxBackups.value,
                onValueChange = { maxBackups.value = it.filter(Char::isDigit) },
                label = { Text(stringResource(R.string.max_backups_hint)) },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                LuminSecondaryButton(
                    onClick = {
                        testing.value = true
                        scope.launch {
                            testWebDavConnection(
                                url,
                                username,
                                password,
                                remotePath,
                                onMessage,
                                context,
                                testing,
                            )
                        }
                    },
                    enabled = !testing.value && !saving.value,
                    content = { TestButtonLabel(testing) },
                )
                LuminPrimaryButton(
                    onClick = {
                        saving.value = true
                        store.saveWebDavConfig(
                            WebDavConfig(
                                url.value,
                                username.value,
                                password.value,
                                remotePath.value,
                                maxBackups.value.toIntOrNull() ?: 0,
                            ),
                        )
                        revision.value += 1
                        onEditingChange(false)
                        onMessage(context.getString(R.string.webdav_config_saved))
                        saving.value = false
                    },
                    enabled = !testing.value && !saving.value,
                    content = { Text(stringResource(R.string.save)) },
                )
            }
            // Cancel appears only while editing. When nothing is configured and editing is false,
            // the form has no Cancel button. Cancel does not restore the text states.
            if (editing) {
                LuminSecondaryButton(
                    onClick = { onEditingChange(false) },
                    enabled = !testing.value && !saving.value,
                    content = { Text(stringResource(R.string.cancel)) },
                )
            }
        }
    }
}
