package com.ixsalix.lumeterm

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

// Label of the restore button, showing progress while a restore runs.
internal class SyncSettingsRestoreLabel(private val restoringState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Follows restoringState on each recomposition, swapping between the restore and restoring
        // texts.
        Text(stringResource(if (this.restoringState.value) R.string.restoring else R.string.restore))
    }
}
