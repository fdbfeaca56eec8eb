/*
 * Draws a full-screen connecting overlay: a dimmed backdrop with the app title, a connecting label
 * and a spinner beside the user@host:port target, plus a bottom panel of connect log lines. It
 * keeps no state of its own, so the caller decides when it appears through visible and passes the
 * target and log list on each recomposition.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun ConnectStatusBar(visible: Boolean, conn: Connection, connectDetails: List<String>) {
    // When hidden, nothing is emitted at all, so the overlay neither covers nor blocks what lies
    // beneath it.
    if (!visible) return
    // The 0.94 alpha lets the content behind show faintly, and the Box fills the whole screen so
    // its children can be placed at the center and at the bottom-start.
    Box(modifier = Modifier.fillMaxSize().background(LuminColors.terminalBg.copy(alpha = 0.94f)), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.align(Alignment.Center), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("LumeTerm", color = LuminColors.terminalText, style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(28.dp))
            Text(stringResource(R.string.connecting), color = LuminColors.terminalText, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = LuminColors.terminalCursor, strokeWidth = 2.dp)
                // The target is joined by plain concatenation, so username u, host h and port 22
                // show as u@h:22.
                Text(conn.username + "@" + conn.host + ":" + conn.port, color = LuminColors.terminalTextMuted)
            }
        }
        // Only the most recent connect log lines are shown
        Column(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().background(LuminColors.terminalBar.copy(alpha = 0.92f)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // takeLast(8) keeps the oldest-to-newest order: a list of 12 shows items 5 through 12,
            // a shorter list shows every entry, and an empty list leaves only the padded panel;
            // each line gets the ssh_connect: prefix.
            connectDetails.takeLast(8).forEach { detail -> Text("ssh_connect: " + detail, color = LuminColors.terminalTextMuted, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
