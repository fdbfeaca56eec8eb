/*
 * Switches to the main dispatcher before publishing the certificate prompt, so the Compose state
 * write happens on the main thread, then returns the chosen action.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.Pair

internal suspend fun confirmCertificate(
    confirm: FtpsCertificateConfirm,
    pendingCertificate: MutableState<Pair<FtpsCertificateConfirm, CompletableDeferred<HostKeyAction>>?>
): HostKeyAction = withContext(Dispatchers.Main) {
    awaitCertificateAction(confirm, pendingCertificate)
}
