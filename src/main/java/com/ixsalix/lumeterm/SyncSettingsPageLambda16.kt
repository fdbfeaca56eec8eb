package com.ixsalix.lumeterm

import androidx.compose.runtime.Composer

/**
 * Captures the sync settings content arguments so recomposeSyncSettingsContent can be re-run with
 * a new Composer. The forwarding order must match its parameter list.
 */
class SyncSettingsPageLambda16(
    private val store: LocalStore,
    private val listA: List<*>,
    private val listB: List<*>,
    private val title: String,
    private val listC: List<*>,
    private val subtitle: String,
    private val hint: String?,
    private val onAction: Function0<*>,
    private val onChange: Function1<*, *>,
    private val content: Function3<*, *, *, *>,
    private val enabled: Boolean,
    private val onItem: Function6<*, *, *, *, *, *, *>,
    private val onSelect: Function1<*, *>,
    private val flags: Int,
    private val flags1: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        return recomposeSyncSettingsContent(store, listA, listB, title, listC, subtitle, hint, onAction, onChange, content, enabled, onItem, onSelect, flags, flags1, p1, p2)
    }
}
