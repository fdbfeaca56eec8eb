/*
 * Binds an outlined text field to editCommand, writing every change straight back into that state
 * so any other reader of it sees the current command text.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class EditCommandItem(
    private val editCommand: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        OutlinedTextField(
            value = editCommand.value,
            onValueChange = { editCommand.value = it },
            modifier = Modifier.fillMaxWidth().height(140.dp),
            label = { Text(stringResource(R.string.command)) },
            shape = luminControlShape,
            colors = luminTextFieldColors(),
        )
    }
}
