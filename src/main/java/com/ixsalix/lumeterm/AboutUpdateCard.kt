/*
 * Builds the update section of an about screen as a Compose column with a title, a hint, a check
 * button, an optional status line and, once an update is reported, buttons to download it or open
 * its release page. The caller owns the three MutableState holders and this card only reads them
 * to decide what to show; they are also handed to checkForUpdate when the button is pressed. While
 * checkingUpdate is true the check button is disabled and shows its busy label, so this card
 * cannot start a second check.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AboutUpdateCard(
    scope: CoroutineScope,
    currentVersion: String,
    androidRepo: String,
    context: Context,
    checkingUpdate: MutableState<Boolean>,
    updateStatus: MutableState<String?>,
    updateInfo: MutableState<AppUpdateInfo?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.update_section), color = LuminColors.textPrimary, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.update_section_hint), color = LuminColors.textMuted, style = MaterialTheme.typography.bodySmall)
        // Remembered so recompositions reuse one lambda; it is rebuilt only when scope,
        // currentVersion, androidRepo or context changes.
        val checkForUpdateClick = remember(
        scope,
        currentVersion,
        androidRepo,
        context,
    ) {
        {
            checkForUpdate(
                scope = scope,
                checkingUpdate = checkingUpdate,
                updateStatus = updateStatus,
                updateInfo = updateInfo,
                currentVersion = currentVersion,
                androidRepo = androidRepo,
                context = context,
            )
        }
    }
        LuminPrimaryButton(
            onClick = checkForUpdateClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = !checkingUpdate.value,
        ) {
            Text(
                if (checkingUpdate.value) stringResource(R.string.checking_update)
                else stringResource(R.string.check_update),
            )
        }
        // Nothing is drawn while the status is null; the accent colour is used only when
        // updateInfo is non-null with hasUpdate true, otherwise the secondary colour.
        updateStatus.value?.let { status ->
            Text(
                status,
                color = if (updateInfo.value?.hasUpdate == true) LuminColors.accent else LuminColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Copied to a local so the null check below smart-casts it for the whole branch.
        val info = updateInfo.value
        if (info != null && info.hasUpdate) {
            // The download button appears only for a non-null, non-blank apkUrl; with "" or "  "
            // it is hidden while the release-page button still shows.
            info.apkUrl?.takeIf { it.isNotBlank() }?.let { apkUrl ->
                val apkClick = remember(context, apkUrl) {
                    {
                        openUrl(
                            context = context,
                            url = apkUrl,
                        )
                    }
                }
                LuminPrimaryButton(
                    onClick = apkClick,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.download_update)) }
            }
            // Keyed on info, so a new AppUpdateInfo object rebuilds the lambda with that object's
            // releaseUrl.
            val releaseClick = remember(context, info) {
                {
                    openUrl(
                        context = context,
                        url = info.releaseUrl,
                    )
                }
            }
            LuminSecondaryButton(
                onClick = releaseClick,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.open_update_page)) }
        }
    }
}
