package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver limits this to row content such as button slots.
 */
@Composable
private fun RowScope.SecondaryButtonLabel(label: String) {
    Text(label)
}

internal class SecondaryButtonLabel(private val name: String) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Displays name verbatim, without a string resource, through the row label above.
        rowScope.SecondaryButtonLabel(name)
    }
}
