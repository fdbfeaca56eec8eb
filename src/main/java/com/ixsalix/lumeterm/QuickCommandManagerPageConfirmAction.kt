/*
 * Wraps confirmQuickCommandDialog as a plain () -> Unit click handler. The constructor captures
 * the callback and four state holders. Each click runs onConfirm, then clears the editing node,
 * the adding parent, the selected folder path and the name.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.MutableState

// Click handler of QuickCommandManagerPage, bound to its captured state.
class QuickCommandManagerPageConfirmAction(
    val onConfirm: () -> Unit,
    val editingNodeDelegate: MutableState<QuickCommandNode.Command?>,
    val addingCommandParentDelegate: MutableState<List<Int>?>,
    val selectedParentPathDelegate: MutableState<List<Int>>,
    val editNameDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The states are passed as holders, not values. The selected path and name are therefore
        // read at click time, not when the handler was created.
        confirmQuickCommandDialog(
            this.onConfirm,
            this.editingNodeDelegate,
            this.addingCommandParentDelegate,
            this.selectedParentPathDelegate,
            this.editNameDelegate
        )
    }
}
