/*
 * Shows a full-screen form for adding or editing a connection, with basic fields, an
 * authentication section, a proxy section and one advanced switch. Each editable value is a
 * remembered string or flag seeded from the passed-in connection and keyed by unsavedEditKey, so
 * the form refills when a different connection arrives. canSave is recomputed on every
 * recomposition and enables the header's save button. Pressing that button runs submit, which
 * builds a fresh Connection from the current state and passes it to onSave. Back navigation only
 * calls onCancel.
 */
package com.ixsalix.lumeterm

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * A null connection, or one with a blank id, is treated as new and gets a "new" title and a
 * generated id on save. credentials, proxyNodes and groups are only read to fill dropdowns and
 * resolve the selected ids.
 */
@Composable
fun ConnectionForm(
    connection: Connection?,
    credentials: List<Credential>,
    proxyNodes: List<ProxyNode>,
    groups: List<String>,
    onCancel: () -> Unit,
    onManageCredentials: () -> Unit,
    onSave: (Connection) -> Unit,
) {
    // System back is routed to onCancel, the same callback as the header's back button, so leaving
    // this way discards all edits.
    BackHandler(onBack = onCancel)
    // Form state is reset whenever this key changes (a different connection is being edited).
    val unsavedEditKey = if (connection?.id.isNullOrBlank()) {
        "new|${connection?.host}|${connection?.port}|${connection?.username}|${connection?.name}|${connection?.lastModified}|${connection?.credentialId}|${connection?.proxyNodeId}"
    } else {
        // For a stored connection only its id is the key, so a new Connection object with the same
        // id keeps what the user has typed. An unsaved draft joins several of its fields instead,
        // so a change to any of them resets the form. With a null connection every part renders as
        // "null", so the key stays constant.
        connection?.id.orEmpty()
    }
    var name by remember(unsavedEditKey) { mutableStateOf(connection?.name.orEmpty()) }
    var host by remember(unsavedEditKey) { mutableStateOf(connection?.host.orEmpty()) }
    // The port is held as text for the field. A null port starts as "22".
    var port by remember(unsavedEditKey) { mutableStateOf((connection?.port ?: 22).toString()) }
    var username by remember(unsavedEditKey) { mutableStateOf(connection?.username.orEmpty()) }
    var group by remember(unsavedEditKey) { mutableStateOf(connection?.group.orEmpty()) }
    // The menu-open flags are remembered without the key, so an open menu stays open across a key
    // change.
    var groupMenuOpen by remember { mutableStateOf(false) }
    var password by remember(unsavedEditKey) { mutableStateOf(connection?.password.orEmpty()) }
    // A missing auth method starts as "password", the value the chips, canSave and the visible
    // fields compare against.
    var authMethod by remember(unsavedEditKey) { mutableStateOf(connection?.authMethod ?: "password") }
    var privateKey by remember(unsavedEditKey) { mutableStateOf(connection?.privateKey.orEmpty()) }
    var passphrase by remember(unsavedEditKey) { mutableStateOf(connection?.passphrase.orEmpty()) }
    var credentialId by remember(unsavedEditKey) { mutableStateOf(connection?.credentialId.orEmpty()) }
    // Credential mode starts on exactly when the connection already references a non-blank
    // credential id.
    var useCredential by remember(unsavedEditKey) { mutableStateOf(!connection?.credentialId.isNullOrBlank()) }
    var credentialMenuOpen by remember { mutableStateOf(false) }
    var proxyMode by remember(unsavedEditKey) {
        // Stored "direct" and "none" both become the blank mode that the no-proxy chip selects.
        // For example, "direct" turns into "", and saving writes "" back.
        mutableStateOf(connection?.proxyMode?.takeUnless { it == "direct" || it == "none" }.orEmpty())
    }
    var proxyNodeId by remember(unsavedEditKey) { mutableStateOf(connection?.proxyNodeId.orEmpty()) }
    var proxyType by remember(unsavedEditKey) { mutableStateOf(connection?.proxyType ?: "socks5") }
    var proxyHost by remember(unsavedEditKey) { mutableStateOf(connection?.proxyHost.orEmpty()) }
    // The proxy port defaults to "1080" when unset. Like port, it is kept as text.
    var proxyPort by remember(unsavedEditKey) { mutableStateOf((connection?.proxyPort ?: 1080).toString()) }
    var proxyUsername by remember(unsavedEditKey) { mutableStateOf(connection?.proxyUsername.orEmpty()) }
    var proxyPassword by remember(unsavedEditKey) { mutableStateOf(connection?.proxyPassword.orEmpty()) }
    var allowLegacySshRsa by remember(unsavedEditKey) { mutableStateOf(connection?.allowLegacySshRsa ?: false) }
    var proxyMenuOpen by remember { mutableStateOf(false) }
    // Looked up by id on each recomposition. This is null while no id is chosen or when the id is
    // no longer in the list, and the label composables are then given null.
    val selectedCredential = credentials.firstOrNull { it.id == credentialId }
    val selectedProxyNode = proxyNodes.firstOrNull { it.id == proxyNodeId }

    // Builds the saved object purely from current state. The id is kept if non-blank, else a
    // random UUID. Port text that is empty or overflows Int (e.g. "99999999999") falls back to 22,
    // and proxy port to 1080. Fields this form does not edit (init paths, encoding) are copied
    // from the old connection, and os is reset for new ones. Password, key and passphrase are
    // written even in credential mode. Only the fields of the active proxy mode are kept, the rest
    // are saved blank, and proxyType is forced to "http" or "socks5".
    fun submit() {
        // Computed here rather than reusing the later val, which is declared after this local
        // function.
        val isNewConnection = connection?.id.isNullOrBlank()
        onSave(Connection(
                id = connection?.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
                name = name,
                host = host,
                port = port.toIntOrNull() ?: 22,
                username = username,
                password = password,
                authMethod = authMethod,
                privateKey = privateKey,
                passphrase = passphrase,
                group = group,
                os = if (isNewConnection) "" else connection?.os.orEmpty(),
                credentialId = if (useCredential) credentialId else "",
                terminalInitPath = connection?.terminalInitPath.orEmpty(),
                fileManagerInitPath = connection?.fileManagerInitPath.orEmpty(),
                terminalEncoding = connection?.terminalEncoding.orEmpty(),
                allowLegacySshRsa = allowLegacySshRsa,
                proxyMode = proxyMode,
                proxyNodeId = if (proxyMode == "node") proxyNodeId else "",
                proxyType = if (proxyType == "http") "http" else "socks5",
                proxyHost = if (proxyMode == "custom") proxyHost else "",
                proxyPort = proxyPort.toIntOrNull() ?: 1080,
                proxyUsername = if (proxyMode == "custom") proxyUsername else "",
                proxyPassword = if (proxyMode == "custom") proxyPassword else "",
                lastModified = System.currentTimeMillis(),
            ))
    }
    // Host and username must be non-blank, and the port is not checked. Direct auth passes with a
    // password, even an empty one, or with a non-blank private key. Credential auth needs a chosen
    // id. A proxy mode needs its node id or custom host. For example, "custom" with an empty proxy
    // host keeps the save button disabled.
    val canSave = host.isNotBlank() && username.isNotBlank() &&
            ((!useCredential && (authMethod == "password" || privateKey.isNotBlank())) || (useCredential && credentialId.isNotBlank())) &&
            (proxyMode.isBlank() || (proxyMode == "node" && proxyNodeId.isNotBlank()) || (proxyMode == "custom" && proxyHost.isNotBlank()))
    // Picks the header title only.
    val isNewConnection = connection?.id.isNullOrBlank()

    // The outer column fills the screen and holds the header and the content, so the header stays
    // put while the content below scrolls.
    Column(
        Modifier
            .fillMaxSize()
            .background(LuminColors.surfaceBase)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LuminPageHeader(
            title = stringResource(if (isNewConnection) R.string.add_server else R.string.edit_server),
            onBack = onCancel,
            backContentDescription = stringResource(R.string.back),
        ) {
            // This button is the only caller of submit, so canSave is the sole gate on what
            // reaches onSave.
            LuminPrimarySaveButton(enabled = canSave, onClick = { submit() })
        }
        // weight(1f) gives the scrolling column all height left after the header. Without it,
        // verticalScroll would get unbounded height inside the outer Column.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        LuminSectionTitle(stringResource(R.string.basic_info))
        LuminSoftPanel {
            OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.display_name)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
            OutlinedTextField(host, { host = it }, label = { Text(stringResource(R.string.host)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
            // Non-digits are dropped as typed, so the port text is always empty or digits and
            // toIntOrNull fails only on empty or overflowing input.
            OutlinedTextField(port, { port = it.filter(Char::isDigit) }, label = { Text(stringResource(R.string.port)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
            OutlinedTextField(username, { username = it }, label = { Text(stringResource(R.string.username)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
            // The Box anchors the group menu to the text field's position.
            Box {
                OutlinedTextField(
                    group,
                    { group = it },
                    label = { Text(stringResource(R.string.group_optional)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = luminControlShape,
                    colors = luminTextFieldColors(),
                )
                // Picking a group overwrites the typed text, and the field still accepts any
                // free-text group.
                DropdownMenu(
                    expanded = groupMenuOpen,
                    onDismissRequest = { groupMenuOpen = false },
                ) {
                    groups.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                group = option
                                groupMenuOpen = false
                            },
                        )
                    }
                }
            }
            // Without known groups the button is hidden, so the group menu can never open.
            if (groups.isNotEmpty()) {
                LuminSecondaryButton(
                    onClick = { groupMenuOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.select_group))
                }
            }
        }

        LuminSectionTitle(stringResource(R.string.auth_method))
        LuminSoftPanel {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Switching to direct auth clears the chosen credential id. Switching back does
                // not restore it, so the user must pick it again.
                LuminChoiceChip(
                    text = stringResource(if (!useCredential) R.string.custom_auth_selected else R.string.custom_auth),
                    selected = !useCredential,
                    onClick = { useCredential = false; credentialId = "" },
                )
                // Entering credential mode keeps any existing id. If it is blank, saving stays
                // disabled until a credential is picked.
                LuminChoiceChip(
                    text = stringResource(if (useCredential) R.string.use_credential_selected else R.string.use_credential),
                    selected = useCredential,
                    onClick = { useCredential = true },
                )
            }
            if (useCredential) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.select_credential_required),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only invokes the callback; the form itself does not react to it.
                    LuminTextAction(onClick = onManageCredentials) {
                        Text(stringResource(R.string.manage_credentials))
                    }
                }
                // With no credentials there is no picker, so an empty id cannot be filled from
                // here.
                if (credentials.isEmpty()) {
                    Text(
                        stringResource(R.string.no_credentials_hint),
                        color = LuminColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Box {
                        LuminSecondaryButton(
                            onClick = { credentialMenuOpen = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Shows the resolved credential, or whatever CredentialLabel renders
                            // for null.
                            CredentialLabel(selectedCredential)
                        }
                        DropdownMenu(
                            expanded = credentialMenuOpen,
                            onDismissRequest = { credentialMenuOpen = false },
                        ) {
                            // Choosing an entry stores just its id; the object is re-resolved
                            // through selectedCredential.
                            credentials.forEach { credential ->
                                DropdownMenuItem(
                                    text = { CredentialLabel(credential) },
                                    onClick = {
                                        credentialId = credential.id
                                        credentialMenuOpen = false
                                    },
                                )
                            }
                        }
                    }
                }
                Text(
                    stringResource(R.string.selected_credential_hint),
                    color = LuminColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The raw strings "password" and "privateKey" must match the checks in canSave
                    // and the field switch below.
                    LuminChoiceChip(
                        text = stringResource(if (authMethod == "password") R.string.password_login_selected else R.string.password_login),
                        selected = authMethod == "password",
                        onClick = { authMethod = "password" },
                    )
                    LuminChoiceChip(
                        text = stringResource(if (authMethod == "privateKey") R.string.private_key_login_selected else R.string.private_key_login),
                        selected = authMethod == "privateKey",
                        onClick = { authMethod = "privateKey" },
                    )
                }
                // Only the active method's fields are shown. The hidden ones keep their values in
                // state and are still saved by submit.
                if (authMethod == "password") {
                    OutlinedTextField(password, { password = it }, label = { Text(stringResource(R.string.password)) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
                } else {
                    // The private key field is multi-line, with at least four lines, so pasted key
                    // text keeps its line breaks.
                    OutlinedTextField(privateKey, { privateKey = it }, label = { Text(stringResource(R.string.private_key)) }, minLines = 4, modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
                    OutlinedTextField(passphrase, { passphrase = it }, label = { Text(stringResource(R.string.passphrase)) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
                }
            }
        }

        LuminSectionTitle(stringResource(R.string.proxy_settings))
        LuminSoftPanel {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The no-proxy chip clears the node id. Custom host and credentials stay in state,
                // but submit blanks them because the mode is blank.
                LuminChoiceChip(
                    text = stringResource(if (proxyMode.isBlank()) R.string.no_proxy_selected else R.string.no_proxy),
                    selected = proxyMode.isBlank(),
                    onClick = { proxyMode = ""; proxyNodeId = "" },
                )
                // Node mode starts with whatever node id is held. A blank id keeps saving disabled
                // until a node is picked.
                LuminChoiceChip(
                    text = stringResource(if (proxyMode == "node") R.string.select_proxy_node_selected else R.string.select_proxy_node),
                    selected = proxyMode == "node",
                    onClick = { proxyMode = "node" },
                )
                LuminChoiceChip(
                    text = stringResource(if (proxyMode == "custom") R.string.custom_proxy_selected else R.string.custom_proxy),
                    selected = proxyMode == "custom",
                    onClick = { proxyMode = "custom" },
                )
            }
            if (proxyMode == "node") {
                // With no proxy nodes only a hint appears, so node mode cannot become savable from
                // here.
                if (proxyNodes.isEmpty()) {
                    Text(
                        stringResource(R.string.no_proxy_nodes_hint),
                        color = LuminColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Box {
                        LuminSecondaryButton(
                            onClick = { proxyMenuOpen = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Shows the resolved node, or whatever ProxyNodeLabel renders for
                            // null.
                            ProxyNodeLabel(selectedProxyNode)
                        }
                        DropdownMenu(
                            expanded = proxyMenuOpen,
                            onDismissRequest = { proxyMenuOpen = false },
                        ) {
                            // Selecting a node stores only its id and closes the menu.
                            proxyNodes.forEach { node ->
                                DropdownMenuItem(
                                    text = { ProxyNodeLabel(node) },
                                    onClick = {
                                        proxyNodeId = node.id
                                        proxyMenuOpen = false
                                    },
                                )
                            }
                        }
                    }
                }
            } else if (proxyMode == "custom") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The literal values "socks5" and "http" are what submit checks. Anything
                    // other than "http" is saved as "socks5".
                    LuminChoiceChip("SOCKS5", selected = proxyType == "socks5", onClick = { proxyType = "socks5" })
                    LuminChoiceChip("HTTP", selected = proxyType == "http", onClick = { proxyType = "http" })
                }
                OutlinedTextField(proxyHost, { proxyHost = it }, label = { Text(stringResource(R.string.proxy_host)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
                // Digits only, like the main port. Empty text saves as 1080.
                OutlinedTextField(proxyPort, { proxyPort = it.filter(Char::isDigit) }, label = { Text(stringResource(R.string.proxy_port)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
                OutlinedTextField(proxyUsername, { proxyUsername = it }, label = { Text(stringResource(R.string.proxy_username_optional)) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
                OutlinedTextField(proxyPassword, { proxyPassword = it }, label = { Text(stringResource(R.string.proxy_password_optional)) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(), shape = luminControlShape, colors = luminTextFieldColors())
            }
        }

        LuminSectionTitle(stringResource(R.string.advanced_options))
        LuminSoftPanel {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        stringResource(R.string.allow_legacy_ssh_rsa),
                        color = LuminColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(R.string.allow_legacy_ssh_rsa_hint),
                        color = LuminColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch writes allowLegacySshRsa directly, and submit saves that value
                // unchanged in every auth and proxy mode.
                Switch(
                    checked = allowLegacySshRsa,
                    onCheckedChange = { allowLegacySshRsa = it },
                )
            }
        }
        }
    }
}
