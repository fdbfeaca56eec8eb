/*
 * Shows one button per sync mode in a flow row, with the selected mode as a primary button and the
 * others as secondary buttons. A tap writes the mode into the shared syncMode state and saves it
 * through store.saveSyncMode, so the highlight moves on the next recomposition. Buttons are
 * disabled while a sync is busy or a password change is running.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

@Composable
internal fun FlowRowScope.SyncSettingsPageProviderButtons(
    syncBusy: Boolean,
    store: LocalStore,
    syncMode: MutableState<String>,
    passwordChanging: MutableState<Boolean>,
) {
    // The first value of each pair is what gets stored and compared with syncMode; the second is
    // the visible text, and only the "all" label is localized.
    val providerButtons = listOf(
        "webdav" to "WebDAV",
        "r2" to "R2 (S3)",
        "ftp" to "FTP",
        "sftp" to "SFTP",
        "all" to stringResource(R.string.all),
    )
    providerButtons.forEach { (mode, label) ->
        if (syncMode.value == mode) {
            val setModeClick = remember(mode, store) { { syncMode.value = mode; store.saveSyncMode(mode) } }
            LuminPrimaryButton(onClick = setModeClick, enabled = !syncBusy && !passwordChanging.value) {
                SyncSettingsPageProviderLabel(label)
            }
        } else {
            val setModeClick = remember(mode, store) { { syncMode.value = mode; store.saveSyncMode(mode) } }
            LuminSecondaryButton(onClick = setModeClick, enabled = !syncBusy && !passwordChanging.value) {
                SyncSettingsPageSecondaryLabel(label)
            }
        }
    }
}
