/*
 * Draws one button per sync provider in a flow row, and each click writes that provider's key into
 * the shared provider state that picks the highlighted button.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 同步服务选择行：当前选中的服务显示为主按钮，其余为次按钮；同步忙碌时全部禁用。 */
internal class SyncSettingsPageFlowContent(
    private val syncBusy: Boolean,
    private val provider: MutableState<String>,
    private val passwordChanging: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
    private val restoring: MutableState<Boolean>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Keys are compared with provider.value, so a value matching none of them leaves every
        // button secondary.
        listOf("webdav" to "WebDAV", "r2" to "R2 (S3)", "ftp" to "FTP", "sftp" to "SFTP").forEach { (value, label) ->
            val selected = provider.value == value
            // The same for all four buttons: syncBusy or any of the three mutable flags being true
            // disables the whole row.
            val enabled = !syncBusy && !passwordChanging.value && !syncing.value && !restoring.value
            // Clicking the selected button assigns the value it already holds.
            if (selected) LuminPrimaryButton({ provider.value = value }, enabled = enabled) { SyncSettingsPageLabel(label) }
            else LuminSecondaryButton({ provider.value = value }, enabled = enabled) { SyncSettingsPageLabel(label) }
        }
    }
}
