/*
 * Provides the management pages for credentials and proxy nodes, both built on one generic list
 * page, plus JSON export and import of local data. Each list page keeps two pieces of state: the
 * item being edited, whose fields are copied into local drafts, and the item awaiting delete
 * confirmation. Saving builds a new object from the drafts, with a random UUID when the id is
 * blank, and hands it to the caller, which owns persistence. The data page runs the document
 * pickers and writes out exportLocalData's text. It passes text it has read to importLocalData
 * only after the user confirms.
 */
package com.ixsalix.lumeterm

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Asks before a delete. */
@Composable
fun ConfirmDeleteDialog(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Confirm closes the dialog first and then runs onConfirm; callers clear their pending item in
    // onDismiss, so the dialog goes away before the delete happens.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(stringResource(R.string.delete)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** The add or edit form, shown inside the list page above the rows. */
@Composable
private fun EditPanel(title: String, canSave: Boolean, onDismiss: () -> Unit, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Shows the title, the caller's fields, and Cancel and Save in a soft panel; Save stays
    // disabled while canSave is false.
    LuminSoftPanel {
        Text(title, color = LuminColors.textPrimary, style = MaterialTheme.typography.titleMedium)
        content()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LuminSecondaryButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            LuminPrimaryButton(onClick = onSave, enabled = canSave) { Text(stringResource(R.string.save)) }
        }
    }
}

/**
 * secret masks the typed text; singleLine false lets the field grow over several lines, as the
 * private key field does.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, secret: Boolean = false, singleLine: Boolean = true) {
    OutlinedTextField(
        value, onChange, label = { Text(label) }, singleLine = singleLine, modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        shape = luminControlShape, colors = luminTextFieldColors(),
    )
}

/** A list page: header with Add, the rows (tap edits, Delete asks first), or the empty hint. */
@Composable
private fun <T> ListPage(
    title: String,
    items: List<T>,
    emptyText: String,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    label: (T) -> Pair<String, String>,
    onEdit: (T) -> Unit,
    onDelete: (T) -> Unit,
    editor: @Composable () -> Unit,
) {
    // The whole column scrolls, so the rows are drawn with a plain forEach and all of them are
    // composed at once; the editor sits between the header and the rows.
    Column(
        Modifier.fillMaxSize().background(LuminColors.surfaceBase).padding(horizontal = 16.dp, vertical = 12.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        LuminPageHeader(title = title, onBack = onBack, backContentDescription = stringResource(R.string.back)) {
            LuminPrimaryButton(onClick = onAdd) { Text(stringResource(R.string.add)) }
        }
        editor()
        if (items.isEmpty()) LuminEmptyHint(emptyText)
        // label supplies each row's title and detail line. Tapping the card edits the item, while
        // Delete only asks for confirmation through onDelete.
        items.forEach { item ->
            val (name, detail) = label(item)
            LuminCard(Modifier.fillMaxWidth().clickable { onEdit(item) }) {
                Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                        Text(name, color = LuminColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                        Text(detail, color = LuminColors.textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { onDelete(item) }) { Text(stringResource(R.string.delete), color = LuminColors.danger) }
                }
            }
        }
    }
}

/** Settings → Credentials, and ConnectionForm → Manage credentials. */
@Composable
fun CredentialsPage(credentials: List<Credential>, onBack: () -> Unit, onSave: (Credential) -> Unit, onDelete: (Credential) -> Unit) {
    // While editing is non-null the panel shows. Add sets a Credential with a blank id, which the
    // panel treats as new.
    var editing by remember { mutableStateOf<Credential?>(null) }
    var pendingDelete by remember { mutableStateOf<Credential?>(null) }
    ListPage(
        title = stringResource(R.string.credentials),
        items = credentials.sortedWith(CredentialLabelOrder()),
        emptyText = stringResource(R.string.no_credentials),
        onBack = onBack,
        onAdd = { editing = Credential(id = "") },
        label = { it.name.ifBlank { it.id } to it.username },
        onEdit = { editing = it },
        onDelete = { pendingDelete = it },
    ) {
        editing?.let { c ->
            var name by remember(c) { mutableStateOf(c.name) }
            var username by remember(c) { mutableStateOf(c.username) }
            var authMethod by remember(c) { mutableStateOf(c.authMethod) }
            var password by remember(c) { mutableStateOf(c.password) }
            var privateKey by remember(c) { mutableStateOf(c.privateKey) }
            var passphrase by remember(c) { mutableStateOf(c.passphrase) }
            EditPanel(
                title = stringResource(if (c.id.isBlank()) R.string.add_credential else R.string.edit_credential),
                canSave = username.isNotBlank() && (authMethod == "password" || privateKey.isNotBlank()),
                onDismiss = { editing = null },
                onSave = {
                    editing = null
                    onSave(Credential(c.id.ifBlank { UUID.randomUUID().toString() }, name, username, authMethod, password, privateKey, passphrase, System.currentTimeMillis()))
                },
            ) {
                Field(name, { name = it }, stringResource(R.string.display_name))
                Field(username, { username = it }, stringResource(R.string.username))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LuminChoiceChip(stringResource(R.string.password_login), authMethod == "password", { authMethod = "password" })
                    LuminChoiceChip(stringResource(R.string.private_key_login), authMethod == "privateKey", { authMethod = "privateKey" })
                }
                if (authMethod == "password") {
                    Field(password, { password = it }, stringResource(R.string.password), secret = true)
                } else {
                    Field(privateKey, { privateKey = it }, stringResource(R.string.private_key), singleLine = false)
                    Field(passphrase, { passphrase = it }, stringResource(R.string.passphrase), secret = true)
                }
            }
        }
    }
    // The confirmation names the credential, falling back to its id when the name is blank, just
    // as the row title does.
    pendingDelete?.let { c ->
        ConfirmDeleteDialog(stringResource(R.string.delete_item_confirm, c.name.ifBlank { c.id }), { onDelete(c) }, { pendingDelete = null })
    }
}

/** Settings → Proxy nodes. */
@Composable
fun ProxyNodesPage(nodes: List<ProxyNode>, onBack: () -> Unit, onSave: (ProxyNode) -> Unit, onDelete: (ProxyNode) -> Unit) {
    var editing by remember { mutableStateOf<ProxyNode?>(null) }
    var pendingDelete by remember { mutableStateOf<ProxyNode?>(null) }
    ListPage(
        title = stringResource(R.string.proxy_node_management),
        items = nodes.sortedWith(ProxyNodeNameComparator()),
        emptyText = stringResource(R.string.no_proxy_nodes),
        onBack = onBack,
        onAdd = { editing = ProxyNode(id = "") },
        label = { it.name.ifBlank { it.host } to "${it.type.uppercase()} ${it.host}:${it.port}" },
        onEdit = { editing = it },
        onDelete = { pendingDelete = it },
    ) {
        // Same draft pattern as credentials. The port is held as text, so the field can be empty
        // while it is being edited.
        editing?.let { n ->
            var name by remember(n) { mutableStateOf(n.name) }
            var type by remember(n) { mutableStateOf(n.type) }
            var host by remember(n) { mutableStateOf(n.host) }
            var port by remember(n) { mutableStateOf(n.port.toString()) }
            var username by remember(n) { mutableStateOf(n.username) }
            var password by remember(n) { mutableStateOf(n.password) }
            // Only the host is required. The port text is digits only; an empty or overflowing
            // value such as 99999999999 fails toIntOrNull and is saved as 1080.
            EditPanel(
                title = stringResource(if (n.id.isBlank()) R.string.add_proxy_node else R.string.edit_proxy_node),
                canSave = host.isNotBlank(),
                onDismiss = { editing = null },
                onSave = {
                    editing = null
                    onSave(ProxyNode(n.id.ifBlank { UUID.randomUUID().toString() }, name, type, host, port.toIntOrNull() ?: 1080, username, password, System.currentTimeMillis()))
                },
            ) {
                Field(name, { name = it }, stringResource(R.string.display_name))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chips set the type to socks5 or http, the value the row label shows in
                    // upper case.
                    LuminChoiceChip("SOCKS5", type == "socks5", { type = "socks5" })
                    LuminChoiceChip("HTTP", type == "http", { type = "http" })
                }
                Field(host, { host = it }, stringResource(R.string.proxy_host))
                // Non-digits are dropped as they are typed, so pasting 22a2 leaves 222.
                Field(port, { port = it.filter(Char::isDigit) }, stringResource(R.string.proxy_port))
                Field(username, { username = it }, stringResource(R.string.proxy_username_optional))
                Field(password, { password = it }, stringResource(R.string.proxy_password_optional), secret = true)
            }
        }
    }
    pendingDelete?.let { n ->
        ConfirmDeleteDialog(stringResource(R.string.delete_item_confirm, n.name.ifBlank { n.host }), { onDelete(n) }, { pendingDelete = null })
    }
}

/** All local data as one JSON document: servers, credentials, proxy nodes and the raw quick commands. */
fun exportLocalData(store: LocalStore): String = JSONObject()
    .put("connections", store.loadConnections().toJsonArray { it.toJson() })
    .put("credentials", store.loadCredentials().toJsonArray { it.toJson() })
    .put("proxyNodes", store.loadProxyNodes().toJsonArray { it.toJson() })
    .put("quickCommands", store.loadQuickCommandsRaw())
    .toString(2)

/** Replaces the local data with an export; false, with nothing changed, when the text is not one. */
fun importLocalData(store: LocalStore, text: String): Boolean {
    // Any failure returns false before the first save, so the store stays unchanged. Failures
    // include text that is not a JSON object, a missing or non-array key, and an entry the
    // fromJson parsers reject.
    val o = runCatching { JSONObject(text) }.getOrNull() ?: return false
    // getJSONArray and getJSONObject throw on a missing key or a wrong type; the runCatching
    // around each call below turns that into false.
    fun objects(key: String) = o.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val connections = runCatching { objects("connections").map(Connection::fromJson) }.getOrNull() ?: return false
    val credentials = runCatching { objects("credentials").map(Credential::fromJson) }.getOrNull() ?: return false
    val proxyNodes = runCatching { objects("proxyNodes").map(ProxyNode::fromJson) }.getOrNull() ?: return false
    // Quick commands are optional and default to an empty array. Export writes them as a string,
    // and whatever string is found must still parse as a JSON array.
    val quickCommands = o.optString("quickCommands", "[]")
    if (runCatching { JSONArray(quickCommands) }.isFailure) return false
    // The saves run only after every part has been parsed and checked, in this order.
    store.saveConnections(connections)
    store.saveCredentials(credentials)
    store.saveProxyNodes(proxyNodes)
    store.saveQuickCommandsRaw(quickCommands)
    return true
}

/** Settings → Data management: export to and import from a JSON file through the document pickers. */
@Composable
fun DataManagementPage(store: LocalStore, onBack: () -> Unit, onImported: () -> Unit) {
    val context = LocalContext.current
    var message by remember { mutableStateOf<String?>(null) }
    var pendingImport by remember { mutableStateOf<String?>(null) }
    // The picker suggests a file name. Mode "wt" opens the chosen file for writing and truncates
    // it, so replacing a longer file leaves no old bytes at the end. A null stream or a write
    // error becomes the export_failed message.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) {
            message = runCatching {
                context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(exportLocalData(store).toByteArray()) }
                context.getString(R.string.data_exported)
            }.getOrElse { context.getString(R.string.export_failed, userErrorText(context, it)) }
        }
    }
    // The whole file is read and decoded as UTF-8, then only held for the confirm dialog; nothing
    // is parsed or saved yet. A read failure reports the file as invalid.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() } }
                .onSuccess { pendingImport = it }
                .onFailure { message = context.getString(R.string.import_invalid) }
        }
    }
    Column(
        Modifier.fillMaxSize().background(LuminColors.surfaceBase).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LuminPageHeader(title = stringResource(R.string.data_management), onBack = onBack, backContentDescription = stringResource(R.string.back))
        LuminSettingsRow(stringResource(R.string.export_data), stringResource(R.string.export_data_hint)) { exportLauncher.launch("lumeterm-data.json") }
        LuminSettingsRow(stringResource(R.string.import_data), stringResource(R.string.import_data_hint)) { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) }
        message?.let { Text(it, color = LuminColors.textSecondary, style = MaterialTheme.typography.bodyMedium) }
    }
    // The dialog clears pendingImport before importing, so it closes either way. onImported runs
    // only when importLocalData returns true, which lets the caller reload its lists.
    pendingImport?.let { text ->
        AlertDialog(
            onDismissRequest = { pendingImport = null },
            text = { Text(stringResource(R.string.import_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    pendingImport = null
                    message = if (importLocalData(store, text)) {
                        onImported()
                        context.getString(R.string.data_imported)
                    } else {
                        context.getString(R.string.import_invalid)
                    }
                }) { Text(stringResource(R.string.import_data)) }
            },
            dismissButton = { TextButton(onClick = { pendingImport = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
