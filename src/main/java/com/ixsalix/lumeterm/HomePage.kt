/*
 * Shows the saved servers as a list of cards in ConnectionNameOrder, with header buttons for
 * Settings and Add. Tapping a card, or its Edit button, calls the caller's callbacks. Delete only
 * stores the server in pendingDelete. The confirmation dialog at the end then calls onDelete, so
 * nothing is removed without a second step.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The start page: the saved servers, with Add and Settings. */
@Composable
fun HomePage(
    connections: List<Connection>,
    onAdd: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpen: (Connection) -> Unit,
    onEdit: (Connection) -> Unit,
    onDelete: (Connection) -> Unit,
) {
    // Holds the server that is waiting for delete confirmation; null means no dialog is shown.
    // remember keeps it across recompositions.
    var pendingDelete by remember { mutableStateOf<Connection?>(null) }
    Column(
        Modifier.fillMaxSize().background(LuminColors.surfaceBase).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The two buttons go in the header's trailing slot, after the title.
        LuminPageHeader(title = stringResource(R.string.servers)) {
            LuminSecondaryButton(onClick = onOpenSettings) { Text(stringResource(R.string.settings)) }
            LuminPrimaryButton(onClick = onAdd) { Text(stringResource(R.string.add)) }
        }
        // The hint sits above the list. The LazyColumn is still composed, just with no items.
        if (connections.isEmpty()) {
            LuminEmptyHint(stringResource(R.string.no_servers))
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sorting makes a new list on every recomposition. Keying rows by id lets Compose keep
            // each row's state when the order or contents change.
            items(connections.sortedWith(ConnectionNameOrder()), key = { it.id }) { conn ->
                LuminCard(Modifier.fillMaxWidth().clickable { onOpen(conn) }) {
                    Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                            // A blank name falls back to the host, here and in the delete prompt,
                            // so every card has a title.
                            Text(conn.name.ifBlank { conn.host }, color = LuminColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                            // The second line reads like "user@host:22".
                            Text("${conn.username}@${conn.host}:${conn.port}", color = LuminColors.textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton(onClick = { onEdit(conn) }) { Text(stringResource(R.string.edit)) }
                        // Delete only records the server; the dialog below asks for confirmation
                        // first.
                        TextButton(onClick = { pendingDelete = conn }) { Text(stringResource(R.string.delete), color = LuminColors.danger) }
                    }
                }
            }
        }
    }
    // The dialog gets the prompt, a confirm action that calls onDelete, and a dismiss action that
    // clears pendingDelete.
    pendingDelete?.let { conn ->
        ConfirmDeleteDialog(stringResource(R.string.delete_item_confirm, conn.name.ifBlank { conn.host }), { onDelete(conn) }, { pendingDelete = null })
    }
}
