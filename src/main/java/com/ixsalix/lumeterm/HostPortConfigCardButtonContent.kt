/*
 * Renders a test button's label, chosen from the shared testing flag at each composition.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class HostPortConfigCardButtonContent(
    private val testing: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: RowScope) {
        // Reading testing.value here makes the label recompose whenever that flag changes.
        Text(stringResource(if (testing.value) R.string.testing else R.string.test_connection))
    }
}
