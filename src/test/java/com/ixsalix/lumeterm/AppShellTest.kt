/*
 * Drives MainActivity through its Compose UI under Robolectric and checks each user action against
 * what LocalStore holds afterwards. Each test seeds the store, calls launch, then finds nodes by
 * their visible English text, so these tests depend on those labels. A second launch restarts the
 * activity, which is how the tests show that a value was persisted rather than only held in
 * memory.
 */
package com.ixsalix.lumeterm

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest : AppTestBase() {
    @Test fun startListsServersByNameOrSaysEmpty() {
        launch()
        compose.onNodeWithText("No servers yet. Tap Add to create one.").assertIsDisplayed()
        // beta is saved first, yet the assertion below expects Alpha above it, so the list follows
        // names, not save order. beta has no port given and must show 22.
        store.saveConnections(listOf(Connection("1", name = "beta", host = "b.example", username = "u"), Connection("2", name = "Alpha", host = "a.example", port = 2222, username = "root")))
        launch()
        val alpha = compose.onNodeWithText("root@a.example:2222").fetchSemanticsNode().boundsInRoot.top
        val beta = compose.onNodeWithText("u@b.example:22").fetchSemanticsNode().boundsInRoot.top
        assertTrue(alpha < beta)
    }

    @Test fun addServerSavesOnlyThroughSave() {
        launch()
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Host").performTextInput("h.example")
        // Leaving the form with back and no Save must store nothing, so the empty message is still
        // shown.
        back()
        compose.onNodeWithText("No servers yet. Tap Add to create one.").assertIsDisplayed()
        compose.onNodeWithText("Add").performClick()
        // Save stays disabled until both host and username are filled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Host").performTextInput("h.example")
        compose.onNodeWithText("Username").performTextInput("me")
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        compose.onNodeWithText("me@h.example:22").assertIsDisplayed()
        assertEquals("h.example", store.loadConnections().single().host)
    }

    @Test fun editKeepsIdAndDeleteAsksAndRecordsTombstone() {
        store.saveConnections(listOf(Connection("c1", name = "old", host = "h", username = "u")))
        launch()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("old").performTextReplacement("older")
        compose.onNodeWithText("Save").performClick()
        // The id stays c1 after the edit, so the record was replaced rather than added again.
        assertEquals(listOf("c1" to "older"), store.loadConnections().map { it.id to it.name })
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete older?").assertIsDisplayed()
        // Index 0 is the row's Delete button; index 1 is the confirming button in the dialog.
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.onNodeWithText("No servers yet. Tap Add to create one.").assertIsDisplayed()
        // Deleting also records a tombstone carrying the deleted id.
        assertEquals(listOf("c1"), store.loadTombstoneStore().connections.map { it.id })
    }

    @Test fun themeAndLanguageApplyAtOnceAndPersist() {
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Light").performClick()
        assertEquals("light", store.loadAppTheme())
        compose.onNodeWithText("简体中文").performClick()
        // The language switch relabels the screen at once, without a restart.
        compose.onNodeWithText("设置").assertIsDisplayed()
        launch()
        // After relaunch the list screen still uses the chosen language, read back from the store.
        compose.onNodeWithText("服务器").assertIsDisplayed()
        assertEquals("zh-CN", store.loadAppLanguage())
    }

    @Test fun fontSizeDialogStepsAndPersists() {
        launch()
        compose.onNodeWithText("Settings").performClick()
        // 14 sp is the value shown before any change; one tap on + raises it by 1, and OK stores
        // it.
        compose.onNodeWithText("14 sp").performScrollTo().performClick()
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("15 sp").assertIsDisplayed()
        assertEquals(15, store.loadFontSize())
    }

    @Test fun logSwitchGatesWritingAndShareAndClearWork() {
        launch()
        // Logged while the switch is off, so nothing is written and the size stays at 0 B.
        AppLog.i("T", "while off")
        assertEquals("0 B", AppLog.sizeLabel())
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Write app log").performScrollTo().performClick()
        assertTrue(store.loadLogEnabled())
        AppLog.i("T", "while on")
        compose.onNodeWithText("Share app log").performScrollTo().performClick()
        // Sharing starts a chooser, and the log text is in the Intent carried as its EXTRA_INTENT.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("while on"))
        compose.onNodeWithText("Clear app log").performScrollTo().performClick()
        // Clearing drops the size back to 0 B; 1.0 MB is the cap shown beside it.
        compose.onNodeWithText("Size 0 B of 1.0 MB").assertIsDisplayed()
    }

    @Test fun localStoreRoundTripsItsData() {
        // Every field is set away from its default, so a field that the store drops or misreads
        // breaks the equality below.
        val conn = Connection("a", name = "n", host = "h", port = 2022, username = "u", authMethod = "privateKey", privateKey = "K", credentialId = "c", proxyMode = "custom", proxyType = "http", proxyHost = "p", proxyPort = 8080, allowLegacySshRsa = true, lastModified = 5)
        val cred = Credential("c", "cred", "root", "password", "pw", "", "", 7)
        val node = ProxyNode("p", "node", "http", "ph", 3128, "pu", "pp", 9)
        store.saveConnections(listOf(conn)); store.saveCredentials(listOf(cred)); store.saveProxyNodes(listOf(node))
        store.saveAppTheme("dark"); store.saveFontSize(20)
        // A second LocalStore over the same context must read what the first one wrote, so the
        // data is not kept only in the first instance.
        val again = LocalStore(ApplicationProvider.getApplicationContext())
        assertEquals(listOf(conn), again.loadConnections())
        assertEquals(listOf(cred), again.loadCredentials())
        assertEquals(listOf(node), again.loadProxyNodes())
        assertEquals("dark" to 20, again.loadAppTheme() to again.loadFontSize())
    }
}
