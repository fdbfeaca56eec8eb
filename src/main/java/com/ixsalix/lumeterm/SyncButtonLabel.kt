package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/**
 * Reading syncing.value during composition makes the label recompose when the flag flips.
 */
internal class SyncButtonLabel(private val syncing: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(stringResource(if (syncing.value) R.string.syncing else R.string.merge_sync))
    }
}

/** The merge button's label content: SyncButtonLabel, called directly since an instance cannot be handed on as composable content. */
internal fun SyncSecondaryLabel(syncing: MutableState<Boolean>): @Composable RowScope.() -> Unit = { SyncButtonLabel(syncing)(this) }
