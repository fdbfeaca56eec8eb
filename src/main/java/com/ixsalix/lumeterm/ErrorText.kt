package com.ixsalix.lumeterm

import android.content.Context

/** The text a user is shown for an error: the sync engine's own errors in words, others by their message or type. */
fun userErrorText(context: Context, error: Throwable): String = when (error) {
    is RecoveryPasswordException -> context.getString(R.string.error_recovery_password)
    is NoBackupException -> context.getString(R.string.no_cloud_backups_retry)
    is SyncInProgressException -> context.getString(R.string.error_sync_in_progress)
    else -> error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
}
