/*
 * Tears down an SSH screen on Compose disposal in a fixed order. The page flag goes off first,
 * then dialogs and terminal callbacks. The shell is chosen from Compose state, falling back to
 * stateRef, and is either parked with a background service or closed.
 */
package com.ixsalix.lumeterm

import android.app.AlertDialog
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 离页：关闭弹窗、解除终端回调；shell 仍连接时尝试交给后台服务，否则关闭。
 */
class ScreenDisposeEffect(
    private val pageAlive: AtomicBoolean,
    private val stateRef: SshScreenStateRef,
    private val context: Context,
    private val activeDialogs: List<AlertDialog>,
    private val terminalState: MutableState<TermuxTerminalSurface?>,
    private val shellState: MutableState<SshShellSession?>,
    private val detachedState: MutableState<Boolean>,
    private val closingState: MutableState<Boolean>,
    private val conn: Connection,
    private val outputHistory: ArrayList<String>,
    private val appContext: Context
) : DisposableEffectResult {
    override fun dispose() {
        pageAlive.set(false)
        dismissTrackedDialogs(activeDialogs)
        // 离页后终端回调改为空操作。
        terminalState.value?.let { t ->
            t.dismissUiDialogs()
            // The callbacks get empty lambdas rather than null, so later terminal events do
            // nothing.
            t.onInput = {}
            t.onResize = { _, _ -> }
            t.onTap = {}
            t.onSaveTranscript = { _, _ -> }
        }
        terminalState.value = null
        stateRef.terminal = null
        // Shell 仍连接时移交给后台服务，切后台后 Activity 销毁也不断连。
        val live = shellState.value ?: stateRef.shell
        // If closingState is true, a connected shell skips parking and is closed by the branch
        // below.
        if (!detachedState.value && !closingState.value && live != null && live.isConnected) {
            val hold = parkShellInBackground(conn, outputHistory, appContext, live)
            // A null hold means parking failed.
            if (hold != null) {
                SshBackgroundService.start(context, hold)
                // This marks the session detached, so a repeated dispose won't close it.
                detachedState.value = true
            } else {
                // 无法后台化：关闭会话。
                live.close()
            }
        } else if (!detachedState.value && live != null) {
            // 已移交后台服务的会话不关闭。
            live.close()
        }
        // Cleared on every path, parked or closed.
        stateRef.shell = null
    }
}
