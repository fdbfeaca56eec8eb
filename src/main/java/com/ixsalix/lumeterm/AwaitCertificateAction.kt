/*
 * Publishes a certificate confirmation with a fresh deferred answer into shared Compose state,
 * then suspends until something completes that deferred with an action.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlin.Pair

internal suspend fun awaitCertificateAction(
    confirm: FtpsCertificateConfirm,
    pendingCertificate: MutableState<Pair<FtpsCertificateConfirm, CompletableDeferred<HostKeyAction>>?>
): HostKeyAction {
    val answer = CompletableDeferred<HostKeyAction>()
    pendingCertificate.value = confirm to answer
    return answer.await()
}
