/*
 * Quick commands live as one JSON array string, and this code both reads and edits it.
 * quickCommandTreeFromJson parses the string into QuickCommandNode trees, where each node carries
 * an index path (its positions) and a names path. The flattening and find helpers walk that tree
 * for display and lookup. Every edit parses the string again, changes the org.json array in place
 * and serializes it, finding nodes by index path. An index path is therefore only valid against
 * the JSON it was read from. saveQuickCommands then stores the result and pushes it into the
 * working states.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// Quick commands are one raw JSON string (LocalStore.quickCommandsRaw): an array of nodes, where a
// command is {"name","command","addCR"} and a folder is {"name","children":[...]}.

data class QuickCommand(val name: String, val command: String, val addCR: Boolean)

/** A row of the flattened tree; key is stable while the JSON does not change. */
abstract class QuickCommandVisibleNode {
    /**
     * The position at each level, from the root down. For example, [1, 0] is the first child of
     * the second root node.
     */
    abstract val indexPath: List<Int>
    /**
     * For indexPath [1, 0] this is "1.0". Moving an earlier sibling changes it, which is why it
     * only holds while the JSON is unchanged.
     */
    val key: String get() = indexPath.joinToString(".")
}

/** A node of the tree: indexPath is its position, path the names from the root down to it. */
sealed class QuickCommandNode : QuickCommandVisibleNode() {
    abstract val name: String
    /**
     * Nothing here keeps sibling names unique, so two nodes can share a path. The find functions
     * below then return the first one in tree order.
     */
    abstract val path: List<String>

    /**
     * name, command and addCR just read through to item. Because this is a data class, equality
     * also compares indexPath and path, so the same command at another position is not equal.
     */
    data class Command(val item: QuickCommand, override val indexPath: List<Int>, override val path: List<String>) : QuickCommandNode() {
        override val name: String get() = item.name
        val command: String get() = item.command
        val addCR: Boolean get() = item.addCR
    }

    /**
     * children already carry their full indexPath and path. Data class equality compares the whole
     * subtree.
     */
    data class Folder(
        override val name: String,
        override val indexPath: List<Int>,
        override val path: List<String>,
        val children: List<QuickCommandNode>,
    ) : QuickCommandNode()
}

typealias QuickCommandFolderNode = QuickCommandNode.Folder
/**
 * The row type that visibleQuickCommandNodes returns and quickCommandSiblingDropIndex takes.
 */
typealias FlatQuickCommandNode = QuickCommandVisibleNode

/** A reorder that has not been saved yet. */
class QuickCommandPendingMove

/** A command editor's unsaved draft. */
class CrdtEditorDraft

/** The collapse key of a folder: its names path. */
internal fun quickCommandFolderKey(path: List<String>): String = path.joinToString("/")

/**
 * Entries that are not objects are skipped, but they still use up their index i. indexPath
 * therefore always matches the raw JSON position that the edit functions use. For example, [5,
 * {"name":"a","command":"ls"}] gives command a the indexPath [1].
 */
fun quickCommandTreeFromJson(json: String): List<QuickCommandNode> {
    fun read(array: JSONArray, parentIndex: List<Int>, parentPath: List<String>): List<QuickCommandNode> =
        (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val name = o.optString("name")
            // A "children" array makes the node a folder, even if a "command" key is also present.
            // A "children" value that is not an array counts as a command.
            val children = o.optJSONArray("children")
            if (children != null) {
                QuickCommandNode.Folder(name, parentIndex + i, parentPath + name, read(children, parentIndex + i, parentPath + name))
            } else {
                // A missing "command" gives an empty command, and a missing "addCR" defaults to
                // true.
                QuickCommandNode.Command(QuickCommand(name, o.optString("command"), o.optBoolean("addCR", true)), parentIndex + i, parentPath + name)
            }
        }
    // Text that does not parse, or is not a top-level array, gives an empty tree instead of an
    // error.
    return runCatching { read(JSONArray(json), emptyList(), emptyList()) }.getOrDefault(emptyList())
}

/**
 * Pre-order: each folder comes before its own contents, and siblings keep their JSON order.
 */
private fun allNodes(tree: List<QuickCommandNode>): List<QuickCommandNode> =
    tree.flatMap { if (it is QuickCommandNode.Folder) listOf(it) + allNodes(it.children) else listOf(it) }

internal fun allFolders(tree: List<QuickCommandNode>): List<QuickCommandNode.Folder> =
    allNodes(tree).filterIsInstance<QuickCommandNode.Folder>()

/** Every command of the tree, in tree order. */
fun allQuickCommands(tree: List<QuickCommandNode>): List<QuickCommand> =
    allNodes(tree).filterIsInstance<QuickCommandNode.Command>().map { it.item }

/** The rows to show: the tree in order, without the contents of collapsed folders. */
fun visibleQuickCommandNodes(tree: List<QuickCommandNode>, collapsedFolders: List<String>): List<QuickCommandVisibleNode> =
    tree.flatMap {
        // collapsedFolders holds keys from quickCommandFolderKey. A collapsed folder's own row
        // stays visible, and only its subtree is skipped, including nested folders whatever their
        // own state.
        if (it is QuickCommandNode.Folder && quickCommandFolderKey(it.path) !in collapsedFolders) {
            listOf(it) + visibleQuickCommandNodes(it.children, collapsedFolders)
        } else {
            listOf(it)
        }
    }

/** The collapse keys of every folder. */
fun quickCommandFolderPathsForUi(tree: List<QuickCommandNode>): List<String> =
    allFolders(tree).map { quickCommandFolderKey(it.path) }

/** The position among its siblings that the row with this key has in the shown order. */
fun quickCommandSiblingDropIndex(nodes: List<QuickCommandVisibleNode>, key: String): Int? {
    // Returns null when no row has this key.
    val node = nodes.firstOrNull { it.key == key } ?: return null
    val parent = node.indexPath.dropLast(1)
    // Counts the rows before it that have the same depth and the same parent index path. For keys
    // 0, 0.0, 0.1 and 1, key "0.1" gives 1 (only "0.0" counts), and key "1" gives 1 (only "0").
    // The count follows the order of nodes as passed, which may be a reordered list.
    return nodes.takeWhile { it.key != key }.count { it.indexPath.size == node.indexPath.size && it.indexPath.dropLast(1) == parent }
}

/**
 * Walks down from the root through each index's "children" array. An empty path gives the root
 * itself. A step that is not a folder throws a JSONException, and editJson passes it on to the
 * caller.
 */
private fun childrenAt(root: JSONArray, parentPath: List<Int>): JSONArray =
    parentPath.fold(root) { array, i -> array.getJSONObject(i).getJSONArray("children") }

/**
 * org.json's JSONArray has no insert-at-index, so this copies the items, inserts into the copy and
 * refills the array in place.
 */
private fun JSONArray.insert(index: Int, value: Any) {
    val items = (0 until length()).map { get(it) }.toMutableList()
    // The index is clamped: -3 puts the value first, and 99 puts it last.
    items.add(index.coerceIn(0, items.size), value)
    while (length() > 0) remove(0)
    items.forEach { put(it) }
}

/**
 * Only parsing is guarded. Unparsable text starts as an empty array, and exceptions thrown by edit
 * reach the caller.
 */
private fun editJson(json: String, edit: (JSONArray) -> Unit): String {
    val root = runCatching { JSONArray(json) }.getOrDefault(JSONArray())
    edit(root)
    return root.toString()
}

private fun commandJson(name: String, command: String, addCR: Boolean) =
    JSONObject().put("name", name).put("command", command).put("addCR", addCR)

/** Moves the node at fromPath to position toIndex among the same siblings. */
fun moveQuickCommandJson(json: String, fromPath: List<Int>, toIndex: Int): String = editJson(json) { root ->
    val siblings = childrenAt(root, fromPath.dropLast(1))
    // The node is removed first, so toIndex counts positions in the list without it. Moving a from
    // 0 to 2 in [a, b, c] leaves [b, c], then inserts at 2 to give [b, c, a].
    siblings.insert(toIndex, siblings.remove(fromPath.last()))
}

/**
 * The new command is added as the last child of parentPath. An empty parentPath means the root.
 */
fun addQuickCommandJson(json: String, parentPath: List<Int>, name: String, command: String, addCR: Boolean): String =
    editJson(json) { root -> childrenAt(root, parentPath).put(commandJson(name, command, addCR)) }

/** Updates the command at indexPath; when parentPath is another folder, it moves there as the last child. */
fun updateOrMoveQuickCommandJson(json: String, indexPath: List<Int>, parentPath: List<Int>, name: String, command: String, addCR: Boolean): String =
    editJson(json) { root ->
        val updated = commandJson(name, command, addCR)
        val oldParent = childrenAt(root, indexPath.dropLast(1))
        // Same parent: for indexPath [2, 1] and parentPath [2], the command is replaced at index 1
        // and keeps its place.
        if (parentPath == indexPath.dropLast(1)) {
            oldParent.put(indexPath.last(), updated)
        } else {
            // Found before the removal, so the removal cannot shift the target's position.
            val newParent = childrenAt(root, parentPath)
            oldParent.remove(indexPath.last())
            // In a new parent the command always goes to the end, whatever its old position was.
            newParent.put(updated)
        }
    }

/**
 * An empty "children" array is written so that quickCommandTreeFromJson reads the new entry as a
 * folder.
 */
fun addQuickCommandFolderJson(json: String, parentPath: List<Int>, name: String): String =
    editJson(json) { root -> childrenAt(root, parentPath).put(JSONObject().put("name", name).put("children", JSONArray())) }

/** Renames the folder at indexPath, keeping its place and contents. */
fun updateQuickCommandFolderJson(json: String, indexPath: List<Int>, name: String): String =
    editJson(json) { root -> childrenAt(root, indexPath.dropLast(1)).getJSONObject(indexPath.last()).put("name", name) }

/** Deletes the command or folder (with its contents) at indexPath. */
fun deleteQuickCommandJson(json: String, indexPath: List<Int>): String =
    editJson(json) { root -> childrenAt(root, indexPath.dropLast(1)).remove(indexPath.last()) }

/** The saved collapsed folders that still exist in the tree. */
fun sanitizeCollapsedFolders(saved: List<List<String>>, tree: List<QuickCommandNode>): List<List<String>> {
    val folders = allFolders(tree).map { it.path }.toSet()
    // Compares names paths, keeps the saved order and drops repeated entries.
    return saved.filter { it in folders }.distinct()
}

/**
 * Returns the first command in pre-order with this exact path. Returns null if there is none.
 */
fun findQuickCommandByPath(tree: List<QuickCommandNode>, path: List<String>): QuickCommandNode.Command? =
    allNodes(tree).firstOrNull { it is QuickCommandNode.Command && it.path == path } as QuickCommandNode.Command?

fun findQuickCommandFolderByPath(tree: List<QuickCommandNode>, path: List<String>): QuickCommandNode.Folder? =
    allNodes(tree).firstOrNull { it is QuickCommandNode.Folder && it.path == path } as QuickCommandNode.Folder?

/** The names path of the folder holding the node at path; the root is the empty path. */
fun findQuickCommandParentPath(tree: List<QuickCommandNode>, path: List<String>): List<String> =
    allNodes(tree).firstOrNull { it.path == path }?.path?.dropLast(1) ?: emptyList()

/**
 * Saves json as the quick commands: into LocalStore and both working states, then hands notice to
 * onSave (quiet when nothing is to be shown).
 */
fun saveQuickCommands(
    message: String,
    workingRef: MutableState<String>,
    onSave: (String, Boolean) -> Unit,
    context: Context,
    workingRaw: MutableState<String>,
    json: String,
    notice: String = message,
    quiet: Boolean = false,
) {
    // The store is written before the states change and before onSave runs. workingRef and
    // workingRaw both end up holding the same json.
    LocalStore(context).saveQuickCommandsRaw(json)
    workingRef.value = json
    workingRaw.value = json
    onSave(notice, quiet)
}

/** Appends a parameter placeholder to the command text. */
fun addParameterPlaceholder(context: Context, editCommand: MutableState<String>) {
    // The placeholder is always added at the end of the text.
    editCommand.value += context.getString(R.string.param_placeholder)
}

/** Runs the confirmed action, then closes the command editor. */
fun confirmQuickCommandDialog(
    onConfirm: () -> Unit,
    editingNode: MutableState<QuickCommandNode.Command?>,
    addingCommandParent: MutableState<List<Int>?>,
    selectedParentPath: MutableState<List<Int>>,
    editName: MutableState<String>,
) {
    // onConfirm runs before the reset, so it still sees the editor's current values.
    onConfirm()
    editingNode.value = null
    addingCommandParent.value = null
    selectedParentPath.value = emptyList()
    editName.value = ""
}

/** Hands text to the live terminal session; the terminal page connects it. */
object InputListItemContent {
    /**
     * While it is null, sendText does nothing.
     */
    internal var terminalInput: ((Int, String) -> Unit)? = null

    fun sendText(context: Context, index: Int, text: String, addCR: Boolean) {
        // With addCR the text gets a carriage return added, which ends the line in the shell.
        terminalInput?.invoke(index, if (addCR) text + "\r" else text)
    }
}
