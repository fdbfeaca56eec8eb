/*
 * Renders the body of the sync encryption card from a recovery password string and a set of shared
 * mutable flags. It shows a title row with an encrypted or unencrypted badge, a hint, and buttons
 * that open the recovery-password and disable-encryption dialogs. A blank password, meaning empty
 * or whitespace-only, counts as unencrypted and hides the disable button. The buttons write only
 * to the draft and the dialog flags.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Content of the sync encryption card: status, hint and the password / disable buttons. */
internal class SyncSettingsPageColumnContent(
    private val recoveryPassword: String,
    private val syncBusy: Boolean,
    private val passwordChanging: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
    private val restoring: MutableState<Boolean>,
    private val recoveryPasswordDraft: MutableState<String>,
    private val showRecoveryPasswordDialog: MutableState<Boolean>,
    private val showDisableEncryptionDialog: MutableState<Boolean>,
) {
    /**
     * Reads the MutableState values during composition, so the buttons' enabled state recomposes
     * when passwordChanging, syncing or restoring change; recoveryPassword and syncBusy are plain
     * values fixed when the object is constructed.
     */
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the title take the remaining width, which pushes the status
                // badge to the right edge of the row.
                Text(
                    stringResource(R.string.sync_encryption),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // For example, a password of two spaces is blank, so this shows the unencrypted
                // label in the danger color.
                Text(
                    stringResource(if (recoveryPassword.isBlank()) R.string.unencrypted else R.string.encrypted),
                    color = if (recoveryPassword.isBlank()) LuminColors.danger else LuminColors.accent,
                )
            }
            Text(
                stringResource(if (recoveryPassword.isBlank()) R.string.sync_encryption_off_hint else R.string.sync_encryption_on_hint),
                color = LuminColors.accent,
                style = MaterialTheme.typography.bodySmall,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clears the draft before opening the dialog so an earlier unsaved entry does not
                // reappear; the button is enabled only while none of the four busy flags is set.
                LuminPrimaryButton(
                    onClick =

                        {
                            recoveryPasswordDraft.value = ""
                            showRecoveryPasswordDialog.value = true
                        }
                    ,
                    enabled = !syncBusy && !passwordChanging.value && !syncing.value && !restoring.value,
                ) {
                    Text(stringResource(R.string.set_recovery_password))
                }
                // Disabling is offered only when a non-blank recovery password exists, and it uses
                // the same busy-flag gating as the set button.
                if (recoveryPassword.isNotBlank()) {
                    LuminSecondaryButton(
                        onClick =

                            {
                                showDisableEncryptionDialog.value = true
                            }
                        ,
                        enabled = !syncBusy && !passwordChanging.value && !syncing.value && !restoring.value,
                        content = {
                            Text(stringResource(R.string.disable_encryption))
                        },
                    )
                }
            }
        }
    }
}
