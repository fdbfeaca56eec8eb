/*
 * Wraps a session action as a callback with no arguments. Each call passes the cancel, close and
 * retry callbacks, the error, busy, status and closing states, and the item list to
 * onSessionAction.
 */
package com.ixsalix.lumeterm

import android.content.Context

import androidx.compose.runtime.MutableState

internal class SshSessionActionCallback(
    private val onCancel: () -> Unit,
    private val context: Context,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val statusState: MutableState<String?>,
    private val closingState: MutableState<Boolean>,
    private val onRetry: () -> Unit,
    private val items: List<String>,
) : () -> Unit {
    /**
     * Any call to onCancel, onClose or onRetry happens inside onSessionAction, because this class
     * only forwards those callbacks.
     */
    override fun invoke() = onSessionAction(
        onCancel = onCancel,
        context = context,
        errorState = errorState,
        busyState = busyState,
        onClose = onClose,
        statusState = statusState,
        closingState = closingState,
        onRetry = onRetry,
        items = items,
    )
}
