/*
 * Drives the sync settings page through the Compose UI, with one SFTP server shared by every test.
 * WebDAV, S3 and FTP servers are started only in the tests that need them. Other devices are
 * simulated by stores that sync into the same SFTP server before the page opens, so the page meets
 * existing cloud data. Results are read from toasts, visible text, the local store and the files
 * on disk. Every server is registered in closers so the After hook shuts them all down.
 */
package com.ixsalix.lumeterm

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncSettingsPageTest : AppTestBase() {
    private val temp: File = Files.createTempDirectory("page").toFile()
    private val sftp = SftpTestServer(File(temp, "sftp").apply { mkdirs() })
    private val backups = File(sftp.root, "backups").apply { mkdirs() }
    /**
     * Servers added here are closed after each test, even when an assertion fails first.
     */
    private val closers = mutableListOf<AutoCloseable>(sftp)

    @After fun stopServers() = closers.forEach { it.close() }

    private fun openSync() {
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Sync and cloud").performScrollTo().performClick()
    }

    // Nodes in dialogs have no scrolling parent; the page's do.
    private fun click(text: String, index: Int = 0) =
        compose.onAllNodes(hasText(text) and hasClickAction())[index].apply { runCatching { performScrollTo() } }.performClick()

    /**
     * onNode needs exactly one match, so each label must belong to a single text field on screen.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).apply { runCatching { performScrollTo() } }.performTextInput(text)

    /**
     * Only the latest toast is compared, and it must match exactly.
     */
    private fun toastIs(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Substring matching means part of a longer message is enough. gone waits until no node holds
     * the text at all.
     */
    private fun shown(text: String) = waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** Another device puts its data into the cloud. */
    private fun otherDevice(vararg servers: String, password: String = ""): LocalStore = testDevice("other", sftp).also { other ->
        other.saveRecoveryPassword(password)
        // lastModified 5 makes these entries newer than local ones saved with 1.
        other.saveConnections(servers.map { Connection(it, name = it, host = "$it.example", username = "u", lastModified = 5) })
        runBlocking { SyncHelper.autoSync(other, other.loadConnections(), emptyList(), "[]", emptyList(), "", "") }
    }

    @Test fun webDavAndR2CardsTestAndSave() {
        val dav = WebDavTestServer(File(temp, "dav").apply { mkdirs() }).also { closers += it }
        File(dav.root, "b").mkdirs()
        val s3 = S3TestServer().also { closers += it }
        openSync()
        type("Server URL", dav.url)
        type("Username", "dav")
        type("Password", "bad")
        type("Remote path", "/b")
        click("Test connection")
        // The bad password fails the test, but Save still stores the config, as the next assertion
        // shows.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("WebDAV test failed") == true }
        click("Save")
        toastIs("WebDAV configuration saved")
        assertEquals(dav.url, store.loadWebDavConfig()!!.url)
        click("R2 (S3)", 1)
        type("Access Key ID", "access")
        type("Secret Access Key", "secret")
        type("Bucket", "nobucket")
        type("Endpoint", s3.endpoint)
        type("Region", "us-east-1")
        click("Test connection")
        // The S3 test server has no bucket of that name, so the test reports NoSuchBucket. Save
        // stores the config regardless.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("R2 test failed: NoSuchBucket") == true }
        click("Save")
        toastIs("R2 configuration saved")
        assertEquals("nobucket", store.loadR2Config()!!.bucket)
    }

    @Test fun ftpsAndSftpCardsAskAboutCertificateAndHostKey() {
        val ftp = FtpTestServer(File(temp, "ftp").apply { mkdirs() }, tls = true).also { closers += it }
        File(ftp.root, "b").mkdirs()
        openSync()
        click("FTP", 1)
        type("Host", "127.0.0.1")
        type("Port", ftp.port.toString())
        type("Username", "ftp")
        type("Password", "ftppw")
        type("Remote directory", "/b")
        // No mode is picked on the card, yet the stored mode is explicit_tls, and the save stops
        // first to ask about the certificate.
        click("Save configuration")
        shown("Unknown server certificate")
        click("Trust and remember")
        toastIs("FTP configuration saved")
        assertEquals("explicit_tls", store.loadFtpConfig()!!.mode)
        click("SFTP", 1)
        type("Host", "127.0.0.1")
        type("Port", sftp.port.toString())
        type("Username", "sftp")
        type("Password", "sftppw")
        type("Remote directory", "/backups")
        click("Save configuration")
        shown("Unknown host key")
        click("Trust and remember")
        toastIs("SFTP configuration saved")
        assertEquals(sftp.port, store.loadSftpConfig()!!.port)
    }

    @Test fun mergeBringsOtherDevicesDataAndAsksBeforeDeletingRemoteItems() {
        otherDevice("remote-one")
        testDevice("", sftp)
        store.saveConnections(listOf(Connection("local-one", name = "local-one", host = "l", username = "u", lastModified = 1)))
        openSync()
        click("Merge sync")
        toastIs("Sync completed: merge")
        // Two backs leave the sync page and the settings page, reaching the server list where
        // merged data shows.
        back(); back()
        compose.onNodeWithText("remote-one").assertIsDisplayed()
        compose.onAllNodesWithText("Delete")[1].performClick()
        // After these deletes only local-one is left locally, so the next merge would remove
        // remote-one from the cloud.
        compose.onAllNodesWithText("Delete")[2].performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Sync and cloud").performScrollTo().performClick()
        click("Merge sync")
        shown("This sync deletes from the cloud: remote-one")
        // Cancelling leaves the cloud as it was: remote-one stays in the latest snapshot, and the
        // local delete also stands.
        click("Cancel")
        val cloud = SyncHelper.providerInstance(store, "sftp", SyncTrustInteraction.Refuse).first.restoreLatestSnapshot()!!
        assertTrue(cloud.connections.any { it.id == "remote-one" })
        assertEquals(listOf("local-one"), store.loadConnections().map { it.id })
    }

    @Test fun missingRemoteDirOffersRecreate() {
        testDevice("", sftp, dir = "/gone")
        openSync()
        click("Merge sync")
        shown("The remote directory is missing")
        click("Recreate")
        toastIs("Remote directory recreated and data uploaded")
        // Recreate builds /gone and uploads one file into it.
        assertEquals(1, File(sftp.root, "gone").listFiles()!!.size)
    }

    @Test fun restoreInModeAllPicksProviderAndBackupAndAsksForThePassword() {
        val ftp = FtpTestServer(File(temp, "ftp").apply { mkdirs() }, tls = false).also { closers += it }
        File(ftp.root, "b").mkdirs()
        otherDevice("restored-one", password = "pw")
        testDevice("", sftp)
        store.saveFtpConfig(FtpConfig("plain", "127.0.0.1", ftp.port, "ftp", "ftppw", "/b", 5))
        store.saveSyncMode("all")
        openSync()
        click("Restore from cloud")
        shown("SFTP")
        // The FTP directory /b is empty, so picking FTP ends in a toast instead of a backup list.
        click("FTP", 2)
        toastIs("No backups in the cloud")
        // The failed provider is marked and the picker reopens with the others.
        waitFor { compose.onAllNodes(hasText("FTP") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        click("SFTP", 2)
        shown(backups.listFiles()!!.single().name)
        // The other device sealed its backup with pw, so the restore first asks for the password.
        click("Restore")
        shown("Enter the recovery password")
        type("Recovery password", "pw")
        click("Restore")
        toastIs("Restored 1 servers and 0 credentials")
        assertEquals(listOf("restored-one"), store.loadConnections().map { it.id })
    }

    @Test fun recoveryPasswordSetDisableAndOverwrite() {
        otherDevice("one")
        testDevice("", sftp)
        openSync()
        click("Set recovery password")
        type("Recovery password", "pw1")
        click("Save")
        // Setting the password shows the encrypted state and stores the password.
        shown("Encrypted")
        assertEquals("pw1", store.loadRecoveryPassword())
        // Nothing changed, yet the plain cloud backup is followed by one that the new password seals.
        val cloud = SyncHelper.providerInstance(store, "sftp", SyncTrustInteraction.Refuse).first
        assertTrue(runCatching { cloud.restoreLatestSnapshot() }.exceptionOrNull() is RecoveryPasswordException)
        assertEquals(listOf("one"), cloud.restoreLatestSnapshot("pw1")!!.connections.map { it.id })
        click("Disable encryption")
        click("Overwrite the cloud with local data")
        // Overwriting clears the local password and replaces the sealed cloud backups with local
        // data.
        toastIs("Recovery password cleared")
        assertEquals("", store.loadRecoveryPassword())
        // Another device reseals the cloud under "other". The pw2 set next therefore cannot open
        // it, and the page must offer to overwrite.
        runBlocking { SyncHelper.resetRecoveryPassword(testDevice("other", sftp), "other", emptyList(), emptyList(), "[]", emptyList(), "", "", SyncTrustInteraction.Refuse) }
        click("Set recovery password")
        type("Recovery password", "pw2")
        click("Save")
        shown("The new recovery password cannot open the cloud backups.")
        click("Overwrite the cloud with local data")
        toastIs("Recovery password saved")
        // After the overwrite a single backup remains, and pw2 opens it.
        val name = backups.listFiles()!!.single().name
        assertEquals(listOf("one"), SyncHelper.providerInstance(store, "sftp", SyncTrustInteraction.Refuse).first.restoreSnapshot(name, "pw2").connections.map { it.id })
    }

    @Test fun mergePromptClosesOnEachAnswerAndKeepsNoOldError() {
        otherDevice("from-cloud", password = "pw")
        testDevice("", sftp)
        openSync()
        // The deletion check cannot open the sealed backup either; merging on asks for the password.
        fun merge() {
            click("Merge sync")
            shown("Merge anyway?")
            click("Merge sync", 1)
            shown("Enter the recovery password")
        }
        merge()
        type("Recovery password", "bad")
        click("OK")
        // A wrong password keeps the dialog open with an error line. Cancel must close it.
        shown("The recovery password does not open the cloud backup")
        click("Cancel")
        gone("Enter the recovery password")
        merge()
        // Reopening the prompt must not show the error from the previous attempt.
        assertTrue(compose.onAllNodes(hasText("The recovery password does not open the cloud backup")).fetchSemanticsNodes().isEmpty())
        type("Recovery password", "pw")
        click("OK")
        toastIs("Sync completed: download")
        gone("Enter the recovery password")
    }

    @Test fun clearingDeletionRecordsUpdatesTheStats() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Record a is 10 days old and b is 1 day old, so the 7-day choice clears only a.
        store.saveTombstoneStore(TombstoneStore(listOf(SyncTombstone("a", now - 10 * day), SyncTombstone("b", now - day)), emptyList()))
        openSync()
        shown("Deletion records: 2 servers, 0 credentials")
        click("Older than 7 days")
        click("Clear deletion records")
        toastIs("1 deletion records cleared")
        shown("Deletion records: 1 servers, 0 credentials")
    }

    /**
     * The stored password "bad" cannot open the other device's sealed backup, so the sync at start
     * asks for one. Entering pw merges from-cloud and replaces the stored password.
     */
    @Test fun autoSyncAtStartMergesAndAsksForAWrongStoredPassword() {
        otherDevice("from-cloud", password = "pw")
        testDevice("", sftp)
        store.saveAutoSync(true)
        store.saveRecoveryPassword("bad")
        launch()
        shown("Enter the recovery password")
        type("Recovery password", "pw")
        click("OK")
        shown("from-cloud")
        gone("Enter the recovery password")
        assertEquals("pw", store.loadRecoveryPassword())
    }

    @Test fun errorPaths() {
        openSync()
        // No provider configured: restoring reports the failure.
        click("Restore from cloud")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Fetching the backup list failed: webdav not configured") == true }
        testDevice("", sftp)
        // Another sync holds the lock: the merge reports it and the buttons are usable again.
        SyncHelper.syncRunning.set(true)
        try {
            click("Merge sync")
            toastIs("Sync failed: A sync is already running")
        } finally {
            SyncHelper.syncRunning.set(false)
        }
        // After the lock failure the merge button must accept clicks again.
        compose.onNode(hasText("Merge sync") and hasClickAction()).assertIsEnabled()
        // A refused connection on a port holding "404" is no missing directory, at the check or at the merge.
        val closed = (4040..4049).first { port -> runCatching { java.net.ServerSocket(port).close() }.isSuccess }
        store.saveWebDavConfig(WebDavConfig("http://127.0.0.1:$closed/", "u", "p", "/b", 5))
        store.saveSyncMode("webdav")
        click("Merge sync")
        shown("Merge anyway?")
        // Confirming the merge after the deletion check fails must end in a connection-failure
        // toast, not the missing-directory prompt.
        click("Merge sync", 1)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Sync failed: Failed to connect") == true }
    }
}
