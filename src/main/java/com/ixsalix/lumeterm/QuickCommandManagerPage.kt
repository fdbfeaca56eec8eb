/*
 * Draws the quick-command picker dialog and the management page, both over a tree that is parsed
 * from JSON kept in LocalStore. The page holds that JSON in two states. The tree is rebuilt from
 * workingRef, flattened into visible rows (collapsed folders hidden, or filtered by a search), and
 * copied into displayNodeList. Drag reorders change displayNodeList directly. Which view shows is
 * decided by four states: editingNode, addingCommandParent, editingFolder and addingFolderParent.
 * A non-null value in any of them opens the matching editor, and clearing all of them returns to
 * the list. Deletes go through pendingDelete into a confirm dialog, which applies the change to
 * the JSON.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState
import sh.calvin.reorderable.rememberReorderableLazyListState

/** The name and command fields of the command editor. */
internal fun quickCommandFormItems(
    isAdd: Boolean,
    editingNode: MutableState<QuickCommandNode.Command?>,
    addingCommandParent: MutableState<List<Int>?>,
    savedMessage: String,
    onSave: (String, Boolean) -> Unit,
    context: Context,
    workingRaw: MutableState<String>,
    selectedParentPath: MutableState<List<Int>>,
    editName: MutableState<String>,
    editCommand: MutableState<String>,
    scope: LazyListScope,
) {
    // The name field and the command field go in as two separate lazy items, in that order.
    scope.item { with(EditNameItem(editName)) { Content() } }
    scope.item { with(EditCommandItem(editCommand)) { Content() } }
}

/** The command editor: header with Save, the form fields, parameter and auto-enter, parent folder. */
internal fun quickCommandEditorItems(
    isAdd: Boolean,
    editingNode: MutableState<QuickCommandNode.Command?>,
    addingCommandParent: MutableState<List<Int>?>,
    savedMessage: String,
    onSave: (String, Boolean) -> Unit,
    context: Context,
    workingRaw: MutableState<String>,
    selectedParentPath: MutableState<List<Int>>,
    editName: MutableState<String>,
    editCommand: MutableState<String>,
    editAddCR: MutableState<Boolean>,
    workingRef: MutableState<String>,
    selectedParentExpanded: MutableState<Boolean>,
    folderOptions: List<Pair<String, List<Int>>>,
    rootFolderLabel: String,
    selectedParentSelection: MutableState<List<Int>>,
    scope: LazyListScope,
) {
    // Builds the editor header, which carries the Save action, from the shared editing states. It
    // is invoked below inside an item so that it runs in a LazyItemScope.
    val header = QuickCommandManagerPageEditItem(
        isAdd, editingNode, addingCommandParent, savedMessage, onSave, context, workingRaw,
        selectedParentPath, editName, editCommand, editAddCR, workingRef,
    )
    scope.item { header(this) }
    // Items are appended to the scope in call order, so the screen reads: header, form fields,
    // command buttons, parent folder picker.
    QuickCommandManagerPageFormItems(
        isAdd, editingNode, addingCommandParent, savedMessage, onSave, context, workingRaw, selectedParentPath, editName, editCommand,
    )(scope)
    // The buttons row gets the command text and the auto-enter flag so its actions can change
    // them.
    scope.item { with(CommandButtonsRow(context, editCommand, editAddCR)) { Content() } }
    // The picker writes its choice into selectedParentSelection. The page passes the same state
    // for selectedParentPath, so the header's Save sees the folder that was picked.
    val parentItem = QuickCommandManagerPageParentFolderItem(selectedParentExpanded, folderOptions, rootFolderLabel, selectedParentSelection)
    scope.item { parentItem(this) }
}

/** The list's empty state and its last notice. */
internal fun quickCommandListItems(
    items: List<String>,
    flatItems: List<FlatQuickCommandNode?>,
    rootItems: List<QuickCommandNode?>,
    onAddClick: () -> Unit,
    draggingItem: MutableState<String?>,
    dropTarget: MutableState<String?>,
    reorderState: ReorderableLazyListState,
    visibleItems: List<FlatQuickCommandNode?>,
    rootFolderLabel: String,
    onSave: (String, Boolean) -> Unit,
    context: Context,
    expandedFolders: SnapshotStateList<String>,
    selectedParentPath: MutableState<List<Int>>,
    pendingMoves: SnapshotStateList<QuickCommandPendingMove?>,
    editingNode: MutableState<QuickCommandNode.Command?>,
    addingCommandParent: MutableState<List<Int>?>,
    isAdd: MutableState<Boolean>,
    savedMessage: MutableState<String?>,
    workingRaw: MutableState<String>,
    selectedParentExpanded: MutableState<Boolean>,
    editName: MutableState<String?>,
    editCommand: MutableState<String?>,
    editAddCR: MutableState<Boolean?>,
    workingRef: MutableState<String>,
    showDeleteDialog: MutableState<Boolean>,
    deleteTarget: MutableState<QuickCommandNode.Command?>,
    dialogVisible: MutableState<Boolean?>,
    errorMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    draft: MutableState<CrdtEditorDraft?>,
    scope: LazyListScope,
) {
    // The empty-state item appears only when the root of the tree has no entries.
    if (rootItems.isEmpty()) scope.item { with(EmptyCommandsItem(isAdd)) { invoke() } }
    // The notice row is added whenever savedMessage holds text. The page passes its notice state
    // here, which its onSave sets.
    savedMessage.value?.let { notice ->
        scope.item { Text(notice, color = LuminColors.success, style = MaterialTheme.typography.bodySmall) }
    }
}

/** One row of the manager's list: a tap folds a folder or edits a command. */
@Composable
fun RenderVisibleNode(
    collapsedFolders: SnapshotStateList<String>,
    editingNodeState: MutableState<QuickCommandNode.Command?>,
    editingFolderState: MutableState<QuickCommandNode.Folder?>,
    addingCommandParentState: MutableState<List<Int>?>,
    addingFolderParentState: MutableState<List<Int>?>,
    selectedParentPathState: MutableState<List<Int>?>,
    editNameState: MutableState<String>,
    editCommandState: MutableState<String>,
    editAddCRState: MutableState<Boolean>,
    folderMenuPathState: MutableState<List<Int>?>,
    editFolderNameState: MutableState<String>,
    pendingDeleteState: MutableState<Pair<String, List<Int>>?>,
    visibleNode: QuickCommandVisibleNode,
    highlighted: Boolean,
    modifier: Modifier,
) {
    // visibleNode must be a QuickCommandNode, because the cast throws ClassCastException for
    // anything else.
    val node = visibleNode as QuickCommandNode
    val background = if (highlighted) LuminColors.SurfaceActive else LuminColors.SurfaceRaised
    Row(
        modifier
            .fillMaxWidth()
            .background(background)
            .clickable {
                // A tap on a folder toggles whether it is collapsed. A tap on a command opens the
                // command editor on that command.
                when (node) {
                    is QuickCommandNode.Folder -> {
                        val key = quickCommandFolderKey(node.path)
                        // remove returns false when the key is absent, and the key is then added,
                        // so a single tap flips the state either way. The key comes from the
                        // folder's path of names, not its index path.
                        if (!collapsedFolders.remove(key)) collapsedFolders.add(key)
                    }
                    is QuickCommandNode.Command -> {
                        // The other editor states are cleared first, so that only the command
                        // editor ends up open. editingNode is set last, and setting it is what
                        // switches the page to the editor.
                        addingCommandParentState.value = null
                        editingFolderState.value = null
                        addingFolderParentState.value = null
                        editNameState.value = node.name
                        editCommandState.value = node.command
                        editAddCRState.value = node.addCR
                        // The parent folder is the index path without its last step. For example,
                        // [2, 0, 3] gives [2, 0], and a top-level [4] gives [], which is the root.
                        selectedParentPathState.value = node.indexPath.dropLast(1)
                        editingNodeState.value = node
                    }
                }
            }
            .padding(start = (12 + 16 * (node.indexPath.size - 1)).dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (node) {
            is QuickCommandNode.Folder -> {
                // The arrow shows ▸ when the folder's key is in collapsedFolders and ▾ when it is
                // not.
                val collapsed = quickCommandFolderKey(node.path) in collapsedFolders
                Text((if (collapsed) "▸ " else "▾ ") + node.name, Modifier.weight(1f).padding(vertical = 12.dp), color = LuminColors.textPrimary, style = MaterialTheme.typography.titleSmall)
                // Edit opens the folder editor. It closes the command editors first and records
                // the folder's index path in folderMenuPath.
                TextButton(onClick = {
                    editingNodeState.value = null
                    addingCommandParentState.value = null
                    addingFolderParentState.value = null
                    editFolderNameState.value = node.name
                    folderMenuPathState.value = node.indexPath
                    editingFolderState.value = node
                }) { Text(stringResource(R.string.edit)) }
            }
            is QuickCommandNode.Command -> {
                QuickCommandItemLabel(node.item, Modifier.weight(1f).padding(vertical = 8.dp))
                // Delete only records the name and index path. The ConfirmDeleteDialog at the
                // bottom of the page does the actual removal.
                TextButton(onClick = { pendingDeleteState.value = node.name to node.indexPath }) {
                    Text(stringResource(R.string.delete), color = LuminColors.danger)
                }
            }
        }
    }
}

/** A folder row that drags itself among the shown rows. */
@Composable
fun QuickCommandFolderRow(
    node: QuickCommandFolderNode,
    isCollapsed: Boolean,
    reorderableScope: ReorderableCollectionItemScope,
    dragIndex: Int,
    displayNodeList: SnapshotStateList<QuickCommandFolderNode>,
    isDragActive: MutableState<Boolean>,
    dragStartKey: MutableState<String?>,
    dragStartPath: MutableState<List<String>?>,
    dragDropIndex: MutableState<Int>,
    onDragDrop: (Int, Int) -> Unit,
    modifier: Modifier,
    onLongPress: () -> Unit,
) {
    // Dragging starts on the folder's label. At the start it records the key, path and starting
    // index. When it stops, onDragDrop receives that starting index and the row's current position
    // in displayNodeList. A key that is no longer present gives -1, which is coerced to 0.
    val handle = with(reorderableScope) {
        Modifier.draggableHandle(
            onDragStarted = {
                isDragActive.value = true
                dragStartKey.value = node.key
                dragStartPath.value = node.path
                dragDropIndex.value = dragIndex
            },
            onDragStopped = { onDragDrop(dragIndex, displayNodeList.indexOfFirst { it.key == node.key }.coerceAtLeast(0)) },
        )
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The handle is applied only to the label, so the Edit button can be tapped without
        // starting a drag.
        Text((if (isCollapsed) "▸ " else "▾ ") + node.name, handle.weight(1f), style = MaterialTheme.typography.titleSmall)
        TextButton(onClick = onLongPress) { Text(stringResource(R.string.edit)) }
    }
}

/** A command row with edit and delete actions. */
@Composable
fun QuickCommandCommandRow(
    node: QuickCommandNode.Command,
    reorderableScope: ReorderableCollectionItemScope,
    onLongPress: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole row becomes a long-press drag handle, so a plain tap still reaches the Edit and
    // Delete buttons.
    Row(with(reorderableScope) { Modifier.longPressDraggableHandle() }.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        QuickCommandItemLabel(node.item, Modifier.weight(1f))
        TextButton(onClick = onLongPress) { Text(stringResource(R.string.edit)) }
        TextButton(onClick = onDelete) { Text(stringResource(R.string.delete)) }
    }
}

/** Picks the folder a command goes into; the empty path is the root. */
@Composable
fun ParentFolderSelector(
    expanded: MutableState<Boolean>,
    folderOptions: List<Pair<String, List<Int>>>,
    rootFolderLabel: String,
    selectedParentPath: MutableState<List<Int>>,
) {
    // The root entry, with an empty path, is always first, ahead of the real folders.
    val options = listOf(rootFolderLabel to emptyList<Int>()) + folderOptions
    Box {
        LuminSecondaryButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
            // The button shows the label of the option whose path equals the selection. It falls
            // back to the root label when nothing matches, for example after that folder has been
            // removed.
            Text(options.firstOrNull { it.second == selectedParentPath.value }?.first ?: rootFolderLabel)
        }
        // Picking an entry stores its index path and closes the menu.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { (label, path) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { selectedParentPath.value = path; expanded.value = false })
            }
        }
    }
}

/** The picker's folder tree: folders as titles, their commands below unless collapsed. */
@Composable
fun QuickCommandTree(tree: List<QuickCommandNode>, collapsedFolders: List<String>, onPick: (QuickCommand) -> Unit) {
    // Walks the tree recursively. A folder prints its full name path, so ["ops", "db"] shows as
    // "ops / db". Its children are drawn only when the folder's key is not in collapsedFolders.
    tree.forEach { node ->
        when (node) {
            is QuickCommandNode.Folder -> {
                Text(node.path.joinToString(" / "), color = LuminColors.textMuted, style = MaterialTheme.typography.labelLarge)
                if (quickCommandFolderKey(node.path) !in collapsedFolders) QuickCommandTree(node.children, collapsedFolders, onPick)
            }
            is QuickCommandNode.Command -> LuminSecondaryButton(onClick = { onPick(node.item) }, modifier = Modifier.fillMaxWidth()) {
                QuickCommandItemLabel(quickCommand = node.item)
            }
        }
    }
}

/**
 * Shows the name above the command, with the command limited to one line.
 */
@Composable
fun QuickCommandItemLabel(quickCommand: QuickCommand, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(quickCommand.name, style = MaterialTheme.typography.bodyLarge)
        Text(quickCommand.command, color = LuminColors.textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

/**
 * The quick-command picker as a dialog card over the page (drawn in the page's own window, with a
 * scrim that closes it), over the saved tree; a pick closes it.
 */
@Composable
fun QuickCommandPickerDialog(store: LocalStore, onDismiss: () -> Unit, onManage: () -> Unit, onPick: (QuickCommand) -> Unit) {
    // The tree and the collapsed keys are read from the store once, when the dialog enters
    // composition. Changes saved while it is open appear only after it is shown again.
    val tree = remember { quickCommandTreeFromJson(store.loadQuickCommandsRaw()) }
    val collapsed = remember { store.loadQuickCommandCollapsed() }
    val query = remember { mutableStateOf("") }
    val commands = allQuickCommands(tree)
    // A blank query gives null, which means the tree is shown. Otherwise the commands are matched
    // as case-insensitive substrings of the name or the command. For example, "LS" matches a
    // command "ls -la".
    val filtered = query.value.takeIf { it.isNotBlank() }?.let { q ->
        commands.filter { it.name.contains(q, ignoreCase = true) || it.command.contains(q, ignoreCase = true) }
    }
    BackHandler(onBack = onDismiss)
    // A full-screen half-black scrim, where a tap outside the card dismisses the picker.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onDismiss).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Card(Modifier.clickable(enabled = false) {}) {
            QuickCommandDialogContent(query.value, { query.value = it }, onDismiss, onManage, commands, filtered, tree, collapsed) {
                // The dialog is dismissed before the picked command is handed on.
                onDismiss()
                onPick(it)
            }
        }
    }
}

/** Settings → Quick command management. */
@Composable
fun QuickCommandManagerPage(store: LocalStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val savedMessage = stringResource(R.string.quick_commands_saved)
    val rootFolderLabel = stringResource(R.string.root_folder)
    // workingRef holds the JSON the tree is parsed from, and workingRaw is the copy that edits and
    // deletes work on. Both start from the stored JSON.
    val workingRef = remember { mutableStateOf(store.loadQuickCommandsRaw()) }
    val workingRaw = remember { mutableStateOf(workingRef.value) }
    // The tree is parsed again only when workingRef changes.
    val tree = remember(workingRef.value) { quickCommandTreeFromJson(workingRef.value) }
    val searchQuery = remember { mutableStateOf("") }
    // Seeded from the store once. Later toggles are written back by the effect below.
    val collapsedFolders = remember { mutableStateListOf<String>().apply { addAll(store.loadQuickCommandCollapsed()) } }
    val savedCollapsedFolders = remember { mutableListOf<String>() }
    // The rows the list actually shows. A reorder changes this list during a drag, and it is
    // refilled from shown only when no drag is active.
    val displayNodeList = remember { mutableStateListOf<QuickCommandVisibleNode>() }
    val isDragActive = remember { mutableStateOf(false) }
    val dragStartKey = remember { mutableStateOf<String?>(null) }
    val dragStartPath = remember { mutableStateOf<List<Int>?>(null) }
    val dragDropIndex = remember { mutableStateOf<Int?>(null) }
    val editingNode = remember { mutableStateOf<QuickCommandNode.Command?>(null) }
    val editingFolder = remember { mutableStateOf<QuickCommandNode.Folder?>(null) }
    val addingCommandParent = remember { mutableStateOf<List<Int>?>(null) }
    val addingFolderParent = remember { mutableStateOf<List<Int>?>(null) }
    val selectedParentPath = remember { mutableStateOf<List<Int>>(emptyList()) }
    val rowParentPath = remember { mutableStateOf<List<Int>?>(null) }
    val selectedParentExpanded = remember { mutableStateOf(false) }
    val editName = remember { mutableStateOf("") }
    val editCommand = remember { mutableStateOf("") }
    val editAddCR = remember { mutableStateOf(true) }
    val folderMenuPath = remember { mutableStateOf<List<Int>?>(null) }
    val editFolderName = remember { mutableStateOf("") }
    val pendingDelete = remember { mutableStateOf<Pair<String, List<Int>>?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Shows a notice only when quiet is false and the text is not blank. It is remembered so that
    // the same lambda instance is passed down on every recomposition.
    val onSave: (String, Boolean) -> Unit = remember { { text, quiet -> if (!quiet && text.isNotBlank()) notice.value = text } }

    // A request to add a command resets the editor fields and opens the command editor at the
    // root, because an empty addingCommandParent counts as open. The flag is then cleared, so that
    // the next request changes the key and runs this effect again.
    LaunchedEffect(showAddDialog.value) {
        if (showAddDialog.value) {
            editingNode.value = null
            editName.value = ""
            editCommand.value = ""
            editAddCR.value = true
            selectedParentPath.value = emptyList()
            addingCommandParent.value = emptyList()
            showAddDialog.value = false
        }
    }
    // A row sets rowParentPath. The effect copies it into selectedParentPath and clears it, so the
    // same path can be sent again.
    LaunchedEffect(rowParentPath.value) { rowParentPath.value?.let { selectedParentPath.value = it; rowParentPath.value = null } }
    // With no search, collapsed folders hide their contents. With a search, every folder is
    // expanded and only matching commands are kept, so no folder rows appear.
    val shown = if (searchQuery.value.isBlank()) {
        visibleQuickCommandNodes(tree, collapsedFolders.toList())
    } else {
        visibleQuickCommandNodes(tree, emptyList()).filter {
            it is QuickCommandNode.Command && (it.name.contains(searchQuery.value, true) || it.command.contains(searchQuery.value, true))
        }
    }
    // Runs again when the rows change or a drag ends, and copies shown into displayNodeList. It
    // also saves only the collapsed keys whose folders still exist in the tree, which drops the
    // keys of removed folders.
    LaunchedEffect(shown, isDragActive.value) {
        if (!isDragActive.value) {
            displayNodeList.clear()
            displayNodeList.addAll(shown)
            store.saveQuickCommandCollapsed(collapsedFolders.filter { it in quickCommandFolderPathsForUi(tree) })
        }
    }
    val listState = rememberLazyListState()
    // Finds both rows by key and skips the move when either key is missing, since indexOfFirst
    // gives -1. After a move it recomputes where the dragged row would land among its siblings.
    val reorderState = rememberReorderableLazyListState(listState) { from, to ->
        val fromIndex = displayNodeList.indexOfFirst { it.key == from.key }
        val toIndex = displayNodeList.indexOfFirst { it.key == to.key }
        if (fromIndex >= 0 && toIndex >= 0) {
            // Remove, then insert. For example, moving index 1 to 3 in [a, b, c, d] gives [a, c,
            // d, b].
            displayNodeList.add(toIndex, displayNodeList.removeAt(fromIndex))
            dragStartKey.value?.let { dragDropIndex.value = quickCommandSiblingDropIndex(displayNodeList, it) }
        }
    }
    // An empty addingCommandParent still counts as open, because that is how adding at the root is
    // expressed.
    val commandEditorOpen = editingNode.value != null || addingCommandParent.value != null
    val folderEditorOpen = editingFolder.value != null || addingFolderParent.value != null
    // The handler is enabled only while an editor is open, and it closes all editors at once.
    // Otherwise Back goes to whatever handles it outside this page.
    BackHandler(enabled = commandEditorOpen || folderEditorOpen) {
        editingNode.value = null
        addingCommandParent.value = null
        editingFolder.value = null
        addingFolderParent.value = null
    }
    LazyColumn(
        Modifier.fillMaxSize().background(LuminColors.surfaceBase).padding(horizontal = 16.dp, vertical = 12.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Shows exactly one of three views: the command editor, the folder editor, or the list.
        // The command editor wins if both editor states are set.
        if (commandEditorOpen) {
            // Each option pairs the folder's names joined with " / " with its index path, and the
            // index path is what gets stored.
            val folderOptions = allFolders(tree).map { it.path.joinToString(" / ") to it.indexPath }
            // The editor is in add mode exactly when addingCommandParent is set.
            // selectedParentPath fills both parent-path slots.
            QuickCommandManagerPageEditorItems(
                addingCommandParent.value != null, editingNode, addingCommandParent, savedMessage, onSave, context, workingRaw,
                selectedParentPath, editName, editCommand, editAddCR, workingRef, selectedParentExpanded, folderOptions,
                rootFolderLabel, selectedParentPath,
            )(this)
            // Delete is offered only when an existing command is being edited, not while adding.
            if (editingNode.value != null) item { with(DeleteButton(editingNode, pendingDelete)) { Content() } }
        } else if (folderEditorOpen) {
            // The folder editor is in add mode while addingFolderParent is set, and only an
            // existing folder gets a delete button.
            val isAdd = addingFolderParent.value != null
            item {
                with(FolderDialogHeaderItem(isAdd, editingFolder, addingFolderParent, savedMessage, onSave, context, workingRaw, editFolderName, workingRef)) { invoke() }
            }
            item { with(FolderNameField(editFolderName)) { invoke() } }
            if (!isAdd) item { with(FolderDeleteButtonItem(editingFolder, pendingDelete)) { invoke() } }
        } else {
            item { with(CommandsHeaderItem(allQuickCommands(tree), onBack, showAddDialog)) { invoke() } }
            item { with(SearchField(searchQuery)) { invoke() } }
            // Opens the folder editor to add a folder at the root, with an empty name.
            item {
                LuminSecondaryButton(onClick = {
                    editFolderName.value = ""
                    addingFolderParent.value = emptyList()
                }) { Text(stringResource(R.string.new_folder)) }
            }
            QuickCommandManagerPageListItems(
                allQuickCommands(tree).map { it.name }, displayNodeList, tree, { showAddDialog.value = true }, dragStartKey,
                mutableStateOf(null), reorderState, displayNodeList, rootFolderLabel, onSave, context, collapsedFolders,
                selectedParentPath, mutableStateListOf(), editingNode, addingCommandParent, showAddDialog, notice, workingRaw,
                selectedParentExpanded, mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), workingRef,
                mutableStateOf(false), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), isDragActive, mutableStateOf(null),
            )(this)
            // Rows are keyed by node.key, so reordering moves each row with its own item. The list
            // is copied first, so that a move during this pass does not change what is being
            // iterated.
            items(displayNodeList.toList(), key = { it.key }) { node ->
                val content = QuickCommandItemContent(
                    savedCollapsedFolders, node, tree, savedMessage, onSave, context, searchQuery, collapsedFolders, workingRef,
                    displayNodeList, isDragActive, dragStartKey, dragStartPath, dragDropIndex, workingRaw, editingNode, editingFolder,
                    addingCommandParent, addingFolderParent, rowParentPath, editName, editCommand, editAddCR, folderMenuPath,
                    editFolderName, pendingDelete,
                )
                // Called directly: the compose compiler gives a class implementing a composable
                // function type no bridge for the generic invoke.
                ReorderableItem(reorderState, key = node.key) { dragging -> content(this, dragging) }
            }
        }
    }
    // While pendingDelete is set, the dialog shows the item's name. Its trailing lambda clears
    // pendingDelete, which removes the dialog.
    pendingDelete.value?.let { (name, indexPath) ->
        ConfirmDeleteDialog(
            stringResource(R.string.delete_item_confirm, name),
            QuickCommandManagerPageConfirmAction(
                {
                    // Deletes at the recorded index path from the working JSON and passes the
                    // result, with both working states and onSave, to saveQuickCommands. It then
                    // closes the folder editor.
                    saveQuickCommands(savedMessage, workingRef, onSave, context, workingRaw, deleteQuickCommandJson(workingRaw.value, indexPath))
                    editingFolder.value = null
                },
                editingNode, addingCommandParent, selectedParentPath, editName,
            ),
        ) { pendingDelete.value = null }
    }
}
