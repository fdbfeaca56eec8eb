/*
 * Renders the R2 card body from state the caller owns: every form field, the testing and saving
 * flags and the revision counter are MutableState holders that are passed in, and this class only
 * reads and writes them. The summary branch reads the saved cfg, while the form branch edits the
 * holders directly. Test hands the holders to r2ConfigTest on the given scope. Save builds an
 * R2Config from the holders, persists it through store, bumps revision and leaves edit mode. The
 * shared testing and saving flags disable every action button while either is set.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

/**
 * Body of the R2 configuration card: a summary of the saved settings when configured,
 * otherwise the editable form with test and save actions.
 */
class R2ConfigCardContent(
    private val configured: Boolean,
    private val editing: Boolean,
    private val cfg: R2Config,
    private val onEditingChange: (Boolean) -> Unit,
    private val accessKeyId: MutableState<String>,
    private val secretAccessKey: MutableState<String>,
    private val bucket: MutableState<String>,
    private val endpoint: MutableState<String>,
    private val region: MutableState<String>,
    private val prefix: MutableState<String>,
    private val maxBackups: MutableState<String>,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val context: Context,
    private val store: LocalStore,
    private val testing: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val revision: MutableState<Int>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so it needs a ColumnScope receiver and can
     * be called as content() inside a Column lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("R2 (S3)", style = MaterialTheme.typography.titleMedium)
                // The form appears when nothing is configured or when editing is on. For example,
                // configured=true with editing=false gives the summary, and configured=false gives
                // the form whatever editing is.
                if (configured && !editing) {
                    // The summary reads cfg rather than the holders, so unsaved edits are not
                    // shown here. The keys, region and backup count are not shown at all.
                    Text(stringResource(R.string.r2_bucket_label, cfg.bucket), color = LuminColors.accent, style = MaterialTheme.typography.bodySmall)
                    Text(stringResource(R.string.endpoint, cfg.endpoint), color = LuminColors.accent, style = MaterialTheme.typography.bodySmall)
                    Text(stringResource(R.string.prefix_label, cfg.prefix), color = LuminColors.accent, style = MaterialTheme.typography.bodySmall)
                    // This only switches editing on. The fields keep whatever the holders already
                    // contain.
                    LuminPrimaryButton(onClick = { onEditingChange(true) }, content = { Text(stringResource(R.string.modify)) })
                } else {
                    // Each field writes the raw input into its holder without trimming or
                    // validation.
                    OutlinedTextField(value = accessKeyId.value, onValueChange = { accessKeyId.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Access Key ID") })
                    // The mask only affects display. The holder keeps the plain text.
                    OutlinedTextField(value = secretAccessKey.value, onValueChange = { secretAccessKey.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Secret Access Key") }, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(value = bucket.value, onValueChange = { bucket.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Bucket") })
                    OutlinedTextField(value = endpoint.value, onValueChange = { endpoint.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Endpoint") })
                    OutlinedTextField(value = region.value, onValueChange = { region.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Region") })
                    OutlinedTextField(value = prefix.value, onValueChange = { prefix.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.prefix)) })
                    // Only digits are kept for the backup count
                    OutlinedTextField(value = maxBackups.value, onValueChange = { maxBackups.value = it.filter { c -> c.isDigit() } }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.max_backups)) })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // testing is set before the launch so both buttons disable at once. This
                        // handler never clears it; r2ConfigTest receives the state.
                        LuminSecondaryButton(onClick = {
                            testing.value = true
                            scope.launch { r2ConfigTest(accessKeyId, secretAccessKey, bucket, endpoint, region, prefix, onMessage, context, testing) }
                        }, enabled = !testing.value && !saving.value, content = { R2ConfigTestLabel(testing) })
                        // Save does not require a passed test. An empty or overflowing count
                        // becomes 0: "" or "99999999999" gives null from toIntOrNull, so the value
                        // is 0, and "12" gives 12. revision is incremented after the store write
                        // so the caller can see that a save happened.
                        LuminPrimaryButton(onClick = {
                            saving.value = true
                            val config = R2Config(accessKeyId.value, secretAccessKey.value, bucket.value, endpoint.value, region.value, prefix.value, maxBackups.value.toIntOrNull() ?: 0)
                            store.saveR2Config(config)
                            revision.value++
                            onEditingChange(false)
                            onMessage(context.getString(R.string.r2_config_saved))
                            saving.value = false
                        }, enabled = !testing.value && !saving.value, content = { Text(stringResource(R.string.save)) })
                    }
                    // Cancel exists only in edit mode, so first-time setup has no cancel. It
                    // leaves the holders as edited and does not restore them from cfg.
                    if (editing) LuminSecondaryButton(onClick = { onEditingChange(false) }, enabled = !testing.value && !saving.value, content = { Text(stringResource(R.string.cancel)) })
                }
            }
    }
}
