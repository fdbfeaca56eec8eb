/*
 * Binds a single-line outlined search field to the shared searchQuery state, with a label for a
 * name or a command.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class SearchField(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember { { searchQuery.value = it } },
            label = { Text(stringResource(R.string.label_name_or_command)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = LuminControlShape,
            colors = luminTextFieldColors()
        )
    }
}
