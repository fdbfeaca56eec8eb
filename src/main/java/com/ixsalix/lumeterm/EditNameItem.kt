/*
 * Binds an outlined text field, labelled with the display-name string, to editName and writes each
 * change back into that state.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class EditNameItem(
    private val editName: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        OutlinedTextField(
            value = editName.value,
            onValueChange = { editName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.display_name)) },
            shape = luminControlShape,
            colors = luminTextFieldColors(),
        )
    }
}
