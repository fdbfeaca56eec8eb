/*
 * Draws the body of the quick command picker from state the caller owns, and reports every user
 * action back through callbacks without keeping any state of its own. The caller decides the view
 * through `filtered`. A null value shows the folder tree, and a non-null list shows a flat list of
 * matches.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Content of the quick command picker dialog card: a header with manage and close buttons,
 * a search field and either the filtered results or the folder tree.
 */
@Composable
fun ColumnScope.QuickCommandDialogContent(
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onManage: () -> Unit,
    quickCommands: List<QuickCommand>,
    filtered: List<QuickCommand>?,
    quickCommandTree: List<QuickCommandNode>,
    collapsedFolders: List<String>,
    onPick: (QuickCommand) -> Unit,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.quick_commands),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge
            )
            // Calls onDismiss before onManage, so the picker is asked to close before management
            // is requested.
            LuminSecondaryButton(onClick = {
                onDismiss()
                onManage()
            }, content = { Text(stringResource(R.string.manage)) })
            Spacer(modifier = Modifier.width(8.dp))
            LuminSecondaryButton(onClick = onDismiss, content = { Text(stringResource(R.string.close)) })
        }
        // This field is controlled: it shows searchQuery and passes each edit to onSearchChange,
        // so the text only changes once the caller supplies the new query.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            label = { Text(stringResource(R.string.search)) },
            singleLine = true,
            shape = LuminControlShape,
            colors = luminTextFieldColors(),
        )
        // Only this inner column scrolls, which keeps the header and search field in place over a
        // long list.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .padding(top = 8.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // This checks the full list rather than `filtered`, so a search with no matches shows
            // no hint, and the hint can appear above an empty tree.
            if (quickCommands.isEmpty()) {
                LuminEmptyHint(stringResource(R.string.no_synced_quick_commands))
            }
            // An empty non-null list renders nothing here and does not fall back to the tree.
            if (filtered != null) {
                for (it in filtered) {
                    // Picking only reports the command; this button does not dismiss the dialog
                    // itself.
                    LuminSecondaryButton(
                        onClick = { onPick(it) },
                        modifier = Modifier.fillMaxWidth(),
                        content = { QuickCommandItemLabel(quickCommand = it) }
                    )
                }
            } else {
                // collapsedFolders is passed through unchanged; this composable never alters it.
                QuickCommandTree(quickCommandTree, collapsedFolders, onPick)
            }
        }
    }
}
