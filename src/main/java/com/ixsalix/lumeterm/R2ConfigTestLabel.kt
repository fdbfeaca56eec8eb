/*
 * Supplies the test button's text, showing the testing string while testing is true.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun RowScope.R2ConfigTestLabel(
    testing: MutableState<Boolean>
) {
    // Reading testing.value makes the label recompose when the flag flips.
    Text(
        if (testing.value) {
            stringResource(R.string.testing)
        } else {
            stringResource(R.string.test_connection)
        }
    )
}
