/*
 * Renders a full-width danger button that records the folder being edited, by name and index path,
 * as a pending delete request.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class FolderDeleteButtonItem(
    private val editingFolder: MutableState<QuickCommandNode.Folder?>,
    private val pendingDelete: MutableState<Pair<String, List<Int>>?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LuminDangerButton(
            onClick = remember(editingFolder) {
                {
                    // The folder is read at click time, not at composition. With no folder being
                    // edited the click does nothing; otherwise a folder "Logs" at [0, 2] stores
                    // ("Logs", [0, 2]).
                    editingFolder.value?.let { folder ->
                        pendingDelete.value = folder.name to folder.indexPath
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.delete))
        }
    }
}
