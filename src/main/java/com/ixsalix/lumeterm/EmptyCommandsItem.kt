/*
 * Shows the no-quick-commands placeholder in a lazy list, and its action opens the add dialog
 * through the shared showAddDialog flag.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class EmptyCommandsItem(
    private val showAddDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Like the header's add button, this action only sets the flag to true.
        LuminEmptyState(
            title = stringResource(R.string.no_quick_commands),
            actionLabel = stringResource(R.string.add),
            onAction = remember { { showAddDialog.value = true } }
        )
    }
}
