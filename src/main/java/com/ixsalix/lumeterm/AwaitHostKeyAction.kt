/*
 * Posts a host key confirmation with a new deferred into shared state and suspends until an
 * observer of that state completes it.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlin.Pair

internal suspend fun awaitHostKeyAction(
    confirm: HostKeyConfirm,
    pendingHostKey: MutableState<Pair<HostKeyConfirm, CompletableDeferred<HostKeyAction>>?>
): HostKeyAction {
    val answer = CompletableDeferred<HostKeyAction>()
    pendingHostKey.value = confirm to answer
    return answer.await()
}
