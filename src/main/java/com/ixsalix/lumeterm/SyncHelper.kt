/*
 * Merges the local servers, credentials, proxy nodes and raw settings with encrypted cloud backups
 * held by up to four providers (webdav, r2, ftp, sftp). providersFor and providerInstance pick the
 * configured providers and build their clients from LocalStore. planSync computes the merged
 * snapshot and decides which side needs changing, while the sync entry points hand the caller's
 * data to the sync bodies on Dispatchers.IO. Deletion records (tombstones) come from the local
 * TombstoneStore and are filtered against a prune cutoff, which clearDeletionRecords can raise.
 * Every path that uploads then saves the snapshot and the last sync time in the store.
 */
package com.ixsalix.lumeterm

import androidx.compose.runtime.MutableState
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.SftpException
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The sync engine: merges the local data with the cloud backups of the configured providers. */
object SyncHelper {
    /** Held while a sync runs; a second sync gets "skip" (syncBody) or throws (withSyncLock). */
    val syncRunning = AtomicBoolean(false)

    /** What a sync did ("upload", "download", "merge", "skip", "error") and the data to show after it. */
    class SyncOutcome(
        val action: String,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        val aiProvidersRaw: String,
        val aiGlobalSettingsRaw: String,
        val error: Throwable? = null,
        val promoteCandidatePassword: Boolean = false,
        val sourceProvider: String? = null,
    ) {
        // Maps the positional failure onto error, leaving promoteCandidatePassword false and
        // sourceProvider null.
        constructor(
            action: String,
            connections: List<Connection>,
            credentials: List<Credential>,
            quickCommandsRaw: String,
            proxyNodes: List<ProxyNode>,
            aiProvidersRaw: String,
            aiGlobalSettingsRaw: String,
            failure: Throwable?,
        ) : this(action, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, error = failure)

        // The merged* properties expose the constructor data under the names the sync loop reads
        // back.
        val mergedConnections = connections
        val mergedCredentials = credentials
        val mergedQuickCommands = quickCommandsRaw
        val mergedProxyNodes = proxyNodes
        // The same value as error, under a second name.
        val failure: Throwable? = error
    }

    /** The remote items that the local deletion records would delete. */
    class TombstoneConflictPreview(val connectionNames: List<String>, val credentialNames: List<String>) {
        /**
         * An empty preview means the local tombstones would remove nothing remote.
         */
        val hasConflicts: Boolean get() = connectionNames.isNotEmpty() || credentialNames.isNotEmpty()
    }

    /** The merged snapshot, what the merge did, and which candidates must receive the merged snapshot. */
    class SyncPlan(val snapshot: SyncSnapshot, val action: String, val uploadIndexes: List<Int>)

    /**
     * This order fixes the order that providersFor returns, and so the visiting order in
     * syncAllProviders when it is given that list.
     */
    private val allProviders = listOf("webdav", "r2", "ftp", "sftp")

    /** Mode "all": every configured provider; otherwise the mode's own provider when it is configured. */
    fun providersFor(store: LocalStore): List<String> {
        /**
         * A provider counts as configured when its config loads as non-null; the else branch is
         * sftp, since the list holds only four names.
         */
        val configured = allProviders.filter {
            when (it) {
                "webdav" -> store.loadWebDavConfig() != null
                "r2" -> store.loadR2Config() != null
                "ftp" -> store.loadFtpConfig() != null
                else -> store.loadSftpConfig() != null
            }
        }
        val mode = store.loadSyncMode()
        /**
         * Example: mode "r2" with webdav and r2 configured gives ["r2"], and mode "ftp" with no
         * ftp config gives an empty list.
         */
        return if (mode == "all") configured else configured.filter { it == mode }
    }

    /** The provider's client and its number of backups to keep. */
    fun providerInstance(store: LocalStore, provider: String, trustInteraction: SyncTrustInteraction): Pair<SyncProvider, Int> {
        // Returns Nothing, so it can stand on the right of ?: in every branch.
        fun missing(): Nothing = throw IllegalStateException("$provider not configured")
        return when (provider) {
            "webdav" -> (store.loadWebDavConfig() ?: missing()).let { WebDavSync(it.url, it.username, it.password, it.remotePath) to it.maxBackups }
            "r2" -> (store.loadR2Config() ?: missing()).let { R2Sync(it.accessKeyId, it.secretAccessKey, it.bucket, it.endpoint, it.region, it.prefix) to it.maxBackups }
            "ftp" -> (store.loadFtpConfig() ?: missing()).let {
                // The trust callback decides whether an unknown FTPS certificate is accepted.
                FtpSync(it.host, it.port, it.user, it.password, it.dir, it.mode, store, trustInteraction.confirmFtpsCertificate) to it.maxBackups
            }
            "sftp" -> (store.loadSftpConfig() ?: missing()).let {
                // The trust callback decides whether an unknown SSH host key is accepted.
                SftpSync(store, it.host, it.port, it.user, it.password, it.privateKey, it.passphrase, it.dir, trustInteraction.confirmHostKey) to it.maxBackups
            }
            else -> throw IllegalArgumentException("unknown provider $provider")
        }
    }

    /**
     * Merges local with the remote candidates: items by id, the newer lastModified wins, a
     * tombstone removes an item not newer than it, tombstones merge and those before the prune
     * cutoff drop; the raw strings come from the newest snapshot.
     */
    fun planSync(local: SyncSnapshot, remoteCandidates: List<SyncSnapshot?>, lastSyncTime: Long, now: Long): SyncPlan {
        // Local comes first, so ties resolved by maxBy below favour it. A null candidate adds
        // nothing to the merge but is always marked for upload.
        val all = listOf(local) + remoteCandidates.filterNotNull()
        // The highest prune mark of any snapshot wins, so a prune done anywhere spreads
        // everywhere. For example, marks 100, 250 and 0 give 250.
        val cutoff = all.maxOf { it.tombstonePrunedBefore }
        // Records sharing an id collapse to their latest deletedAt, and records older than the
        // cutoff are dropped. For example, with cutoff 250, a@120 and a@300 become a@300, and
        // b@200 disappears.
        fun tombstones(select: (SyncSnapshot) -> List<SyncTombstone>) = all.flatMap(select).groupBy { it.id }
            .map { (id, list) -> SyncTombstone(id, list.maxOf { it.deletedAt }) }
            .filter { it.deletedAt >= cutoff }
        // dead holds the tombstones that apply to this item kind.
        fun <T> items(select: (SyncSnapshot) -> List<T>, id: (T) -> String, modified: (T) -> Long, dead: List<SyncTombstone>): List<T> {
            val deletedAt = dead.associate { it.id to it.deletedAt }
            // Keeps the version with the greatest modified time per id, then drops it when a
            // tombstone is at least as new. For example, an edit at 500 against a deletion at 400
            // survives, while an edit at 400 against a deletion at 400 is removed.
            return all.flatMap(select).groupBy(id).values.map { versions -> versions.maxBy(modified) }
                .filter { item -> deletedAt[id(item)]?.let { modified(item) > it } ?: true }
        }
        val deadConnections = tombstones { it.deletedConnections }
        val deadCredentials = tombstones { it.deletedCredentials }
        // The raw strings are taken whole from this snapshot; on equal snapshotTime the local one
        // is chosen.
        val newest = all.maxBy { it.snapshotTime }
        // Proxy nodes get no tombstones, so the merge never removes one. The merged snapshot is
        // stamped with now.
        val merged = SyncSnapshot(
            items({ it.connections }, { it.id }, { it.lastModified }, deadConnections),
            items({ it.credentials }, { it.id }, { it.lastModified }, deadCredentials),
            items({ it.proxyNodes }, { it.id }, { it.lastModified }, emptyList()),
            newest.quickCommands, newest.aiProvidersRaw, newest.aiGlobalSettingsRaw,
            deadConnections, deadCredentials, cutoff, now,
        )
        // sameContent ignores snapshotTime, so the fresh timestamp alone never counts as a change.
        val localSame = sameContent(local, merged)
        // A candidate needs the merged data when it is null or its content differs.
        val uploadIndexes = remoteCandidates.indices.filter { i -> remoteCandidates[i]?.let { !sameContent(it, merged) } ?: true }
        // If neither local nor any remote changes, the action is skip. If only remotes change, it
        // is upload. If only local changes, it is download. If both change, it is merge.
        val action = when {
            localSame && uploadIndexes.isEmpty() -> "skip"
            localSame -> "upload"
            uploadIndexes.isEmpty() -> "download"
            else -> "merge"
        }
        return SyncPlan(merged, action, uploadIndexes)
    }

    /**
     * Compares two snapshots as the merge sees them, with item equality left to each item type's
     * equals.
     */
    private fun sameContent(a: SyncSnapshot, b: SyncSnapshot): Boolean {
        // Lists are sorted by id so order alone never counts as a difference; snapshotTime is left
        // out.
        fun key(s: SyncSnapshot) = listOf(
            s.connections.sortedBy { it.id }, s.credentials.sortedBy { it.id }, s.proxyNodes.sortedBy { it.id },
            s.quickCommands, s.aiProvidersRaw, s.aiGlobalSettingsRaw,
            s.deletedConnections.sortedBy { it.id }, s.deletedCredentials.sortedBy { it.id }, s.tombstonePrunedBefore,
        )
        return key(a) == key(b)
    }

    /**
     * Forwards to syncFromProviderBody, moving trustInteraction to just after provider.
     */
    suspend fun syncFromProvider(
        store: LocalStore,
        provider: String,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        trustInteraction: SyncTrustInteraction,
        recoveryPassword: String,
        saveCandidatePassword: Boolean,
    ): SyncOutcome = syncFromProviderBody(
        store, provider, trustInteraction, connections, credentials, quickCommandsRaw, proxyNodes,
        aiProvidersRaw, aiGlobalSettingsRaw, recoveryPassword, saveCandidatePassword,
    )

    /**
     * Syncs each provider in turn with the data the previous one produced, then once more all but
     * the last, so every provider ends with the union. The first failure stops it.
     */
    suspend fun syncAllProviders(
        store: LocalStore,
        providers: List<String>,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        trustInteraction: SyncTrustInteraction,
        recoveryPassword: String,
        saveCandidatePassword: Boolean,
    ): SyncOutcome {
        // Seeded with the caller's data and "skip", so an empty provider list returns that data
        // unchanged.
        var current = SyncOutcome("skip", connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw)
        val actions = mutableListOf<String>()
        // For example, [webdav, r2, sftp] visits webdav, r2, sftp, webdav, r2. The second pass
        // carries the union back to the earlier providers, and the last one has already seen it.
        for (provider in providers + providers.dropLast(1)) {
            // Each pass uses the previous outcome's data, so changes accumulate along the list.
            val outcome = syncFromProviderBody(
                store, provider, trustInteraction, current.mergedConnections, current.mergedCredentials, current.mergedQuickCommands,
                current.mergedProxyNodes, current.aiProvidersRaw, current.aiGlobalSettingsRaw, recoveryPassword, saveCandidatePassword,
            )
            // A failure, or a request to promote the candidate password, returns at once with the
            // provider name attached, so the caller knows where the loop stopped.
            if (outcome.failure != null || outcome.promoteCandidatePassword) {
                return SyncOutcome(
                    outcome.action, outcome.mergedConnections, outcome.mergedCredentials, outcome.mergedQuickCommands, outcome.mergedProxyNodes,
                    outcome.aiProvidersRaw, outcome.aiGlobalSettingsRaw, outcome.error, outcome.promoteCandidatePassword, provider,
                )
            }
            // Records the action of each pass for the combined summary built after the loop.
            actions += outcome.action
            current = outcome
        }
        // For example, [download, skip, upload, upload] gives "download+upload", and all skips
        // give "skip".
        val action = actions.filter { it != "skip" }.distinct().joinToString("+").ifEmpty { "skip" }
        return SyncOutcome(action, current.mergedConnections, current.mergedCredentials, current.mergedQuickCommands, current.mergedProxyNodes, current.aiProvidersRaw, current.aiGlobalSettingsRaw)
    }

    /** A sync nobody watches: the stored recovery password, unknown keys refused. */
    suspend fun autoSync(
        store: LocalStore,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        trustInteraction: SyncTrustInteraction = SyncTrustInteraction.Refuse,
    ): SyncOutcome = withContext(Dispatchers.IO) {
        // Uses the stored password with a final flag of false; syncWithRecoveryPassword passes its
        // candidate and true.
        syncBody(connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, store, trustInteraction, store.loadRecoveryPassword(), false)
    }

    /** A sync with the stored recovery password, or with the given one, which is saved when it works. */
    suspend fun sync(
        store: LocalStore,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        recoveryPassword: String? = null,
    ): SyncOutcome = if (recoveryPassword == null) {
        // Note the argument order here: proxyNodes comes before quickCommandsRaw.
        autoSyncOutcome(store, connections, credentials, proxyNodes, quickCommandsRaw, aiProvidersRaw, aiGlobalSettingsRaw)
    } else {
        syncOutcomeWithPassword(recoveryPassword, store, connections, credentials, proxyNodes, quickCommandsRaw, aiProvidersRaw, aiGlobalSettingsRaw)
    }

    /** A sync with a candidate recovery password; when it opens the backups it is saved. */
    suspend fun syncWithRecoveryPassword(
        store: LocalStore,
        recoveryPassword: String,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        trustInteraction: SyncTrustInteraction = SyncTrustInteraction.Refuse,
    ): SyncOutcome = withContext(Dispatchers.IO) {
        // The final flag true marks the password as a candidate rather than the stored one.
        syncBody(connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, store, trustInteraction, recoveryPassword, true)
    }

    /**
     * Drops stored records older than the store's own prunedBefore, so stale records never enter a
     * snapshot or preview.
     */
    private fun localTombstones(store: LocalStore): TombstoneStore {
        val stored = store.loadTombstoneStore()
        return stored.copy(
            connections = filterTombstonesNotBefore(stored.connections, stored.prunedBefore),
            credentials = filterTombstonesNotBefore(stored.credentials, stored.prunedBefore),
        )
    }

    /** Which remote servers and credentials the local deletion records would delete. */
    suspend fun previewTombstoneConflicts(store: LocalStore, interaction: SyncTrustInteraction): TombstoneConflictPreview = withContext(Dispatchers.IO) {
        // Read once and checked against every provider's latest backup.
        val tombstones = localTombstones(store)
        // Sets merge duplicate names across providers.
        val connectionNames = mutableSetOf<String>()
        val credentialNames = mutableSetOf<String>()
        for (provider in providersFor(store)) {
            val remote = try {
                // Each provider's latest backup is opened with the stored recovery password.
                providerInstance(store, provider, interaction).first.restoreLatestSnapshot(store.loadRecoveryPassword())
            } catch (_: NoBackupException) {
                // A provider without backups is skipped; any other exception ends the whole
                // preview.
                null
            } ?: continue
            // This uses planSync's rule: a remote item not edited after its deletion will be
            // removed. A blank name falls back to the host.
            remote.connections.filter { c -> tombstones.connections.any { it.id == c.id && c.lastModified <= it.deletedAt } }
                .mapTo(connectionNames) { it.name.ifBlank { it.host } }
            // A blank credential name falls back to its id.
            remote.credentials.filter { c -> tombstones.credentials.any { it.id == c.id && c.lastModified <= it.deletedAt } }
                .mapTo(credentialNames) { it.name.ifBlank { it.id } }
        }
        TombstoneConflictPreview(connectionNames.toList(), credentialNames.toList())
    }

    /** True when a local deletion meets a remote edit made after it: such a sync is left to the user. */
    fun shouldSkipAutoSyncForTombstoneConflict(
        store: LocalStore,
        provider: String,
        remote: SyncSnapshot?,
        localConnectionTombstones: List<SyncTombstone>,
        localCredentialTombstones: List<SyncTombstone>,
    ): Boolean {
        // A provider with no backup cannot conflict.
        if (remote == null) return false
        // This is the opposite of the preview test: a remote edit newer than the local deletion
        // would survive the merge. For example, a deletion at 1000 and a remote edit at 1200 give
        // true.
        return remote.connections.any { c -> localConnectionTombstones.any { it.id == c.id && c.lastModified > it.deletedAt } } ||
            remote.credentials.any { c -> localCredentialTombstones.any { it.id == c.id && c.lastModified > it.deletedAt } }
    }

    /** Uploads the snapshot as a new backup; returns its name. */
    fun uploadSnapshot(backend: SyncProvider, snapshot: SyncSnapshot, recoveryPassword: String): String = backend.backupConnections(
        snapshot.connections, snapshot.credentials, snapshot.quickCommands, snapshot.proxyNodes, snapshot.aiProvidersRaw,
        snapshot.aiGlobalSettingsRaw, snapshot.snapshotTime, 0, recoveryPassword, snapshot.deletedConnections,
        snapshot.deletedCredentials, snapshot.tombstonePrunedBefore,
    )

    /**
     * Combines the caller's data with the pruned local tombstones and stamps it with now.
     */
    private fun localSnapshot(
        store: LocalStore,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        now: Long,
    ): SyncSnapshot {
        val tombstones = localTombstones(store)
        return SyncSnapshot(
            connections, credentials, proxyNodes, quickCommandsRaw, aiProvidersRaw, aiGlobalSettingsRaw,
            tombstones.connections, tombstones.credentials, tombstones.prunedBefore, now,
        )
    }

    /** Creates every provider's remote directory and uploads the local data there. */
    suspend fun ensureRemoteDirAndUploadLocal(
        store: LocalStore,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        trustInteraction: SyncTrustInteraction = SyncTrustInteraction.Refuse,
    ): SyncOutcome = withContext(Dispatchers.IO) {
        // Throws when no provider is configured.
        val providers = providersFor(store)
        if (providers.isEmpty()) throw IllegalStateException("未配置同步后端")
        // A single snapshot and timestamp serve every provider, so the saved snapshots and sync
        // times agree.
        val now = System.currentTimeMillis()
        val snapshot = localSnapshot(store, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, now)
        for (provider in providers) {
            val (backend, maxBackups) = providerInstance(store, provider, trustInteraction)
            // The directory is created before the upload that needs it.
            backend.ensureRemoteDir()
            uploadSnapshot(backend, snapshot, store.loadRecoveryPassword())
            // A maxBackups of 0 or less keeps every backup.
            if (maxBackups > 0) backend.pruneOldBackups(maxBackups)
            // Recorded only after that provider's upload succeeds; an exception leaves earlier
            // providers already uploaded and recorded.
            store.saveSnapshot(snapshot, now, provider)
            store.saveLastSyncTime(provider, now)
        }
        SyncOutcome("upload", connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw)
    }

    /** True for the errors a missing remote directory (or bucket) gives. */
    fun looksLikeMissingRemoteDir(error: Throwable): Boolean = generateSequence(error) { it.cause }.any { e ->
        e is FileNotFoundException ||
            (e is SftpException && e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) ||
            e.message.orEmpty().let { it.contains(Regex("\\b404\\b")) || it.contains("NoSuchBucket") || it.contains(Regex("\\b550\\b")) }
    }

    /** Applies the chosen backup locally and returns it. */
    suspend fun restoreBackup(store: LocalStore, providerId: String, trustInteraction: SyncTrustInteraction, name: String, password: String): SyncSnapshot {
        // Only after the restore succeeds are the snapshot and time saved under the chosen
        // provider.
        val snapshot = restoreSelectedBackupSnapshot(store, providerId, trustInteraction, name, password)
        val now = System.currentTimeMillis()
        store.saveSnapshot(snapshot, now, providerId)
        store.saveLastSyncTime(providerId, now)
        return snapshot
    }

    /**
     * Uploads the local data under the new recovery password to every provider, deletes the backups
     * the old password sealed, and saves the password. A blank password uploads plain JSON.
     */
    suspend fun resetRecoveryPassword(
        store: LocalStore,
        password: String,
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommandsRaw: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        trustInteraction: SyncTrustInteraction,
    ): SyncSnapshot = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val snapshot = localSnapshot(store, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, now)
        for (provider in providersFor(store)) {
            val backend = providerInstance(store, provider, trustInteraction).first
            // The password is trimmed here and when it is saved, so both uses match.
            val uploaded = uploadSnapshot(backend, snapshot, password.trim())
            // Runs after the upload, so an upload failure leaves the old backups in place;
            // afterwards only the new backup remains.
            backend.listBackupNames().filter { it != uploaded }.forEach { backend.deleteBackup(it) }
            store.saveLastSyncTime(provider, now)
        }
        // Saved once under the "reset" label rather than per provider.
        store.saveSnapshot(snapshot, now, "reset")
        // Saved only after every provider has succeeded, since any exception above ends the call
        // before this point.
        store.saveRecoveryPassword(password.trim())
        snapshot
    }
}

/** The tombstones recorded at or after the cutoff. */
fun filterTombstonesNotBefore(tombstones: List<SyncTombstone>, cutoff: Long): List<SyncTombstone> = tombstones.filter { it.deletedAt >= cutoff }

/**
 * Drops the deletion records older than the chosen number of days and records that cutoff, so sync
 * drops them everywhere. Returns the dropped server and credential records and the cutoff.
 */
fun clearDeletionRecords(
    store: LocalStore,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    interaction: SyncTrustInteraction,
    tombstoneDays: MutableState<Int>,
): Triple<Int, Int, Long> {
    // Days are converted to milliseconds with a Long factor. For example, 30 days puts the cutoff
    // 2,592,000,000 ms before now.
    val cutoff = System.currentTimeMillis() - tombstoneDays.value * 86_400_000L
    val stored = store.loadTombstoneStore()
    val keptConnections = filterTombstonesNotBefore(stored.connections, cutoff)
    val keptCredentials = filterTombstonesNotBefore(stored.credentials, cutoff)
    // The prune mark only moves forward: a stored 5000 against a cutoff of 3000 stays 5000, while
    // the kept records are still filtered by the new cutoff.
    store.saveTombstoneStore(TombstoneStore(keptConnections, keptCredentials, maxOf(stored.prunedBefore, cutoff)))
    // The counts are the records that were removed, taken as list sizes before minus after.
    return Triple(stored.connections.size - keptConnections.size, stored.credentials.size - keptCredentials.size, cutoff)
}

/**
 * Builds a new formatter on each call, using the device's default locale.
 */
fun formatSyncTime(timeMs: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timeMs))
