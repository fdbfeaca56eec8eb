/*
 * Renders the settings screen as one vertically scrolling column of section titles, cards and
 * rows, and hands each choice and navigation request back to the caller through callbacks instead
 * of storing it. The theme and language chips take their selection straight from the passed-in
 * strings, so they change only when the caller recomposes with new values. Two local states mirror
 * the logging switch and the log size label so those update right after a tap, and each is rebuilt
 * whenever the caller passes a different value.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun SettingsPage(
    appLanguage: String,
    appTheme: String,
    fontSize: Int,
    logEnabled: Boolean,
    appLogSizeLabel: String,
    appLogMaxLabel: String,
    onBack: () -> Unit,
    onAppLanguageChange: (String) -> Unit,
    onAppThemeChange: (String) -> Unit,
    onOpenFontSize: () -> Unit,
    onOpenCredentials: () -> Unit,
    onOpenProxyManager: () -> Unit,
    onOpenQuickCommands: () -> Unit,
    onOpenDataManagement: () -> Unit,
    onOpenSyncSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onLogEnabledChange: (Boolean) -> Unit = {},
    onShareLog: () -> Unit = {},
    onClearLog: () -> Unit = {}
) {
    // Keyed on logEnabled: a tap flips this local copy at once, and if the caller later passes a
    // different value the state is recreated from it, while an unchanged value keeps the local
    // one.
    var logEnabledState by remember(logEnabled) { mutableStateOf(logEnabled) }
    // Holds the size label shown in the diagnostics card; the share and clear rows overwrite it
    // from AppLog.sizeLabel(), and a new appLogSizeLabel from the caller replaces it.
    var logSizeLabelState by remember(appLogSizeLabel) { mutableStateOf(appLogSizeLabel) }
    // Because padding comes before verticalScroll, the 16dp by 12dp inset stays fixed around the
    // scrolling viewport instead of scrolling with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LuminColors.surfaceBase)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The back label is the header's primary action and simply forwards to onBack.
        LuminPageHeader(
            title = stringResource(R.string.settings_title),
            primaryActionLabel = stringResource(R.string.back),
            onPrimaryAction = onBack
        )
        LuminSectionTitle(stringResource(R.string.appearance))
        LuminCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.theme_mode), color = LuminColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A chip is selected only on an exact match, so a theme value other than
                    // "system", "dark" or "light" leaves all three unselected; weight(1f) gives
                    // each chip a third of the row.
                    LuminChoiceChip(stringResource(R.string.theme_system), appTheme == "system", { onAppThemeChange("system") }, modifier = Modifier.weight(1f))
                    LuminChoiceChip(stringResource(R.string.theme_dark), appTheme == "dark", { onAppThemeChange("dark") }, modifier = Modifier.weight(1f))
                    LuminChoiceChip(stringResource(R.string.theme_light), appTheme == "light", { onAppThemeChange("light") }, modifier = Modifier.weight(1f))
                }
            }
        }
        LuminSectionTitle(stringResource(R.string.interface_language))
        LuminCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.choose_interface_language), color = LuminColors.textMuted, style = MaterialTheme.typography.bodySmall)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Selection matches the exact codes "zh-CN" and "en"; any other language
                    // string leaves both chips unselected.
                    LuminChoiceChip(stringResource(R.string.simplified_chinese), appLanguage == "zh-CN", { onAppLanguageChange("zh-CN") }, modifier = Modifier.weight(1f))
                    LuminChoiceChip(stringResource(R.string.english), appLanguage == "en", { onAppLanguageChange("en") }, modifier = Modifier.weight(1f))
                }
            }
        }
        LuminSectionTitle(stringResource(R.string.terminal_settings))
        // The subtitle formats fontSize into the resource string, so a size of 14 is shown through
        // font_size_with_value with 14 as its argument.
        LuminSettingsRow(stringResource(R.string.font_size), stringResource(R.string.font_size_with_value, fontSize), onOpenFontSize)
        LuminSectionTitle(stringResource(R.string.tools_section))
        LuminSettingsRow(stringResource(R.string.credentials), onClick = onOpenCredentials)
        LuminSettingsRow(stringResource(R.string.quick_command_management), onClick = onOpenQuickCommands)
        LuminSettingsRow(stringResource(R.string.proxy_node_management), onClick = onOpenProxyManager)
        LuminSectionTitle(stringResource(R.string.data_management))
        LuminSettingsRow(stringResource(R.string.data_management), onClick = onOpenDataManagement)
        LuminSettingsRow(stringResource(R.string.sync_and_cloud), onClick = onOpenSyncSettings)
        LuminSectionTitle(stringResource(R.string.diagnostics_section))
        LuminCard(modifier = Modifier.fillMaxWidth()) {
            // The maximum label is passed as logSizeLabel and the tracked current size as
            // appLogSizeLabel; toggling sets the local state before reporting to the caller, so
            // the switch moves even if the caller does not recompose.
            DiagnosticsCard(
                logSizeLabel = appLogMaxLabel,
                logEnabled = logEnabledState,
                onLogEnabledChange = { enabled ->
                    logEnabledState = enabled
                    onLogEnabledChange(enabled)
                },
                appLogSizeLabel = logSizeLabelState
            )
        }
        // The size label is re-read only after onShareLog returns, so it shows whatever that call
        // has already written to the log.
        LuminSettingsRow(
            title = stringResource(R.string.share_app_log),
            subtitle = stringResource(R.string.share_app_log_hint),
            onClick = {
                onShareLog()
                logSizeLabelState = AppLog.sizeLabel()
            }
        )
        // Re-reading the size after onClearLog lets the card show the cleared size without waiting
        // for the caller to pass a new label.
        LuminSettingsRow(
            title = stringResource(R.string.clear_app_log),
            onClick = {
                onClearLog()
                logSizeLabelState = AppLog.sizeLabel()
            }
        )
        LuminSectionTitle(stringResource(R.string.about_title))
        LuminSettingsRow(stringResource(R.string.about_title), onClick = onOpenAbout)
    }
}
