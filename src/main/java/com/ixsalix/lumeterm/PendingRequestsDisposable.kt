/*
 * Cleans up when a disposable effect ends. It holds a pending host-key prompt and a pending
 * certificate prompt. Any unfinished deferred is completed with Cancel, which resumes its awaiter,
 * and then both states are cleared.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred

internal class PendingRequestsDisposable<HostKey, Certificate>(
    private val pendingHostKey: MutableState<Pair<HostKey, CompletableDeferred<HostKeyAction>>?>,
    private val pendingCertificate: MutableState<Pair<Certificate, CompletableDeferred<HostKeyAction>>?>,
) : DisposableEffectResult {
    override fun dispose() {
        pendingHostKey.value?.second?.takeIf { !it.isCompleted }?.complete(HostKeyAction.Cancel)
        pendingCertificate.value?.second?.takeIf { !it.isCompleted }?.complete(HostKeyAction.Cancel)
        pendingHostKey.value = null
        pendingCertificate.value = null
    }
}
