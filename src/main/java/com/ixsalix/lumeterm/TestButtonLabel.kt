/*
 * Shows the connection-test button's label, switching to the in-progress text while the shared
 * testing flag is true.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.TestButtonLabel(testing: MutableState<Boolean>) {
    Text(stringResource(if (testing.value) R.string.testing else R.string.test_connection))
}
