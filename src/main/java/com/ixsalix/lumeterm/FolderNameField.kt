/*
 * Binds an outlined text field in a lazy list to the shared editFolderName state, writing each
 * edit straight back so that readers of that state see the typed name.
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

internal class FolderNameField(
    private val editFolderName: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedTextField(
            value = editFolderName.value,
            onValueChange = remember { { editFolderName.value = it } },
            label = { Text(stringResource(R.string.folder_name)) },
            modifier = Modifier.fillMaxWidth(),
            shape = LuminControlShape,
            colors = luminTextFieldColors()
        )
    }
}
