/*
 * Renders the backup names held in backupListState as a vertical stack that scrolls and is capped
 * at 360 dp tall, and tapping a name is how it gets chosen. The selection lives only in
 * selectedBackupState, so other code reading that state sees the same choice, and recomposition
 * restyles the buttons after each tap.
 */
package com.ixsalix.lumeterm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Scrollable list of backups: the selected one is a primary button, the others are secondary buttons.
internal class SyncSettingsPageBackupButtons(private val backupListState: MutableState<List<String>>, private val selectedBackupState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, content = {
            for (backup in backupListState.value) {
                // Selection compares by string equality, so two backups with the same name would
                // both render as selected, and an empty list renders an empty column.
                if (selectedBackupState.value == backup) LuminPrimaryButton({ selectedBackupState.value = backup }, modifier = Modifier.fillMaxWidth(), content = { Text(backup) }) else LuminSecondaryButton({ selectedBackupState.value = backup }, modifier = Modifier.fillMaxWidth(), content = { Text(backup) })
            }
        })
    }
}
