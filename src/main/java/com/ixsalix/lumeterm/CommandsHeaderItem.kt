/*
 * Draws the quick command page header for a lazy list, with a command count and an add button that
 * shares the caller's showAddDialog state.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class CommandsHeaderItem(
    private val commands: List<com.ixsalix.lumeterm.QuickCommand>,
    private val onBack: () -> Unit,
    private val showAddDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The subtitle count is commands.size, so three entries give 3. The trailing button is
        // rebuilt on each composition but wraps the same showAddDialog state.
        LuminPageHeader(
            title = stringResource(R.string.quick_command_management),
            subtitle = stringResource(R.string.quick_command_count, commands.size),
            onBack = onBack,
            backLabel = stringResource(R.string.back),
            trailing = { with(AddCommandButton(showAddDialog)) { invoke() } }
        )
    }
}
