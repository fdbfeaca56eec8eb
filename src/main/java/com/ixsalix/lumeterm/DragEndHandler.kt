/*
 * Finishes a long-press drag of a quick-command row and is run as the drag-stop callback. It reads
 * the start path and drop index that DragStartHandler stored in the shared holders, and saves a
 * moved tree only when the sibling position changed. It then clears the drag state, restores the
 * collapse set saved at drag start and rebuilds the displayed rows from the working JSON.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class DragEndHandler(
    private val workingQuickCommandsRef: MutableState<String>,
    private val collapsedFolders: SnapshotStateList<String>,
    private val savedCollapsedFolders: MutableList<String>,
    private val displayNodeList: SnapshotStateList<QuickCommandVisibleNode>,
    private val isDragActiveState: MutableState<Boolean>,
    private val dragStartPathState: MutableState<List<Int>?>,
    private val dragDropIndexState: MutableState<Int?>,
    private val savedMessage: String,
    private val onSave: (String, Boolean) -> Unit,
    private val context: Context,
    private val workingQuickCommandsRawState: MutableState<String>,
    private val dragStartKeyState: MutableState<String?>
) : () -> Unit {

    private fun setDragActive(active: Boolean) {
        isDragActiveState.value = active
    }

    private fun getDragStartPath(): List<Int>? {
        return dragStartPathState.value
    }

    private fun getDragDropIndex(): Int? {
        return dragDropIndexState.value
    }

    private fun setDragStartKey(key: String?) {
        dragStartKeyState.value = key
    }

    private fun setDragStartPath(path: List<Int>?) {
        dragStartPathState.value = path
    }

    private fun setDragDropIndex(index: Int?) {
        dragDropIndexState.value = index
    }

    override fun invoke() {
        setDragActive(false)
        val startPath = getDragStartPath()
        val dropIndex = getDragDropIndex()
        // Only save when the node actually moved to another sibling position
        if (startPath != null && dropIndex != null && startPath.lastOrNull() != dropIndex) {
            // Example: start path [1, 4] with drop index 2 moves the node and saves it, while drop
            // index 4 writes nothing.
            val result = moveQuickCommandJson(workingQuickCommandsRef.value, startPath, dropIndex)
            saveQuickCommands(savedMessage, workingQuickCommandsRef, onSave, context, workingQuickCommandsRawState, result, "", true)
        }
        // The drag holders are cleared whether or not a save happened, so the next
        // DragStartHandler run starts from null values.
        setDragStartKey(null)
        setDragStartPath(null)
        setDragDropIndex(null)
        // This puts back the collapse set copied at drag start, which a top-level drag had
        // replaced with every folder path. The copy is emptied only after it has been added back.
        collapsedFolders.clear()
        collapsedFolders.addAll(savedCollapsedFolders)
        savedCollapsedFolders.clear()
        // The rows are rebuilt after both the save and the restore, so they show the new order and
        // the restored collapsed folders.
        val workingTree = quickCommandTreeFromJson(workingQuickCommandsRef.value)
        displayNodeList.clear()
        displayNodeList.addAll(visibleQuickCommandNodes(workingTree, collapsedFolders))
    }
}
