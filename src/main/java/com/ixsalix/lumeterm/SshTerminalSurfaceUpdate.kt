/*
 * Applies captured state to a TermuxTerminalSurface that already exists. Invoking it passes the
 * target surface and all captured values to onTerminalSurface, which returns nothing. It shares
 * most of its inputs with SshTerminalSurfaceFactory, but it drops the input, error and selected
 * states and the onPicked and onLaunch callbacks. In their place it takes the host, port, user,
 * key and log states and the onTerminal and onReset callbacks.
 */
package com.ixsalix.lumeterm

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class SshTerminalSurfaceUpdate(
    private val store: LocalStore,
    private val index: Int,
    private val count: Int,
    private val limit: Int,
    private val connection: Connection,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val stateRef: SshCommandScreenStateRef,
    private val userState: MutableState<String>,
    private val keyState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val sessionState: MutableState<SshShellSession?>,
    private val logState: MutableState<List<String>>,
    private val onTerminal: (TermuxTerminalSurface) -> Unit,
    private val onReset: () -> Unit,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingState: MutableState<Boolean>,
) : (TermuxTerminalSurface) -> Unit {
    /**
     * target is the surface being updated, and this class neither creates it nor keeps a reference
     * to it after the call.
     */
    override fun invoke(target: TermuxTerminalSurface) = onTerminalSurface(
        store = store,
        index = index,
        count = count,
        limit = limit,
        connection = connection,
        hostState = hostState,
        portState = portState,
        stateRef = stateRef,
        userState = userState,
        keyState = keyState,
        busyState = busyState,
        sessionState = sessionState,
        logState = logState,
        onTerminal = onTerminal,
        onReset = onReset,
        launcher = launcher,
        pendingState = pendingState,
        target = target,
    )
}
