package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * Row content for the reorderable quick command list. It wires the drag handlers to shared state
 * and passes the rest to RenderVisibleNode.
 */
class QuickCommandItemContent(
    private val savedCollapsedFolders: MutableList<String>,
    private val visibleNode: QuickCommandVisibleNode,
    private val tree: List<QuickCommandNode>,
    private val savedMessage: String,
    private val onSave: (String, Boolean) -> Unit,
    private val context: Context,
    private val searchQueryState: MutableState<String>,
    private val collapsedFolders: SnapshotStateList<String>,
    private val workingQuickCommandsRef: MutableState<String>,
    private val displayNodeList: SnapshotStateList<QuickCommandVisibleNode>,
    private val isDragActiveState: MutableState<Boolean>,
    private val dragStartKeyState: MutableState<String?>,
    private val dragStartPathState: MutableState<List<Int>?>,
    private val dragDropIndexState: MutableState<Int?>,
    private val workingQuickCommandsRawState: MutableState<String>,
    private val editingNodeState: MutableState<QuickCommandNode.Command?>,
    private val editingFolderState: MutableState<QuickCommandNode.Folder?>,
    private val addingCommandParentState: MutableState<List<Int>?>,
    private val addingFolderParentState: MutableState<List<Int>?>,
    private val selectedParentPathState: MutableState<List<Int>?>,
    private val editNameState: MutableState<String>,
    private val editCommandState: MutableState<String>,
    private val editAddCRState: MutableState<Boolean>,
    private val folderMenuPathState: MutableState<List<Int>?>,
    private val editFolderNameState: MutableState<String>,
    private val pendingDeleteState: MutableState<Pair<String, List<Int>>?>
) : @Composable (ReorderableCollectionItemScope, Boolean) -> Unit {

    @Composable
    override fun invoke(
        scope: ReorderableCollectionItemScope,
        highlighted: Boolean
    ) {
        // Reordering by drag is only available while no search filter is active
        val dragModifier = if (searchQueryState.value.isBlank()) {
            // Keyed on visibleNode and tree so the handler captures the current row. The other
            // arguments are state holders read only when the handler runs, so they need no key.
            val onDragStarted = remember(savedCollapsedFolders, visibleNode, tree) {
                DragStartHandler(
                    savedCollapsedFolders = savedCollapsedFolders,
                    collapsedFolders = collapsedFolders,
                    visibleNode = visibleNode,
                    tree = tree,
                    workingQuickCommandsRef = workingQuickCommandsRef,
                    displayNodeList = displayNodeList,
                    isDragActiveState = isDragActiveState,
                    dragStartKeyState = dragStartKeyState,
                    dragStartPathState = dragStartPathState,
                    dragDropIndexState = dragDropIndexState
                )
            }
            // The end handler takes nothing from this row. It reads the start path and drop index
            // from shared state written by DragStartHandler.
            val onDragStopped = remember(savedMessage, onSave, context, savedCollapsedFolders) {
                DragEndHandler(
                    workingQuickCommandsRef = workingQuickCommandsRef,
                    collapsedFolders = collapsedFolders,
                    savedCollapsedFolders = savedCollapsedFolders,
                    displayNodeList = displayNodeList,
                    isDragActiveState = isDragActiveState,
                    dragStartPathState = dragStartPathState,
                    dragDropIndexState = dragDropIndexState,
                    savedMessage = savedMessage,
                    onSave = onSave,
                    context = context,
                    workingQuickCommandsRawState = workingQuickCommandsRawState,
                    dragStartKeyState = dragStartKeyState
                )
            }
            // longPressDraggableHandle is scoped to the reorderable item, so the modifier must be
            // built inside that scope.
            with(scope) {
                Modifier.longPressDraggableHandle(
                    interactionSource = null,
                    onDragStarted = onDragStarted,
                    onDragStopped = onDragStopped
                )
            }
        } else {
            // These remember calls sit inside the branch, so both handlers are dropped when a
            // search starts and rebuilt when it is cleared.
            Modifier
        }

        // The row renders the same either way. Only the modifier decides whether a long press
        // starts a drag.
        RenderVisibleNode(
            collapsedFolders = collapsedFolders,
            editingNodeState = editingNodeState,
            editingFolderState = editingFolderState,
            addingCommandParentState = addingCommandParentState,
            addingFolderParentState = addingFolderParentState,
            selectedParentPathState = selectedParentPathState,
            editNameState = editNameState,
            editCommandState = editCommandState,
            editAddCRState = editAddCRState,
            folderMenuPathState = folderMenuPathState,
            editFolderNameState = editFolderNameState,
            pendingDeleteState = pendingDeleteState,
            visibleNode = visibleNode,
            highlighted = highlighted,
            modifier = dragModifier
        )
    }
}
