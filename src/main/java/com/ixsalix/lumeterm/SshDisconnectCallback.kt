/*
 * Turns the disconnect action into a plain () -> Unit so it can be passed wherever a callback with
 * no arguments is expected. Each call hands the connection, the onConnect callback, the host, port
 * and user states, the item list, the history and the busy, error and closing flags to
 * onDisconnectAction.
 */
package com.ixsalix.lumeterm

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SshDisconnectCallback(
    private val context: Context,
    private val connection: Connection,
    private val onConnect: () -> Unit,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val userState: MutableState<String>,
    private val items: List<String>,
    private val history: SnapshotStateList<List<String>>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val closingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = onDisconnectAction(
        context = context,
        connection = connection,
        onConnect = onConnect,
        hostState = hostState,
        portState = portState,
        userState = userState,
        items = items,
        history = history,
        busyState = busyState,
        errorState = errorState,
        closingState = closingState,
    )
}
