/*
 * Shows a text button whose click sets the shared pending recovery-password reset to null.
 */
package com.ixsalix.lumeterm

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RecoveryPasswordClearButton(
    passwordChanging: MutableState<Boolean>,
    pendingRecoveryPasswordReset: MutableState<String?>
) {
    // Disabled while passwordChanging is true, so the pending value stays in place during a
    // running reset.
    TextButton(
        onClick = { pendingRecoveryPasswordReset.value = null },
        enabled = !passwordChanging.value
    ) {
        Text(stringResource(R.string.use_old_recovery_password))
    }
}
