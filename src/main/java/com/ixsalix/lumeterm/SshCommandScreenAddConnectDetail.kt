package com.ixsalix.lumeterm

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.concurrent.atomic.AtomicBoolean

// The closing flag is read when the detail is added, not when the call is scheduled.
internal fun addConnectDetail(
    pageAlive: AtomicBoolean,
    connectDetails: SnapshotStateList<String>,
    detail: String,
    closingPage: MutableState<Boolean>,
) {
    // Both checks are needed: a detail that arrives after the page died, or while it is closing,
    // is dropped without notice.
    if (pageAlive.get() && !closingPage.value) {
        connectDetails.add(detail)
    }
}
