/*
 * Tests the quick command manager through the UI, and separately the JSON functions behind it. A
 * tree is a JSON array of folders (name, children) and commands (name, command, addCR). The
 * functions address a node by its index path from the root, so [0, 1] is the second child of the
 * first top-level entry. The UI tests seed one folder holding one command plus a root command, and
 * read the saved tree back through quickCommandTreeFromJson.
 */
package com.ixsalix.lumeterm

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickCommandManagerTest : AppTestBase() {
    /**
     * Ops holds disk; list sits at the root after Ops.
     */
    private val seed = """[{"name":"Ops","children":[{"name":"disk","command":"df -h","addCR":true}]},{"name":"list","command":"ls -la","addCR":true}]"""

    private fun openManager() {
        store.saveQuickCommandsRaw(seed)
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Quick commands").performScrollTo().performClick()
    }

    /**
     * Top-level names only; children are not included.
     */
    private fun names(json: String = store.loadQuickCommandsRaw()): List<String> = quickCommandTreeFromJson(json).map { it.name }

    /**
     * Holds for 1000 ms to start a long-press drag, then moves dy in ten equal steps 50 ms apart
     * before lifting.
     */
    private fun dragRow(text: String, dy: Float) = compose.onNodeWithText(text).performTouchInput {
        down(center)
        advanceEventTime(1000)
        repeat(10) { moveBy(Offset(0f, dy / 10)); advanceEventTime(50) }
        up()
    }

    @Test fun addCommandWithPlaceholderAutoEnterAndParentFolder() {
        openManager()
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Display name").performTextInput("greet")
        compose.onNodeWithText("Command").performTextInput("echo ")
        // Add parameter appends the {{param}} placeholder, so "echo " becomes "echo {{param}}".
        compose.onNodeWithText("Add parameter").performClick()
        // Auto enter starts on; one tap turns it off, so addCR is saved false.
        compose.onNodeWithText("Auto enter: on").performClick()
        // The parent picker starts at Root; choosing Ops files the command inside that folder.
        compose.onNodeWithText("Root").performClick()
        compose.onNodeWithText("Ops").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("greet").assertIsDisplayed()
        val ops = quickCommandTreeFromJson(store.loadQuickCommandsRaw())[0] as QuickCommandNode.Folder
        // Ops already holds disk, so the new command is its second child.
        assertEquals(QuickCommand("greet", "echo {{param}}", false), (ops.children[1] as QuickCommandNode.Command).item)
    }

    @Test fun editCommandAndMoveItToAnotherFolder() {
        openManager()
        compose.onNodeWithText("list").performClick()
        compose.onNodeWithText("ls -la").performTextReplacement("ls -l")
        // Moving list into Ops leaves Ops as the only root entry; addCR keeps its value of true.
        compose.onNodeWithText("Root").performClick()
        compose.onNodeWithText("Ops").performClick()
        compose.onNodeWithText("Save").performClick()
        val tree = quickCommandTreeFromJson(store.loadQuickCommandsRaw())
        assertEquals(listOf("Ops"), tree.map { it.name })
        assertEquals(QuickCommand("list", "ls -l", true), ((tree[0] as QuickCommandNode.Folder).children[1] as QuickCommandNode.Command).item)
    }

    @Test fun deleteCommandAsksFirst() {
        openManager()
        compose.onNodeWithText("list").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete list?").assertIsDisplayed()
        compose.onAllNodesWithText("Delete")[1].performClick()
        // The save message shows once the confirmed delete has been stored.
        compose.onNodeWithText("Quick commands saved").assertIsDisplayed()
        assertEquals(listOf("Ops"), names())
    }

    @Test fun addRenameAndDeleteFolder() {
        openManager()
        compose.onNodeWithText("New folder").performClick()
        compose.onNodeWithText("Folder name").performTextInput("Net")
        compose.onNodeWithText("Save").performClick()
        // With no parent chosen, the new folder is appended at the end of the root.
        assertEquals(listOf("Ops", "list", "Net"), names())
        // The test relies on the second Edit button belonging to Net, the second folder row;
        // commands are opened by tapping their row.
        compose.onAllNodesWithText("Edit")[1].performClick()
        compose.onNodeWithText("Net").performTextReplacement("Network")
        compose.onNodeWithText("Save").performClick()
        assertEquals(listOf("Ops", "list", "Network"), names())
        compose.onAllNodesWithText("Edit")[1].performClick()
        compose.onNodeWithText("Delete").performClick()
        // Index 1 confirms the folder delete in the dialog.
        compose.onAllNodesWithText("Delete")[1].performClick()
        assertEquals(listOf("Ops", "list"), names())
    }

    @Test fun newFolderGoesIntoItsParentFolder() {
        launch()
        val parent = mutableStateOf<List<Int>?>(listOf(0))
        scenario!!.onActivity { activity ->
            activity.setContent {
                // Renders only the folder Save button, with seed as the tree state, "Sub" as the
                // name state and [0] (Ops) as the parent path.
                Row { with(SaveFolderButton(true, mutableStateOf(null), "", { _, _ -> }, activity, mutableStateOf(seed), mutableStateOf("Sub"), mutableStateOf(seed), parent)) { Content() } }
            }
        }
        compose.onNodeWithText("Save").performClick()
        // Sub is appended after disk inside Ops.
        assertEquals(listOf("disk", "Sub"), (quickCommandTreeFromJson(store.loadQuickCommandsRaw())[0] as QuickCommandNode.Folder).children.map { it.name })
        // Saving resets the parent path to null.
        assertEquals(null, parent.value)
    }

    @Test fun dragReordersSiblingsAndSaves() {
        openManager()
        // Dragging list upward by 300 px puts it before Ops, and disk stays visible after the
        // move.
        dragRow("list", -300f)
        assertEquals(listOf("list", "Ops"), names())
        compose.onNodeWithText("disk").assertIsDisplayed()
    }

    @Test fun collapsedFoldersSurviveReopening() {
        openManager()
        // ▾ marks an open folder; tapping it collapses Ops, hides disk, and switches the label to
        // ▸.
        compose.onNodeWithText("▾ Ops").performClick()
        compose.onNodeWithText("disk").assertDoesNotExist()
        // Leaving and reopening the manager keeps Ops collapsed, so it must be opened again with
        // ▸.
        back()
        compose.onNodeWithText("Quick commands").performScrollTo().performClick()
        compose.onNodeWithText("▸ Ops").performClick()
        compose.onNodeWithText("disk").assertIsDisplayed()
    }

    @Test fun searchFiltersByNameOrCommandAndTurnsDraggingOff() {
        openManager()
        // "-" matches both commands by their text ("df -h", "ls -la"), yet the folder row is gone
        // while a search is active.
        compose.onNodeWithText("Name or command").performTextInput("-")
        compose.onNodeWithText("▾ Ops").assertDoesNotExist()
        dragRow("list", -300f)
        // "df" matches only disk's command, so list is hidden.
        compose.onNodeWithText("Name or command").performTextReplacement("df")
        compose.onNodeWithText("list").assertDoesNotExist()
        compose.onNodeWithText("disk").assertIsDisplayed()
        // The drag made during the search must leave the stored tree exactly as seeded.
        assertEquals(seed, store.loadQuickCommandsRaw())
    }
}

class QuickCommandJsonTest {
    /**
     * A holds command a1 and the empty folder B; c and d are root commands.
     */
    private val tree = """[{"name":"A","children":[{"name":"a1","command":"x","addCR":true},{"name":"B","children":[]}]},{"name":"c","command":"y","addCR":false},{"name":"d","command":"z","addCR":true}]"""

    private fun names(json: String) = quickCommandTreeFromJson(json).map { n -> if (n is QuickCommandNode.Folder) n.name + n.children.map { it.name } else n.name }

    @Test fun moveStaysAmongSiblings() {
        // Moving path [2] (d) to index 0 puts it first among the root entries.
        assertEquals(listOf("d", "A[a1, B]", "c"), names(moveQuickCommandJson(tree, listOf(2), 0)))
        // Moving [0, 0] (a1) to index 1 stays inside A, so B comes first.
        assertEquals(listOf("A[B, a1]", "c", "d"), names(moveQuickCommandJson(tree, listOf(0, 0), 1)))
    }

    @Test fun updateInPlaceOrMoveToAnotherFolder() {
        // The parent path is empty, and c already sits at the root, so c is renamed in place at
        // index 1.
        assertEquals(listOf("A[a1, B]", "c2", "d"), names(updateOrMoveQuickCommandJson(tree, listOf(1), emptyList(), "c2", "y", false)))
        // The target folder A sits before the moved command, so removing the command shifts nothing it needs.
        assertEquals(listOf("A[a1, B, d]", "c"), names(updateOrMoveQuickCommandJson(tree, listOf(2), listOf(0), "d", "z", true)))
        // a1 at [0, 0] goes into B at [0, 1]. Once a1 leaves, B becomes A's child 0, and the check
        // expects a1 there, so the move lands in B despite that shift.
        val intoNested = updateOrMoveQuickCommandJson(tree, listOf(0, 0), listOf(0, 1), "a1", "x", true)
        assertEquals(listOf("a1"), ((quickCommandTreeFromJson(intoNested)[0] as QuickCommandNode.Folder).children[0] as QuickCommandNode.Folder).children.map { it.name })
    }

    @Test fun folderAddRenameDelete() {
        // A folder added under [0] is appended after A's existing children.
        val added = addQuickCommandFolderJson(tree, listOf(0), "N")
        assertEquals(listOf("A[a1, B, N]", "c", "d"), names(added))
        assertEquals(listOf("Z[a1, B]", "c", "d"), names(updateQuickCommandFolderJson(tree, listOf(0), "Z")))
        // Deleting a folder removes its children with it.
        assertEquals(listOf("c", "d"), names(deleteQuickCommandJson(tree, listOf(0))))
    }

    @Test fun sanitizeKeepsOnlyExistingFolders() {
        // ["A", "gone"] names no folder, ["c"] is a command, and the second ["A"] repeats one, so
        // only the first two remain, in order.
        val saved = listOf(listOf("A"), listOf("A", "B"), listOf("A", "gone"), listOf("c"), listOf("A"))
        assertEquals(listOf(listOf("A"), listOf("A", "B")), sanitizeCollapsedFolders(saved, quickCommandTreeFromJson(tree)))
    }

    @Test fun siblingDropIndexCountsOnlySiblingsBefore() {
        // With no collapsed folders every node is shown, the empty folder B included; keys are
        // index paths joined by dots.
        val shown = visibleQuickCommandNodes(quickCommandTreeFromJson(tree), emptyList())
        assertEquals(listOf("0", "0.0", "0.1", "1", "2"), shown.map { it.key })
        // c, key "1", has one root sibling before it: A.
        assertEquals(1, quickCommandSiblingDropIndex(shown, "1"))
        // B, key "0.1", has one sibling before it inside A: a1.
        assertEquals(1, quickCommandSiblingDropIndex(shown, "0.1"))
        // An unknown key gives null rather than an index.
        assertEquals(null, quickCommandSiblingDropIndex(shown, "9"))
    }
}
