/*
 * Renders the quick command editor header as one lazy list item: the title comes from isAdd, and a
 * HeaderActions built from the same MutableState objects supplies the save button. Both ways out,
 * the back action and save, end by setting editingNodeDelegate and addingCommandParentDelegate to
 * null. Save reads the name, command, CR flag and parent path at click time, builds a JSON string
 * from the working raw text and passes it to saveQuickCommands. The edit fields must therefore
 * hold their final values before the button is pressed.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

// Header item of the quick command editor: title, cancel action and save button.
internal class QuickCommandManagerPageEditItem(
    val isAdd: Boolean,
    val editingNodeDelegate: MutableState<QuickCommandNode.Command?>,
    val addingCommandParentDelegate: MutableState<List<Int>?>,
    val savedMessage: String,
    val onSave: (String, Boolean) -> Unit,
    val context: Context,
    val workingQuickCommandsRawDelegate: MutableState<String>,
    val selectedParentPathDelegate: MutableState<List<Int>>,
    val editNameDelegate: MutableState<String>,
    val editCommandDelegate: MutableState<String>,
    val editAddCRDelegate: MutableState<Boolean>,
    val workingQuickCommandsRef: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val title = stringResource(if (isAdd) R.string.new_quick_command else R.string.edit_quick_command)
        // HeaderActions gets the state holders themselves, not their current values, so its click
        // handler sees edits made after this composition ran.
        val headerActions = HeaderActions(
            isAdd,
            editingNodeDelegate,
            savedMessage,
            onSave,
            context,
            workingQuickCommandsRawDelegate,
            selectedParentPathDelegate,
            editNameDelegate,
            editCommandDelegate,
            editAddCRDelegate,
            workingQuickCommandsRef,
            addingCommandParentDelegate
        )
        LuminPageHeader(
            title,
            onBack = {
                // Cancel closes the editor without saving.
                editingNodeDelegate.value = null
                addingCommandParentDelegate.value = null
            },
            backLabel = stringResource(R.string.cancel)
        ) {
            // The trailing lambda's receiver is handed to HeaderActions as its RowScope.
            headerActions(this)
        }
    }

    // Save button of the editor header.
    class HeaderActions(
        val isAdd: Boolean,
        val editingNodeDelegate: MutableState<QuickCommandNode.Command?>,
        val savedMessage: String,
        val onSave: (String, Boolean) -> Unit,
        val context: Context,
        val workingQuickCommandsRawDelegate: MutableState<String>,
        val selectedParentPathDelegate: MutableState<List<Int>>,
        val editNameDelegate: MutableState<String>,
        val editCommandDelegate: MutableState<String>,
        val editAddCRDelegate: MutableState<Boolean>,
        val workingQuickCommandsRef: MutableState<String>,
        val addingCommandParentDelegate: MutableState<List<Int>?>
    ) {
        @Composable
        operator fun invoke(scope: RowScope) {
            LuminPrimaryButton({
                // In add mode the new command is placed under selectedParentPath. In edit mode the
                // node's current indexPath is passed together with the chosen parent path, so
                // choosing another folder gives the update call two different paths.
                val json = if (isAdd) {
                    addQuickCommandJson(
                        workingQuickCommandsRawDelegate.value,
                        selectedParentPathDelegate.value,
                        editNameDelegate.value,
                        editCommandDelegate.value,
                        editAddCRDelegate.value
                    )
                } else {
                    // If no node is being edited, an empty index path is passed instead of failing
                    // on null.
                    updateOrMoveQuickCommandJson(
                        workingQuickCommandsRawDelegate.value,
                        editingNodeDelegate.value?.indexPath ?: emptyList(),
                        selectedParentPathDelegate.value,
                        editNameDelegate.value,
                        editCommandDelegate.value,
                        editAddCRDelegate.value
                    )
                }
                saveQuickCommands(
                    savedMessage,
                    workingQuickCommandsRef,
                    onSave,
                    context,
                    workingQuickCommandsRawDelegate,
                    json
                )
                // These resets run only after saveQuickCommands returns. If it throws, the editor
                // state stays set and the header remains in place.
                editingNodeDelegate.value = null
                addingCommandParentDelegate.value = null
            }) {
                Text(stringResource(R.string.save))
            }
        }
    }
}
