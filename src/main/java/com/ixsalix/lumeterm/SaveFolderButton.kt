/*
 * Renders the folder editor's save button. A tap builds new quick-command JSON from the working
 * raw text, either adding a folder named editFolderName under addingFolderParent or updating the
 * folder at editingFolder's index path. It then hands that JSON to saveQuickCommands along with
 * the message, callback, context and both working states, and finally ends the editing session.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class SaveFolderButton(
    private val isAdd: Boolean,
    private val editingFolder: MutableState<QuickCommandNode.Folder?>,
    private val savedMessage: String,
    private val onSave: (String, Boolean) -> Unit,
    private val context: Context,
    private val workingQuickCommandsRaw: MutableState<String>,
    private val editFolderName: MutableState<String>,
    private val workingQuickCommandsRef: MutableState<String>,
    private val addingFolderParent: MutableState<List<Int>?>,
) {
    @Composable
    fun RowScope.Content() {
        // The working raw text is read when the button is tapped, not during composition, so the
        // newest stored JSON is the base.
        LuminPrimaryButton(onClick = {
            val base = workingQuickCommandsRaw.value
            val json = if (isAdd) {
                // Adding goes into the parent folder set for it, the root when none is set.
                addQuickCommandFolderJson(base, addingFolderParent.value ?: emptyList(), editFolderName.value)
            } else {
                // A missing folder falls back to the root path
                val indexPath = editingFolder.value?.indexPath ?: emptyList()
                // For example, an editingFolder of null yields the empty path here, so the update
                // targets the root.
                updateQuickCommandFolderJson(base, indexPath, editFolderName.value)
            }
            saveQuickCommands(
                message = savedMessage,
                workingRef = workingQuickCommandsRef,
                onSave = onSave,
                context = context,
                workingRaw = workingQuickCommandsRaw,
                json = json,
            )
            editingFolder.value = null
            addingFolderParent.value = null
        }) { Text(stringResource(R.string.save)) }
    }
}
