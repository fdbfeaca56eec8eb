/*
 * Button label that reads the shared restoring state, so recomposition switches its text between
 * the restore and restoring strings as that flag changes.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class RestoreLabel(private val restoring: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(stringResource(if (restoring.value) R.string.restoring else R.string.restore))
    }
}
