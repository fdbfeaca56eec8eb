/*
 * Draws one row of the reorderable quick-command list. While the search box is blank, the class
 * form attaches a long-press drag handle whose start and stop callbacks are DragStartHandler and
 * DragEndHandler, built over the same state holders, and then hands the row to RenderVisibleNode.
 * The top-level function wraps item i in ReorderableItem. A click there toggles a folder's
 * collapse state or sends a command's text, and a long-press fills the edit holders from the
 * current tree. Every exchange goes through caller-owned MutableState and SnapshotStateList
 * holders, so each write here recomposes whatever reads them.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

/**
 * Carries every holder the row needs, so it can build both drag handlers and pass the edit-state
 * holders unchanged to RenderVisibleNode, with highlighted passed straight through.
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
            // Only savedCollapsedFolders, visibleNode and tree are remember keys. A different
            // holder passed for any other argument keeps the earlier handler until one of these
            // three changes.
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
            // This is keyed on savedMessage, onSave, context and savedCollapsedFolders. The
            // handler reads its state holders when it is invoked, so the same instance sees their
            // latest values.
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
            // longPressDraggableHandle is a member of the reorderable item scope, hence the with
            // block.
            with(scope) {
                Modifier.longPressDraggableHandle(
                    interactionSource = null,
                    onDragStarted = onDragStarted,
                    onDragStopped = onDragStopped
                )
            }
        } else {
            // A plain Modifier gives the row no drag handle, so long-pressing it cannot start a
            // reorder.
            Modifier
        }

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

/**
 * This is the function form of the row, taking the item list and an index instead of a prebuilt
 * node. Row clicks, folder drops and long-press edits are all handled inline here.
 */
@Composable
internal fun QuickCommandItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<QuickCommandVisibleNode>,
    reorderableState: ReorderableLazyListState,
    savedCollapsedFolders: List<List<String>>,
    tree: List<QuickCommandNode>,
    savedMessage: String,
    onSave: (String, Boolean) -> Unit,
    context: Context,
    searchQuery: MutableState<String>,
    collapsedFolders: SnapshotStateList<List<String>>,
    workingQuickCommandsRef: MutableState<List<QuickCommandNode>>,
    displayNodeList: SnapshotStateList<QuickCommandFolderNode>,
    isDragActive: MutableState<Boolean>,
    dragStartKey: MutableState<String?>,
    dragStartPath: MutableState<List<String>?>,
    dragDropIndex: MutableState<Int>,
    workingQuickCommandsRaw: MutableState<List<QuickCommandNode>>,
    editingNode: MutableState<QuickCommandNode?>,
    editingFolder: MutableState<List<String>?>,
    addingCommandParent: MutableState<List<String>?>,
    addingFolderParent: MutableState<List<String>?>,
    selectedParentPath: MutableState<List<String>>,
    editName: MutableState<String>,
    editCommand: MutableState<String>,
    editAddCR: MutableState<Boolean>,
    folderMenuPath: MutableState<List<String>?>,
    editFolderName: MutableState<String>,
    pendingDelete: MutableState<QuickCommandNode?>,
) {
    // i must be a valid index into items, otherwise items[i] throws.
    val node = items[i]

    // Keying by node.key lets the reorderable state follow the same row when its position changes.
    scope.ReorderableItem(reorderableState, key = node.key) {
        val rowModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clickable {
                if (node is QuickCommandFolderNode) {
                    val folderPath = node.path
                    // A click flips the folder's membership: a path that is present is removed so
                    // the folder expands, and one that is absent is added so it collapses.
                    if (collapsedFolders.contains(folderPath)) {
                        collapsedFolders.remove(folderPath)
                    } else {
                        collapsedFolders.add(folderPath)
                    }
                    // The change is reported only while the search query is empty. The Boolean is
                    // true when folderPath is absent from the sanitized saved collapse list; if
                    // that list holds the path, onSave gets false.
                    if (searchQuery.value.isEmpty()) {
                        onSave(
                            savedMessage,
                            sanitizeCollapsedFolders(
                                savedCollapsedFolders,
                                workingQuickCommandsRef.value,
                            ).contains(folderPath).not(),
                        )
                    }
                } else {
                    // Any non-folder node is cast to Command, so a node of another type would
                    // throw ClassCastException here.
                    val command = node as QuickCommandNode.Command
                    InputListItemContent.sendText(context, 0, command.command, command.addCR)
                }
            }

        if (node is QuickCommandFolderNode) {
            // Reading collapsedFolders during composition makes this row recompose when its folder
            // is toggled.
            QuickCommandFolderRow(
                node = node,
                isCollapsed = collapsedFolders.contains(node.path),
                reorderableScope = this,
                dragIndex = i,
                displayNodeList = displayNodeList,
                isDragActive = isDragActive,
                dragStartKey = dragStartKey,
                dragStartPath = dragStartPath,
                dragDropIndex = dragDropIndex,
                onDragDrop = { fromIndex, toIndex ->
                    if (fromIndex != toIndex) {
                        // The drop moves one top-level entry only when the indices differ and the
                        // entry at fromIndex is a folder. An out-of-range fromIndex gives null
                        // from getOrNull and leaves the list untouched. Afterwards the drag
                        // holders are reset whether or not a move happened, with the drop index
                        // set to 0.
                        val cleanedList = workingQuickCommandsRef.value.toMutableList()
                        val cleanedRoot = cleanedList.getOrNull(fromIndex) as? QuickCommandFolderNode
                        if (cleanedRoot != null) {
                            // The entry is removed before it is inserted, so toIndex applies to
                            // the shortened list. Example: [A, B, C] with fromIndex 0 and toIndex
                            // 2 becomes [B, C] and then [B, C, A], while a toIndex equal to the
                            // original size would throw.
                            cleanedList.removeAt(fromIndex)
                            cleanedList.add(toIndex, cleanedRoot)
                            workingQuickCommandsRef.value = cleanedList
                            sanitizeCollapsedFolders(savedCollapsedFolders, workingQuickCommandsRef.value)
                        }
                    }
                    isDragActive.value = false
                    dragStartKey.value = null
                    dragStartPath.value = null
                    dragDropIndex.value = 0
                },
                modifier = rowModifier,
                onLongPress = {
                    workingQuickCommandsRaw.value = workingQuickCommandsRef.value
                    val freshFolder = findQuickCommandFolderByPath(workingQuickCommandsRef.value, node.path)
                    if (freshFolder != null) {
                        // This runs only when node.path still resolves to a folder in the current
                        // tree; the raw holder was already set to the working tree before the
                        // lookup. Both adding-parent holders are cleared so only the folder edit
                        // is active, and the folder's own path becomes both the selected parent
                        // and the menu path.
                        editingFolder.value = node.path
                        addingCommandParent.value = null
                        addingFolderParent.value = null
                        selectedParentPath.value = node.path
                        // The name comes from the folder just looked up, not from the rendered
                        // node, so it reflects the current tree.
                        editFolderName.value = freshFolder.name
                        folderMenuPath.value = node.path
                    }
                },
            )
        } else {
            // A long-press on a command copies the working tree into the raw holder and then looks
            // the command up again by path. If the path no longer resolves, the lambda returns
            // with no edit state set. Otherwise it opens the command for editing, clears the
            // folder and adding holders, and selects the command's parent path. Delete only
            // records the rendered node in pendingDelete.
            QuickCommandCommandRow(
                node = node as QuickCommandNode.Command,
                reorderableScope = this,
                onLongPress = {
                    workingQuickCommandsRaw.value = workingQuickCommandsRef.value
                    val freshCommand = findQuickCommandByPath(workingQuickCommandsRef.value, node.path)
                        ?: return@QuickCommandCommandRow
                    editingNode.value = freshCommand
                    addingCommandParent.value = null
                    addingFolderParent.value = null
                    editingFolder.value = null
                    selectedParentPath.value = findQuickCommandParentPath(workingQuickCommandsRef.value, node.path)
                    editName.value = freshCommand.name
                    editCommand.value = freshCommand.command
                    editAddCR.value = freshCommand.addCR
                },
                onDelete = { pendingDelete.value = node },
            )
        }
    }
}
