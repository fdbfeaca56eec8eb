/*
 * Bundles everything a disposal step needs into one object that acts as a function from
 * DisposableEffectScope to DisposableEffectResult, so it can be used where a disposable-effect
 * lambda is expected. Invoking it passes every captured value, plus the scope it receives, to
 * onDisposeEffect and returns that function's result unchanged.
 */
package com.ixsalix.lumeterm

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The states and the AtomicBoolean are held by reference, so later writes are seen at invoke time,
 * while items and details are the lists passed at construction.
 */
internal class SshCommandDisposeEffect(
    private val pageAlive: AtomicBoolean,
    private val stateRef: SshCommandScreenStateRef,
    private val context: Context,
    private val items: List<String>,
    private val showDialogState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val closingPageState: MutableState<Boolean>,
    private val connection: Connection,
    private val details: ArrayList<String>,
    private val appContext: Context,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope) = onDisposeEffect(
        pageAlive = pageAlive,
        stateRef = stateRef,
        context = context,
        items = items,
        showDialogState = showDialogState,
        loadingState = loadingState,
        messageState = messageState,
        closingPageState = closingPageState,
        connection = connection,
        details = details,
        appContext = appContext,
        scope = scope,
    )
}
