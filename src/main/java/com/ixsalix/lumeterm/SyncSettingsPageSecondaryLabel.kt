/*
 * Shows a provider name as plain text for secondary buttons, either as a RowScope extension or as
 * a class that keeps the label and draws it when invoked.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SyncSettingsPageSecondaryLabel(label: String) {
    Text(label)
}

internal class SyncSettingsPageSecondaryLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(label)
    }

}
