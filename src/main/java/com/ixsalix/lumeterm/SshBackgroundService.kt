/*
 * Keeps SSH shells open after their terminal page closes. parkShellInBackground sends a live
 * shell's output into a ParkedShell buffer. start files it in the shared parked map by connection
 * id and starts the service, and take or release later remove it. Each start or release re-runs
 * onStartCommand, which rebuilds the notification from the map and stops the service once the map
 * is empty.
 */
package com.ixsalix.lumeterm

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap

/** A shell kept open after its page was left, with the output it has shown. */
class ParkedShell(val connection: Connection, val shell: SshShellSession, val output: MutableList<String>)

/** Hands a live shell to the background; null when it is no longer connected. */
fun parkShellInBackground(conn: Connection, outputHistory: ArrayList<String>, appContext: Context, live: SshShellSession): ParkedShell? {
    if (!live.isConnected) return null
    /**
     * The history is copied into a synchronized list, because the shell's output thread adds to
     * it.
     */
    val hold = ParkedShell(conn, live, java.util.Collections.synchronizedList(ArrayList(outputHistory)))
    /**
     * From now on every output chunk goes only into the parked buffer.
     */
    live.onOutput = { hold.output.add(it) }
    return hold
}

fun dismissTrackedDialogs(dialogs: List<AlertDialog>) {
    // Loops over a copy, so the list may change while the dialogs are closing.
    dialogs.toList().forEach { it.dismiss() }
}

/** A foreground service that keeps parked shells open while the app is in the background. */
class SshBackgroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.background_sessions), NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.background_sessions))
            .setContentText(parked.values.joinToString { it.connection.name.ifBlank { it.connection.host } })
            .build()
        // A started foreground service must go to the foreground even when it stops at once.
        startForeground(1, notification)
        // Nothing left to keep open, so the service removes its notification and ends.
        if (parked.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "ssh_sessions"
        internal val parked = ConcurrentHashMap<String, ParkedShell>()

        fun start(context: Context, hold: ParkedShell) {
            // Replaces any earlier entry for the same connection and closes that old shell. It is
            // not closed when the same session is parked again.
            parked.put(hold.connection.id, hold)?.takeIf { it.shell !== hold.shell }?.shell?.close()
            context.startForegroundService(Intent(context, SshBackgroundService::class.java))
        }

        /** Takes back the parked shell of this server, if it is still connected. */
        fun take(connectionId: String): ParkedShell? = parked.remove(connectionId)?.takeIf { it.shell.isConnected }

        /** Closes the parked shell of this server. */
        fun release(context: Context, connectionId: String) {
            parked.remove(connectionId)?.shell?.close()
            // This re-runs onStartCommand, which updates the notification or stops the service if
            // the map is now empty.
            context.startService(Intent(context, SshBackgroundService::class.java))
        }
    }
}
