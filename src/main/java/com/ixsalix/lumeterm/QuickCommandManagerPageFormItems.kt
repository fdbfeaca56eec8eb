/*
 * Wraps quickCommandFormItems as a (LazyListScope) -> Unit value, forwarding its ten stored values
 * plus the scope. It carries no CR flag, folder options or working ref.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Lazy list content of QuickCommandManagerPage, bound to its captured state.
class QuickCommandManagerPageFormItems(
    val isAdd: Boolean,
    val editingNodeDelegate: MutableState<QuickCommandNode.Command?>,
    val addingCommandParentDelegate: MutableState<List<Int>?>,
    val savedMessage: String,
    val onSave: (String, Boolean) -> Unit,
    val context: Context,
    val workingQuickCommandsRawDelegate: MutableState<String>,
    val selectedParentPathDelegate: MutableState<List<Int>>,
    val editNameDelegate: MutableState<String>,
    val editCommandDelegate: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // editNameDelegate and editCommandDelegate are both MutableState<String>, so only their
        // position keeps them in the right order here; the compiler does not check it.
        quickCommandFormItems(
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
            scope
        )
    }
}
