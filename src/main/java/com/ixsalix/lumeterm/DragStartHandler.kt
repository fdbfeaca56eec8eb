/*
 * Begins a long-press drag of a quick-command row and is run as the drag-start callback. It saves
 * the collapse set for DragEndHandler to restore and collapses every folder when the dragged node
 * is at the top level. It then parses the working JSON again to find the node's current path by
 * key, stores the key, path and starting drop index in the shared holders, and shows the
 * recomputed rows.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

class DragStartHandler(
    private val savedCollapsedFolders: MutableList<String>,
    private val collapsedFolders: SnapshotStateList<String>,
    private val visibleNode: QuickCommandVisibleNode,
    private val tree: List<QuickCommandNode>,
    private val workingQuickCommandsRef: MutableState<String>,
    private val displayNodeList: SnapshotStateList<QuickCommandVisibleNode>,
    private val isDragActiveState: MutableState<Boolean>,
    private val dragStartKeyState: MutableState<String?>,
    private val dragStartPathState: MutableState<List<Int>?>,
    private val dragDropIndexState: MutableState<Int?>
) : (Offset) -> Unit {

    private fun setDragActive(active: Boolean) {
        isDragActiveState.value = active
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

    override fun invoke(offset: Offset) {
        setDragActive(true)
        // The copy is taken before any collapse change so DragEndHandler restores the set that was
        // active before the drag. Clearing it first keeps entries from an earlier drag from piling
        // up.
        savedCollapsedFolders.clear()
        savedCollapsedFolders.addAll(collapsedFolders)
        // Dragging a top-level node collapses every folder so only siblings are shown
        if (visibleNode.indexPath.size == 1) {
            collapsedFolders.clear()
            collapsedFolders.addAll(quickCommandFolderPathsForUi(tree))
        }
        val workingTree = quickCommandTreeFromJson(workingQuickCommandsRef.value)
        val visibleNodes = visibleQuickCommandNodes(workingTree, collapsedFolders)
        // The captured visibleNode may hold an older index path. Looking it up by key in the
        // freshly parsed tree gives the current one, and the captured node is used only if the key
        // is not found.
        val currentNode = visibleNodes.firstOrNull { it.key == visibleNode.key } ?: visibleNode
        setDragStartKey(currentNode.key)
        setDragStartPath(currentNode.indexPath)
        // DragEndHandler saves only if this value, as it stands when the drag stops, differs from
        // the last element of the path stored above.
        setDragDropIndex(quickCommandSiblingDropIndex(visibleNodes, currentNode.key))
        displayNodeList.clear()
        displayNodeList.addAll(visibleNodes)
    }
}
