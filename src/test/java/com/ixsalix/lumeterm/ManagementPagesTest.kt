/*
 * Covers the credential and proxy node pages and the data export and import flow. Items created in
 * a management page must be offered at once by the server form's pickers. Deletes must ask first
 * and leave tombstones. Import and export go through the system document pickers, answered here by
 * answerPicker with a temp file.
 */
package com.ixsalix.lumeterm

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagementPagesTest : AppTestBase() {
    @Test fun credentialAddedFromTheFormIsPickedAtOnceAndDeleteRecordsTombstone() {
        launch()
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Host").performTextInput("h.example")
        compose.onNodeWithText("Username").performTextInput("me")
        compose.onNodeWithText("Credential").performScrollTo().performClick()
        compose.onNodeWithText("Manage credentials").performScrollTo().performClick()
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Display name").performTextInput("work")
        compose.onNodeWithText("Username").performTextInput("root")
        // More than one node shows "Password"; the set-text action selects the text field.
        compose.onNode(hasText("Password") and hasSetTextAction()).performTextInput("pw")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("work").assertIsDisplayed()
        // Back returns to the unsaved server form, with host and username still filled.
        back()
        compose.onNodeWithText("No credential selected").performScrollTo().performClick()
        // Picker entries show the name, then the username in parentheses.
        compose.onNodeWithText("work (root)").performClick()
        compose.onNodeWithText("Save").performClick()
        val cred = store.loadCredentials().single()
        // The saved server refers to the new credential by its id.
        assertEquals(cred.id to "h.example", store.loadConnections().single().let { it.credentialId to it.host })
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Credentials").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete work?").assertIsDisplayed()
        // Index 1 is the dialog's confirming Delete; index 0 is the row's.
        compose.onAllNodesWithText("Delete")[1].performClick()
        assertTrue(store.loadCredentials().isEmpty())
        // Deleting a credential records a tombstone with its id.
        assertEquals(listOf(cred.id), store.loadTombstoneStore().credentials.map { it.id })
    }

    @Test fun proxyNodeIsListedAndOfferedByTheForm() {
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Proxy nodes").performScrollTo().performClick()
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Display name").performTextInput("office")
        compose.onNodeWithText("HTTP").performClick()
        // No port is typed, and the list below shows 1080 for the new node.
        compose.onNodeWithText("Proxy host").performTextInput("10.0.0.1")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("HTTP 10.0.0.1:1080").assertIsDisplayed()
        // The label reads HTTP, but the stored type is lowercase.
        assertEquals("http", store.loadProxyNodes().single().type)
        // Two backs leave the node list and Settings and return to the server list.
        back(); back()
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Proxy node").performScrollTo().performClick()
        compose.onNodeWithText("No proxy node selected").performScrollTo().performClick()
        compose.onNodeWithText("office (HTTP 10.0.0.1:1080)").assertIsDisplayed()
    }

    @Test fun exportAndImportGoThroughTheDocumentPickers() {
        store.saveConnections(listOf(Connection("a", name = "alpha", host = "a.example", username = "u")))
        store.saveQuickCommandsRaw("""[{"name":"ls","command":"ls -la","addCR":true}]""")
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(hasText("Data management") and hasClickAction()).performScrollTo().performClick()
        val file = File.createTempFile("export", ".json")
        compose.onNodeWithText("Export data").performClick()
        // answerPicker returns the request it answered, so its action shows that export used a
        // create-document picker; the reply points it at the temp file.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answerPicker(Intent().setData(Uri.fromFile(file))).action)
        compose.onNodeWithText("Data exported").assertIsDisplayed()
        val exported = file.readText()
        // Emptying the store and renaming the server inside the file shows that import reads this
        // file rather than leaving old data in place.
        store.saveConnections(emptyList())
        store.saveQuickCommandsRaw("[]")
        file.writeText(exported.replace("alpha", "imported"))
        compose.onNodeWithText("Import data").performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker(Intent().setData(Uri.fromFile(file))).action)
        // Index 1 is the button of the dialog that confirms the import.
        compose.onAllNodesWithText("Import data")[1].performClick()
        compose.onNodeWithText("Data imported").assertIsDisplayed()
        // Quick commands come back from the file too, not only servers.
        assertEquals("ls -la", org.json.JSONArray(store.loadQuickCommandsRaw()).getJSONObject(0).getString("command"))
        back(); back()
        compose.onNodeWithText("imported").assertIsDisplayed()
    }

    @Test fun importOfAFileThatIsNoExportChangesNothing() {
        store.saveConnections(listOf(Connection("a", name = "alpha", host = "a.example", username = "u")))
        // Valid JSON whose connections field is a number, not a list, so it cannot be read as an
        // export.
        val file = File.createTempFile("bad", ".json").apply { writeText("""{"connections": 3}""") }
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(hasText("Data management") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Import data").performClick()
        answerPicker(Intent().setData(Uri.fromFile(file)))
        compose.onAllNodesWithText("Import data")[1].performClick()
        compose.onNodeWithText("This file is not a LumeTerm data export; nothing was changed").assertIsDisplayed()
        // The existing server is still there after the rejected import.
        assertEquals(listOf("alpha"), store.loadConnections().map { it.name })
    }
}
