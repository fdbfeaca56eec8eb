/*
 * Renders the body of the update dialog from an AppUpdateInfo: a title and body text that both
 * show the latest version, followed by three buttons. The only shared state is
 * showStartupUpdateDialog. Cancel sets it to false directly, while both download actions pass it
 * to openUpdateUrl together with the chosen URL.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

// Content of the startup update dialog card.
@Composable
internal fun ColumnScope.UpdateDialogContent(
    info: AppUpdateInfo,
    context: Context,
    showStartupUpdateDialog: MutableState<Boolean>
) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                stringResource(R.string.update_available, info.latestVersion),
                style = MaterialTheme.typography.titleLarge,
                color = LuminColors.TextPrimary
            )
            Text(
                stringResource(R.string.update_dialog_body, info.latestVersion),
                style = MaterialTheme.typography.bodyMedium,
                color = LuminColors.TextSecondary
            )
            // Both buttons get weight(1f), so the row's width is split evenly between Cancel and
            // Download.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only hides the dialog; no URL is opened on this path.
                LuminSecondaryButton(
                    onClick = { showStartupUpdateDialog.value = false },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(R.string.cancel))
                }
                // Prefers the direct APK link and falls back to the release page when apkUrl is
                // null or blank. For example, apkUrl = "   " opens releaseUrl, the same target as
                // the full-width button below.
                LuminPrimaryButton(
                    onClick = {
                        val url = info.apkUrl?.takeIf { it.isNotBlank() } ?: info.releaseUrl
                        openUpdateUrl(context, showStartupUpdateDialog, url)
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(R.string.download_update))
                }
            }
            // Always opens releaseUrl, whether or not an APK link exists.
            LuminSecondaryButton(
                onClick = { openUpdateUrl(context, showStartupUpdateDialog, info.releaseUrl) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.open_update_page))
            }
        }
}
