/*
 * Exercises the sync engine end to end against one SFTP server rooted in a temp directory. Each
 * test builds one or more device stores pointed at that server, runs SyncHelper calls against
 * them, and checks both the returned outcome and the files the server holds. The helpers wrap the
 * suspend autoSync in runBlocking and fetch the SFTP backend, so assertions can list, restore and
 * prune backups directly. planRules calls the planner on in-memory snapshots, with no server
 * involved.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine's rules over a real SFTP server: merge between devices, deletions, encryption, missing directory, pruning, the lock. */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val temp: File = Files.createTempDirectory("engine").toFile()
    /**
     * There is one server per test instance. The backups folder is created up front so that
     * devices pointed at /backups find their directory.
     */
    private val server = SftpTestServer(File(temp, "sftp").apply { mkdirs() })
    private val backups = File(server.root, "backups").apply { mkdirs() }

    @After fun stop() = server.close()

    /**
     * dir defaults to /backups, the folder created above. The missing-directory test passes a path
     * that does not exist on the server.
     */
    private fun device(name: String, dir: String = "/backups") = testDevice(name, server, dir)

    private fun sync(store: LocalStore) = runBlocking {
        // The store's own saved data is fed back into autoSync, so each call syncs exactly what
        // the device holds at that moment.
        SyncHelper.autoSync(store, store.loadConnections(), store.loadCredentials(), store.loadQuickCommandsRaw(), store.loadProxyNodes(), "", "")
    }

    /**
     * Only the backend, the first element of the returned pair, is used.
     */
    private fun backend(store: LocalStore) = SyncHelper.providerInstance(store, "sftp", SyncTrustInteraction.Refuse).first

    /**
     * Traces a three-step cycle. a uploads to an empty cloud, then b holds different data and
     * merges. a then finds only remote changes and downloads.
     */
    @Test fun twoDevicesEndWithTheUnionAndDeletionsStay() {
        val a = device("a")
        val b = device("b")
        a.saveConnections(listOf(Connection("a1", name = "a1", lastModified = 1)))
        a.saveCredentials(listOf(Credential("ca", "ca", "root", lastModified = 1)))
        assertEquals("upload", sync(a).action)
        b.saveConnections(listOf(Connection("b1", name = "b1", lastModified = 2)))
        assertEquals("merge", sync(b).action)
        assertEquals("download", sync(a).action)
        assertEquals(setOf("a1", "b1"), a.loadConnections().map { it.id }.toSet())
        assertEquals(listOf("ca"), b.loadCredentials().map { it.id })
        b.deleteConnection("a1")
        b.deleteCredential("ca")
        // b's sync carries its deletions to the cloud. a's sync then applies them, so a1 and ca
        // are removed from a instead of being brought back.
        sync(b)
        sync(a)
        assertEquals(listOf("b1"), a.loadConnections().map { it.id })
        assertTrue(a.loadCredentials().isEmpty())
        // Once both sides hold the same data, there is nothing to move.
        assertEquals("skip", sync(a).action)
    }

    /**
     * With sync mode "all", one autoSync writes to every configured backend: the device's SFTP and
     * the FTP config saved here. The loop restores the latest snapshot from each to show that both
     * received a1.
     */
    @Test fun modeAllSyncsEveryConfiguredProvider() = FtpTestServer(File(temp, "ftp").apply { mkdirs() }, tls = false).use { ftp ->
        File(ftp.root, "backups").mkdirs()
        val a = device("a")
        a.saveFtpConfig(FtpConfig("plain", "127.0.0.1", ftp.port, "ftp", "ftppw", "/backups", 5))
        a.saveSyncMode("all")
        a.saveConnections(listOf(Connection("a1", lastModified = 1)))
        assertEquals(null, sync(a).failure)
        for (provider in listOf("sftp", "ftp")) {
            val latest = SyncHelper.providerInstance(a, provider, SyncTrustInteraction.Refuse).first.restoreLatestSnapshot()!!
            assertEquals(listOf("a1"), latest.connections.map { it.id })
        }
    }

    @Test fun recoveryPasswordSealsBackupsAndResetOverwrites() {
        val a = device("a")
        a.saveRecoveryPassword("pw1")
        a.saveConnections(listOf(Connection("a1", lastModified = 1)))
        sync(a)
        val file = backups.listFiles()!!.single()
        // A sealed backup no longer parses as JSON, which is how the test tells it apart from a
        // plain one.
        assertTrue(runCatching { JSONObject(file.readText()) }.isFailure)
        // fail() is reached only if restoring with the wrong password throws nothing.
        try {
            backend(a).restoreSnapshot(file.name, "wrong")
            fail()
        } catch (_: RecoveryPasswordException) {
        }
        val b = device("b")
        // b holds no recovery password, so its sync fails on the sealed backup.
        // syncWithRecoveryPassword with pw1 then brings a1 over and stores pw1 on b.
        assertTrue(sync(b).failure is RecoveryPasswordException)
        val outcome = runBlocking { SyncHelper.syncWithRecoveryPassword(b, "pw1", emptyList(), emptyList(), "[]", emptyList(), "", "") }
        assertEquals(listOf("a1"), outcome.mergedConnections.map { it.id })
        assertEquals("pw1", b.loadRecoveryPassword())
        // After the reset, exactly one backup is listed. It opens with pw2 and refuses pw1.
        runBlocking { SyncHelper.resetRecoveryPassword(a, "pw2", a.loadConnections(), emptyList(), "[]", emptyList(), "", "", SyncTrustInteraction.Refuse) }
        val name = backend(a).listBackupNames().single()
        assertEquals(listOf("a1"), backend(a).restoreSnapshot(name, "pw2").connections.map { it.id })
        assertTrue(runCatching { backend(a).restoreSnapshot(name, "pw1") }.exceptionOrNull() is RecoveryPasswordException)
        assertEquals("pw2", a.loadRecoveryPassword())
    }

    /**
     * /gone/deeper does not exist on the server, so the first sync fails. That failure must be
     * recognised as a missing directory, while a password error must not. The recreate call then
     * builds both levels and uploads one file.
     */
    @Test fun missingRemoteDirIsRecognisedAndRecreated() {
        val a = device("a", dir = "/gone/deeper")
        a.saveConnections(listOf(Connection("a1", lastModified = 1)))
        val failure = sync(a).failure!!
        assertTrue(SyncHelper.looksLikeMissingRemoteDir(failure))
        assertFalse(SyncHelper.looksLikeMissingRemoteDir(RecoveryPasswordException()))
        runBlocking { SyncHelper.ensureRemoteDirAndUploadLocal(a, a.loadConnections(), emptyList(), "[]", emptyList(), "", "") }
        assertEquals(1, File(server.root, "gone/deeper").listFiles()!!.size)
    }

    @Test fun pruneKeepsTheNewestAndClearingDropsOldDeletionRecords() {
        val a = device("a")
        // Four backups are written, with 1 to 4 as the time argument. Pruning to 2 must leave the
        // last two names, in their original order.
        val names = (1..4).map { backend(a).backupConnections(emptyList(), emptyList(), "[]", emptyList(), "", "", it.toLong(), 2) }
        backend(a).pruneOldBackups(2)
        assertEquals(names.takeLast(2), backend(a).listBackupNames())
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // The server records are 10 days and 1 day old, and the credential record is 9 days old.
        a.saveTombstoneStore(TombstoneStore(listOf(SyncTombstone("old", now - 10 * day), SyncTombstone("new", now - day)), listOf(SyncTombstone("oldc", now - 9 * day))))
        val messages = mutableListOf<String>()
        val stats = mutableStateOf(a.loadTombstoneStats())
        runBlocking {
            // The mutableStateOf(7) is the age limit in days. "old" and "oldc" are older than 7
            // days and are cleared, which makes 2. "new" stays, so the stats become 1 server and 0
            // credentials.
            clearTombstonesAndReport(a, { messages += it }, app, emptyList(), emptyList(), "[]", emptyList(), "", "", SyncTrustInteraction.Refuse, mutableStateOf(7), stats, mutableStateOf(true))
        }
        assertEquals(listOf("2 deletion records cleared"), messages)
        assertEquals(1 to 0, stats.value)
        // prunedBefore must sit near now minus 7 days. The window allows one second before that
        // and a minute after, to cover the time between reading now and the call.
        assertTrue(a.loadTombstoneStore().prunedBefore in (now - 7 * day - 1000)..(now - 7 * day + 60_000))
    }

    @Test fun aSecondSyncWhileOneRunsIsRefused() {
        val a = device("a")
        // The flag is set by hand to stand for a running sync. It lives on SyncHelper beyond this
        // test, so the finally block must reset it or every later sync would be refused.
        SyncHelper.syncRunning.set(true)
        try {
            val outcome = sync(a)
            assertEquals("skip", outcome.action)
            assertTrue(outcome.failure is SyncInProgressException)
            assertTrue(runCatching { runBlocking { withSyncLock { } } }.exceptionOrNull() is SyncInProgressException)
        } finally {
            SyncHelper.syncRunning.set(false)
        }
    }

    @Test fun planRules() {
        // snap fills only connections, connection deletion records, quick commands, cutoff and
        // time. Every other list and string is left empty.
        fun snap(conns: List<Connection>, dead: List<SyncTombstone> = emptyList(), quick: String = "[]", time: Long = 0, cutoff: Long = 0) =
            SyncSnapshot(conns, emptyList(), emptyList(), quick, "", "", dead, emptyList(), cutoff, time)
        val local = snap(listOf(Connection("x", name = "old", lastModified = 1), Connection("y", lastModified = 5)), quick = "[1]", time = 10)
        val remote = snap(listOf(Connection("x", name = "new", lastModified = 2)), listOf(SyncTombstone("y", 4), SyncTombstone("gone", 1)), quick = "[2]", time = 20, cutoff = 2)
        val plan = SyncHelper.planSync(local, listOf(remote, null), 0, 99)
        // The newer x wins, y was edited after its deletion, the tombstone before the cutoff drops, the newer raw string wins.
        assertEquals(listOf("new", ""), plan.snapshot.connections.map { it.name })
        assertEquals(listOf("y"), plan.snapshot.deletedConnections.map { it.id })
        assertEquals("[2]", plan.snapshot.quickCommands)
        // uploadIndexes refers to positions in the remotes list. The merged result goes to both
        // slots: the one holding a snapshot and the null one.
        assertEquals("merge" to listOf(0, 1), plan.action to plan.uploadIndexes)
        // A deletion record at time 6 is later than y's lastModified of 5, so this time the
        // deletion wins and only x remains.
        val deleted = SyncHelper.planSync(local, listOf(snap(emptyList(), listOf(SyncTombstone("y", 6)))), 0, 99)
        assertEquals(listOf("x"), deleted.snapshot.connections.map { it.id })
        // An empty local side with a filled remote downloads. A filled local side with no remote
        // uploads. Identical sides skip.
        assertEquals("download", SyncHelper.planSync(snap(emptyList()), listOf(snap(listOf(Connection("x")))), 0, 1).action)
        assertEquals("upload", SyncHelper.planSync(snap(listOf(Connection("x"))), listOf(null), 0, 1).action)
        assertEquals("skip", SyncHelper.planSync(snap(listOf(Connection("x"))), listOf(snap(listOf(Connection("x")))), 0, 1).action)
    }
}
