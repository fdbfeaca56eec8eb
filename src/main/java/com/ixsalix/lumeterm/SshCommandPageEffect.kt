/*
 * Packages the page-level effect as a scope-to-result function. Invoking it hands the scope, the
 * activity, the store, the page flag and the result callback to onPageEffect and returns its
 * DisposableEffectResult.
 */
package com.ixsalix.lumeterm

import android.content.Intent

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * activity is nullable, and this class passes it on without checking it.
 */
internal class SshCommandPageEffect(
    private val activity: MainActivity?,
    private val stateRef: SshCommandScreenStateRef,
    private val pageState: MutableState<Boolean>,
    private val store: LocalStore,
    private val onResult: (Intent?) -> Boolean,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope) = onPageEffect(
        activity = activity,
        stateRef = stateRef,
        pageState = pageState,
        store = store,
        onResult = onResult,
        scope = scope,
    )
}
