package com.ixsalix.lumeterm

import android.app.AlertDialog
import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * 主机密钥确认回调：把 [HostKeyConfirm] 交给 [confirmHostKey]，返回用户选择的 [HostKeyAction]。
 */
suspend fun confirmHostKeyForShell(
    context: Context,
    onBack: () -> Unit,
    closingPage: MutableState<Boolean>,
    shell: MutableState<SshShellSession?>,
    shellReady: MutableState<Boolean>,
    connecting: MutableState<Boolean>,
    activeDialogs: MutableList<AlertDialog>,
    confirm: HostKeyConfirm
): HostKeyAction = confirmHostKey(
    context,
    onBack,
    closingPage,
    shell,
    shellReady,
    connecting,
    activeDialogs,
    confirm
)
