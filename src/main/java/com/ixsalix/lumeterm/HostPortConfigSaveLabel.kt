/*
 * Supplies the save button's text, showing the validating string while saving is true.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun RowScope.HostPortConfigSaveLabel(
    saving: MutableState<Boolean>
) {
    // Reading saving.value here makes the label recompose whenever the flag changes.
    Text(
        if (saving.value) {
            stringResource(R.string.validating)
        } else {
            stringResource(R.string.save_config)
        }
    )
}
