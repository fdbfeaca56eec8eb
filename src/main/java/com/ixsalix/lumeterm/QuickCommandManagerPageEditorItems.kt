/*
 * Wraps quickCommandEditorItems as a (LazyListScope) -> Unit value, so the editor content can be
 * passed wherever a lazy list content lambda is expected. The sixteen constructor values are
 * stored once and forwarded on every invoke, with the scope appended last. The MutableState
 * holders are shared, so writes made by the list items land in the caller's own state.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Lazy list content of the quick command editor, bound to its captured state.
class QuickCommandManagerPageEditorItems(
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
    val workingQuickCommandsRef: MutableState<String>,
    val selectedParentExpandedDelegate: MutableState<Boolean>,
    val folderOptions: List<Pair<String, List<Int>>>,
    val rootFolderLabel: String,
    val selectedParentSelectionDelegate: MutableState<List<Int>>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional. selectedParentPathDelegate and selectedParentSelectionDelegate
        // share a type, as do editNameDelegate and editCommandDelegate, so swapping either pair
        // still compiles but mixes up the fields.
        quickCommandEditorItems(
            this.isAdd,
            this.editingNodeDelegate,
            this.addingCommandParentDelegate,
            this.savedMessage,
            this.onSave,
            this.context,
            this.workingQuickCommandsRawDelegate,
            this.selectedParentPathDelegate,
            this.editNameDelegate,
            this.editCommandDelegate,
            this.editAddCRDelegate,
            this.workingQuickCommandsRef,
            this.selectedParentExpandedDelegate,
            this.folderOptions,
            this.rootFolderLabel,
            this.selectedParentSelectionDelegate,
            scope
        )
    }
}
