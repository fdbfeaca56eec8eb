/*
 * Draws a plain string as Text inside a Row; the extension function builds a
 * SyncSettingsPagePrimaryLabel and invokes it with the receiving row.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SyncSettingsPagePrimaryLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(label)
    }

}

/** The provider chips' label: SyncSettingsPagePrimaryLabel's text. */
@Composable
internal fun RowScope.SyncSettingsPageLabel(label: String) = SyncSettingsPagePrimaryLabel(label)(this)
