/*
 * Wraps quickCommandListItems as a (LazyListScope) -> Unit value for the quick command list,
 * forwarding thirty stored values and then the scope on each invoke. Besides plain lists, it holds
 * a ReorderableLazyListState for drag reordering and two SnapshotStateList values, expandedFolders
 * and pendingMoves, whose mutations Compose observes. Unlike the editor wrappers, it receives the
 * add flag, saved message and edit fields as MutableState holders, with nullable name, command and
 * CR types, so the list items can both read and set them.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import sh.calvin.reorderable.ReorderableLazyListState

// Lazy list content of the quick command list, bound to its captured state.
class QuickCommandManagerPageListItems(
    val items: List<String>,
    val flatItems: List<FlatQuickCommandNode?>,
    val rootItems: List<QuickCommandNode?>,
    val onAddClick: () -> Unit,
    val draggingItemDelegate: MutableState<String?>,
    val dropTargetDelegate: MutableState<String?>,
    val reorderState: ReorderableLazyListState,
    val visibleItems: List<FlatQuickCommandNode?>,
    val rootFolderLabel: String,
    val onSave: (String, Boolean) -> Unit,
    val context: Context,
    val expandedFolders: SnapshotStateList<String>,
    val selectedParentPathDelegate: MutableState<List<Int>>,
    val pendingMoves: SnapshotStateList<QuickCommandPendingMove?>,
    val editingNodeDelegate: MutableState<QuickCommandNode.Command?>,
    val addingCommandParentDelegate: MutableState<List<Int>?>,
    val isAddDelegate: MutableState<Boolean>,
    val savedMessageDelegate: MutableState<String?>,
    val workingQuickCommandsRawDelegate: MutableState<String>,
    val selectedParentExpandedDelegate: MutableState<Boolean>,
    val editNameDelegate: MutableState<String?>,
    val editCommandDelegate: MutableState<String?>,
    val editAddCRDelegate: MutableState<Boolean?>,
    val workingQuickCommandsRefDelegate: MutableState<String>,
    val showDeleteDialogDelegate: MutableState<Boolean>,
    val deleteTargetDelegate: MutableState<QuickCommandNode.Command?>,
    val dialogVisibleDelegate: MutableState<Boolean?>,
    val errorMessageDelegate: MutableState<String?>,
    val busyDelegate: MutableState<Boolean>,
    val draftDelegate: MutableState<CrdtEditorDraft?>
) : (LazyListScope) -> Unit {
    // Plain values such as items and visibleItems are fixed at construction, so a new instance is
    // needed for the list to show changed contents.
    override fun invoke(scope: LazyListScope) {
        // Every argument is positional, and many neighbours share a type. draggingItemDelegate and
        // dropTargetDelegate are both MutableState<String?>, as are editNameDelegate,
        // editCommandDelegate, savedMessageDelegate and errorMessageDelegate, so reordering them
        // here still compiles but points state at the wrong field.
        quickCommandListItems(
            this.items,
            this.flatItems,
            this.rootItems,
            this.onAddClick,
            this.draggingItemDelegate,
            this.dropTargetDelegate,
            this.reorderState,
            this.visibleItems,
            this.rootFolderLabel,
            this.onSave,
            this.context,
            this.expandedFolders,
            this.selectedParentPathDelegate,
            this.pendingMoves,
            this.editingNodeDelegate,
            this.addingCommandParentDelegate,
            this.isAddDelegate,
            this.savedMessageDelegate,
            this.workingQuickCommandsRawDelegate,
            this.selectedParentExpandedDelegate,
            this.editNameDelegate,
            this.editCommandDelegate,
            this.editAddCRDelegate,
            this.workingQuickCommandsRefDelegate,
            this.showDeleteDialogDelegate,
            this.deleteTargetDelegate,
            this.dialogVisibleDelegate,
            this.errorMessageDelegate,
            this.busyDelegate,
            this.draftDelegate,
            scope
        )
    }
}
