/*
 * Runs each backup provider against an in-process test server, calling the same test and save
 * functions the sync page calls, with plain state holders as their inputs. Every message they
 * report is collected in order, so each test asserts on messages by position. backupListRestore
 * then checks a full cycle through the provider that sync mode selects: upload into an empty
 * directory, exactly one listed backup, and a restore that both returns and saves the data. FTP
 * runs twice through one shared body, plain and with explicit TLS.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One round trip per provider, driven as the sync page drives it: test, save, back up, list, restore, and a failure's text. */
@RunWith(RobolectricTestRunner::class)
class SyncProvidersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = LocalStore(context)
    private val temp: File = Files.createTempDirectory("sync").toFile()
    private val messages = mutableListOf<String>()
    /**
     * Messages are appended in call order, so messages[0] is always the first report of the test.
     */
    private val onMessage: (String) -> Unit = { messages += it }
    private val local = listOf(Connection("c1", name = "one", host = "h1", username = "u", lastModified = 1))
    /**
     * This interaction trusts and remembers every host key and certificate prompt without asking.
     */
    private val accept = SyncTrustInteraction({ HostKeyAction.TrustAndRemember }, { HostKeyAction.TrustAndRemember })

    private fun dir(name: String) = File(temp, name).apply { mkdirs() }

    /** Backs up through a sync, lists the backup and restores it as the page does. */
    private fun backupListRestore(provider: String) = runBlocking {
        // The sync mode decides which provider autoSync writes to. Each server starts with an
        // empty backups folder, so the first sync must be an upload.
        store.saveSyncMode(provider)
        val outcome = SyncHelper.autoSync(store, local, emptyList(), "[]", emptyList(), "", "")
        assertEquals(null, outcome.failure)
        assertEquals("upload", outcome.action)
        val names = SyncHelper.providerInstance(store, provider, SyncTrustInteraction.Refuse).first.listBackupNames()
        assertEquals(1, names.size)
        // Local connections are cleared first, so the two equality checks prove that the restore
        // both returned and saved the data.
        store.saveConnections(emptyList())
        val restored = SyncHelper.restoreBackup(store, provider, SyncTrustInteraction.Refuse, names.single(), "")
        assertEquals(local, restored.connections)
        assertEquals(local, store.loadConnections())
    }

    @Test fun webDav() = WebDavTestServer(dir("dav")).use { server ->
        File(server.root, "backups").mkdirs()
        runBlocking {
            val testing = mutableStateOf(true)
            testWebDavConnection(mutableStateOf(server.url), mutableStateOf("dav"), mutableStateOf("davpw"), mutableStateOf("/backups"), onMessage, context, testing)
            testWebDavConnection(mutableStateOf(server.url), mutableStateOf("dav"), mutableStateOf("wrong"), mutableStateOf("/backups"), onMessage, context, testing)
            // The testing flag starts true, and it must be false once the two test calls have
            // finished.
            assertEquals(false, testing.value)
        }
        assertEquals("WebDAV connection works", messages[0])
        // With the wrong password the server rejects the login, and its 401 status appears in the
        // failure text.
        assertTrue(messages[1], messages[1].startsWith("WebDAV test failed: ") && messages[1].contains("401"))
        store.saveWebDavConfig(WebDavConfig(server.url, "dav", "davpw", "/backups", 5))
        backupListRestore("webdav")
    }

    @Test fun r2() = S3TestServer().use { server ->
        store.saveR2Config(R2Config("access", "secret", "lumeterm", server.endpoint, "us-east-1", "backups", 5))
        store.saveSyncMode("r2")
        fun test(secret: String) = runBlocking {
            r2ConfigTest(mutableStateOf("access"), mutableStateOf(secret), mutableStateOf("lumeterm"), mutableStateOf(server.endpoint), mutableStateOf("us-east-1"), mutableStateOf("backups"), onMessage, context, mutableStateOf(true))
        }
        // The first test runs before anything has created the bucket, so it fails with
        // NoSuchBucket. After ensureRemoteDirAndUploadLocal the same keys work, and the wrong
        // secret fails.
        test("secret")
        runBlocking { SyncHelper.ensureRemoteDirAndUploadLocal(store, emptyList(), emptyList(), "[]", emptyList(), "", "") }
        test("secret")
        test("wrong")
        assertTrue(messages[0], messages[0].startsWith("R2 test failed: NoSuchBucket"))
        assertEquals("R2 connection works", messages[1])
        assertTrue(messages[2], messages[2].startsWith("R2 test failed: "))
        // The upload made by ensureRemoteDirAndUploadLocal is deleted here, so that
        // backupListRestore finds exactly one backup.
        SyncHelper.providerInstance(store, "r2", SyncTrustInteraction.Refuse).first.let { r2 -> r2.listBackupNames().forEach { r2.deleteBackup(it) } }
        backupListRestore("r2")
    }

    private fun ftp(tls: Boolean, mode: String) = FtpTestServer(dir("ftp-$mode"), tls).use { server ->
        File(server.root, "backups").mkdirs()
        val asked = mutableListOf<FtpsCertificateConfirm>()
        // The first answer cancels any host key prompt. The second records each certificate prompt
        // and trusts it, so asked counts how often a certificate was shown.
        val interaction = SyncTrustInteraction({ HostKeyAction.Cancel }, { asked += it; HostKeyAction.TrustAndRemember })
        val title = "FTP"
        // card builds the FTP card's test action with default port 21. Calling it with the
        // coroutine scope runs one test and reports through onMessage.
        fun card(password: String) = HostPortConfigCardTestAction(
            { h, p, u, pw, d, max, k, pass, m -> FtpTestAction(store, interaction)(h, p, u, pw, d, max, k, pass, m) }, 21,
            mutableStateOf("127.0.0.1"), mutableStateOf(server.port.toString()), mutableStateOf("ftp"), mutableStateOf(false),
            mutableStateOf(password), mutableStateOf("/backups"), mutableStateOf("5"), mutableStateOf(""), mutableStateOf(""),
            mutableStateOf(mode), onMessage, context, title, mutableStateOf(true),
        )
        runBlocking {
            card("ftppw")(this)
            card("bad")(this)
            // The save uses the good password. The "5" text field becomes the final 5 in the
            // stored FtpConfig compared below.
            hostPortConfigSave(
                { h, p, u, pw, d, max, k, pass, m -> FtpSaveAction(store, interaction)(h, p, u, pw, d, max, k, pass, m) }, 21,
                mutableStateOf("127.0.0.1"), mutableStateOf(server.port.toString()), mutableStateOf("ftp"), mutableStateOf(false),
                mutableStateOf("ftppw"), mutableStateOf("/backups"), mutableStateOf("5"), mutableStateOf(""), mutableStateOf(""),
                mutableStateOf(mode), onMessage, context, title, mutableStateOf(false), mutableStateOf(true), mutableStateOf(true),
            )
        }
        assertEquals("FTP connection works", messages[0])
        assertTrue(messages[1], messages[1].startsWith("FTP test failed: FTP login failed"))
        assertEquals("FTP configuration saved", messages[2])
        // The certificate was asked about once, then remembered.
        assertEquals(if (tls) 1 else 0, asked.size)
        assertEquals(FtpConfig(mode, "127.0.0.1", server.port, "ftp", "ftppw", "/backups", 5), store.loadFtpConfig())
        backupListRestore("ftp")
    }

    @Test fun ftpsExplicitTls() = ftp(tls = true, mode = "explicit_tls")

    @Test fun ftpPlain() = ftp(tls = false, mode = "plain")

    @Test fun sftp() = SftpTestServer(dir("sftp")).use { server ->
        File(server.root, "backups").mkdirs()
        runBlocking {
            // The save reports nothing through onMessage, so messages[0] is the card test's
            // result. The test runs with Refuse, uses the bad password, and its failure text names
            // authentication.
            SftpSaveAction(store, accept)("127.0.0.1", server.port, "sftp", "sftppw", "/backups", 5, "", "", "")
            HostPortConfigCardTestAction(
                { h, p, u, pw, d, _, k, pass, _ -> SftpTestAction(store, h, p, u, pw, k, pass, d, SyncTrustInteraction.Refuse)() }, 22,
                mutableStateOf("127.0.0.1"), mutableStateOf(server.port.toString()), mutableStateOf("sftp"), mutableStateOf(false),
                mutableStateOf("bad"), mutableStateOf("/backups"), mutableStateOf("5"), mutableStateOf(""), mutableStateOf(""),
                mutableStateOf(""), onMessage, context, "SFTP", mutableStateOf(true),
            )(this)
        }
        assertTrue(messages[0], messages[0].startsWith("SFTP test failed: Auth"))
        // The saved config is read back to show that the save wrote the SFTP user.
        assertEquals("sftp", store.loadSftpConfig()!!.user)
        backupListRestore("sftp")
    }
}
