package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class FetchButtonLabel(private val restoring: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reads restoring.value while composing, so the label switches between fetching and
        // restore text on change.
        Text(stringResource(if (restoring.value) R.string.fetching else R.string.restore_from_cloud))
    }
}

/** The restore button's label content: FetchButtonLabel, called directly since an instance cannot be handed on as composable content. */
internal fun SyncTertiaryLabel(restoring: MutableState<Boolean>): @Composable RowScope.() -> Unit = { FetchButtonLabel(restoring)(this) }
