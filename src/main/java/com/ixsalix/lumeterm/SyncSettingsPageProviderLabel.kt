/*
 * Shows a provider name as plain text inside a primary button's row.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SyncSettingsPageProviderLabel(label: String) {
    Text(label)
}
