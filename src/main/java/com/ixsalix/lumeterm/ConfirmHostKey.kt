/*
 * Runs the host key prompt on the main dispatcher, so the shared state is written on the main
 * thread, and returns the chosen action.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.Pair

internal suspend fun confirmHostKey(
    confirm: HostKeyConfirm,
    pendingHostKey: MutableState<Pair<HostKeyConfirm, CompletableDeferred<HostKeyAction>>?>
): HostKeyAction = withContext(Dispatchers.Main) {
    awaitHostKeyAction(confirm, pendingHostKey)
}
