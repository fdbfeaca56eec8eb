/*
 * Shows a full-width danger button that deletes nothing itself: it stores the edited command's
 * name and index path in pendingDelete for other code to act on.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class DeleteButton(
    private val editingNode: MutableState<QuickCommandNode.Command?>,
    private val pendingDelete: MutableState<Pair<String, List<Int>>?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        LuminDangerButton(
            onClick = {
                editingNode.value?.let { commandNode ->
                    pendingDelete.value = commandNode.item.name to commandNode.indexPath
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.delete)) }
    }
}
