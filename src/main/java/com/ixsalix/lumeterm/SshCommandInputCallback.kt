/*
 * Wraps the command-input handler as a (String) -> Unit object. Each call passes the typed
 * command, together with the captured context, states, history and command list, to
 * onSshCommandInput.
 */
package com.ixsalix.lumeterm

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SshCommandInputCallback(
    private val context: Context,
    private val onDone: () -> Unit,
    private val statusState: MutableState<String>,
    private val outputState: MutableState<List<String>>,
    private val inputState: MutableState<String>,
    private val history: SnapshotStateList<List<String>>,
    private val errorState: MutableState<String>,
    private val commands: List<String>,
) : (String) -> Unit {
    /**
     * The captured states are references, so onSshCommandInput reads and writes their current
     * values rather than copies taken when this object was built.
     */
    override fun invoke(command: String) = onSshCommandInput(
        context = context,
        onDone = onDone,
        statusState = statusState,
        outputState = outputState,
        inputState = inputState,
        history = history,
        errorState = errorState,
        commands = commands,
        command = command,
    )
}
