/*
 * Creates a TermuxTerminalSurface from a Context by delegating to onContextReady, which receives
 * every captured value along with that Context. The Context arrives only at invoke time, while the
 * store, index, count, limit, connection and launcher are fixed when the factory is built.
 */
package com.ixsalix.lumeterm

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * index, count and limit are plain Ints copied at construction, so a changed value needs a new
 * factory instance. The MutableState fields, by contrast, always reflect current values.
 */
internal class SshTerminalSurfaceFactory(
    private val store: LocalStore,
    private val index: Int,
    private val count: Int,
    private val limit: Int,
    private val connection: Connection,
    private val stateRef: SshCommandScreenStateRef,
    private val inputState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val sessionState: MutableState<SshShellSession?>,
    private val selectedState: MutableState<String?>,
    private val onPicked: (Uri?) -> Unit,
    private val onLaunch: () -> Unit,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingState: MutableState<Boolean>,
) : (android.content.Context) -> TermuxTerminalSurface {
    override fun invoke(context: android.content.Context) = onContextReady(
        store = store,
        index = index,
        count = count,
        limit = limit,
        connection = connection,
        stateRef = stateRef,
        inputState = inputState,
        errorState = errorState,
        busyState = busyState,
        sessionState = sessionState,
        selectedState = selectedState,
        onPicked = onPicked,
        onLaunch = onLaunch,
        launcher = launcher,
        pendingState = pendingState,
        context = context,
    )
}
