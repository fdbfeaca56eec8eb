/*
 * Builds the header of the folder add/edit screen. The title comes from isAdd, back clears both
 * editing states, and the header hosts a SaveFolderButton that receives every folder and command
 * state passed in.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class FolderDialogHeaderItem(
    private val isAdd: Boolean,
    private val editingFolder: MutableState<QuickCommandNode.Folder?>,
    private val addingFolderParent: MutableState<List<Int>?>,
    private val savedMessage: String,
    private val onSave: (String, Boolean) -> Unit,
    private val context: android.content.Context,
    private val workingQuickCommandsRaw: MutableState<String>,
    private val editFolderName: MutableState<String>,
    private val workingQuickCommandsRef: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LuminPageHeader(
            title = stringResource(if (isAdd) R.string.new_folder else R.string.edit_folder),
            onBack = remember(editingFolder) {
                {
                    // Both states are cleared so that neither a folder under edit nor a parent for
                    // a new folder remains. The lambda is rebuilt only if a different
                    // editingFolder holder is passed.
                    editingFolder.value = null
                    addingFolderParent.value = null
                }
            },
            backLabel = stringResource(R.string.cancel)
        ) {
            // Content is called inside with, so it resolves against this SaveFolderButton. A new
            // instance is built on each composition from the same shared states.
            with(
                SaveFolderButton(
                    isAdd,
                    editingFolder,
                    savedMessage,
                    onSave,
                    context,
                    workingQuickCommandsRaw,
                    editFolderName,
                    workingQuickCommandsRef,
                    addingFolderParent
                )
            ) {
                Content()
            }
        }
    }
}
