/*
 * Composable label that shows a fixed string inside a button row; the RowScope argument goes
 * unused.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PrimaryButtonLabel(private val name: String) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(name)
    }
}
