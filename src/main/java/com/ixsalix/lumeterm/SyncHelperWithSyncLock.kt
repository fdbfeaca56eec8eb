/*
 * Runs block while holding syncRunning, and throws SyncInProgressException if another sync holds
 * it.
 */
package com.ixsalix.lumeterm

internal suspend fun <T> withSyncLock(block: () -> T): T {
    if (!SyncHelper.syncRunning.compareAndSet(false, true)) {
        throw SyncInProgressException()
    }
    return try {
        block()
    } finally {
        SyncHelper.syncRunning.set(false)
    }
}
