/*
 * Labels the pruning button from a shared flag, showing the syncing text while deletion records
 * are being cleared.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun RowScope.PruningButtonLabel(pruningTombstones: MutableState<Boolean>) {
    // Reading the state here redraws the label when clearTombstonesAndReport sets the flag back to
    // false, even after a failure.
    Text(if (pruningTombstones.value) stringResource(R.string.syncing) else stringResource(R.string.clear_deletion_records))
}
