/*
 * Syncs local data with a single backend. It restores the newest remote snapshot, merges it with
 * local data and tombstones through SyncHelper.planSync, uploads the result when the plan asks for
 * it, then saves it locally. Each failure returns an "error" outcome that echoes the caller's own
 * lists and strings. The last sync time and recovery password are written only after the upload
 * and the local save both succeed, and pruning comes last.
 */
package com.ixsalix.lumeterm

internal suspend fun syncFromProviderBody(
    store: LocalStore,
    provider: String,
    trustInteraction: SyncTrustInteraction,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    recoveryPassword: String,
    saveCandidatePassword: Boolean
): SyncHelper.SyncOutcome {
    // This is read before any work, so planning compares against the previous sync with this
    // provider, not the one this call records.
    val lastSyncTime = store.loadLastSyncTime(provider)
    // providerInstance yields the backend plus its backup limit; if building it throws, the call
    // returns an error outcome instead of propagating the exception.
    val (backend, maxBackups) = try {
        SyncHelper.providerInstance(store, provider, trustInteraction)
    } catch (e: Throwable) {
        return SyncHelper.SyncOutcome(
            action = "error",
            connections = connections,
            credentials = credentials,
            quickCommandsRaw = quickCommandsRaw,
            proxyNodes = proxyNodes,
            aiProvidersRaw = aiProvidersRaw,
            aiGlobalSettingsRaw = aiGlobalSettingsRaw,
            error = e
        )
    }
    var uploadedBackupName: String? = null
    var remoteSnapshot: SyncSnapshot? = null
    try {
        // A null result leaves planning with no remote candidate, the same as a caught
        // NoBackupException.
        remoteSnapshot = backend.restoreLatestSnapshot(recoveryPassword)
    } catch (_: NoBackupException) {
        // 远端没有备份：继续用本地数据作为首版上传。
    } catch (e: Throwable) {
        AppLog.e("Sync", "restoreLatestSnapshot failed provider=$provider", e)
        return SyncHelper.SyncOutcome(
            action = "error",
            connections = connections,
            credentials = credentials,
            quickCommandsRaw = quickCommandsRaw,
            proxyNodes = proxyNodes,
            aiProvidersRaw = aiProvidersRaw,
            aiGlobalSettingsRaw = aiGlobalSettingsRaw,
            error = e
        )
    }
    val storedTombstones = store.loadTombstoneStore()
    val pruneCutoff = storedTombstones.prunedBefore
    // Tombstones older than the stored prune cutoff are dropped before they feed both the conflict
    // check and the local snapshot.
    val storedConnections = filterTombstonesNotBefore(storedTombstones.connections, pruneCutoff)
    val storedCredentials = filterTombstonesNotBefore(storedTombstones.credentials, pruneCutoff)
    // Only runs that are not saving a candidate password can stop here; the skip saves nothing and
    // flags the password for promotion.
    if (!saveCandidatePassword &&
        SyncHelper.shouldSkipAutoSyncForTombstoneConflict(
            store = store,
            provider = provider,
            remote = remoteSnapshot,
            localConnectionTombstones = storedConnections,
            localCredentialTombstones = storedCredentials
        )
    ) {
        return SyncHelper.SyncOutcome(
            action = "skip",
            connections = connections,
            credentials = credentials,
            quickCommandsRaw = quickCommandsRaw,
            proxyNodes = proxyNodes,
            aiProvidersRaw = aiProvidersRaw,
            aiGlobalSettingsRaw = aiGlobalSettingsRaw,
            error = null,
            promoteCandidatePassword = true,
            sourceProvider = provider
        )
    }
    val localSnapshot = SyncSnapshot(
        connections = connections,
        credentials = credentials,
        proxyNodes = proxyNodes,
        quickCommands = quickCommandsRaw,
        aiProvidersRaw = aiProvidersRaw,
        aiGlobalSettingsRaw = aiGlobalSettingsRaw,
        deletedConnections = storedConnections,
        deletedCredentials = storedCredentials,
        tombstonePrunedBefore = pruneCutoff,
        snapshotTime = store.loadSnapshotTime()
    )
    val now = System.currentTimeMillis()
    // A recovery password being saved must seal the cloud copy too: a plain newest backup is
    // uploaded again under it, even when nothing else changed.
    val plan = SyncHelper.planSync(
        local = localSnapshot,
        remoteCandidates = listOf(remoteSnapshot),
        lastSyncTime = lastSyncTime,
        now = now
    ).let { plan ->
        val reseal = saveCandidatePassword && recoveryPassword.isNotBlank() && remoteSnapshot != null &&
            plan.uploadIndexes.isEmpty() && runCatching { backend.restoreLatestSnapshot() }.isSuccess
        if (reseal) SyncHelper.SyncPlan(plan.snapshot, if (plan.action == "skip") "upload" else "merge", listOf(0)) else plan
    }
    try {
        if (plan.uploadIndexes.isNotEmpty()) {
            uploadedBackupName = SyncHelper.uploadSnapshot(
                backend = backend,
                snapshot = plan.snapshot,
                recoveryPassword = recoveryPassword
            )
        }
        // A false return is treated as a failure and takes the same rollback as a thrown error.
        if (!store.saveSnapshot(plan.snapshot, syncedAtMs = now, provider = provider)) {
            throw IllegalStateException("本地同步快照保存失败")
        }
        store.saveLastSyncTime(provider, now)
        if (saveCandidatePassword) {
            store.saveRecoveryPassword(recoveryPassword)
        }
    } catch (e: Throwable) {
        // Deletes a backup uploaded in this pass so the remote does not keep a snapshot that was
        // never saved locally; delete errors are swallowed so the original error is the one
        // reported.
        uploadedBackupName?.let { name ->
            runCatching { backend.deleteBackup(name) }
        }
        return SyncHelper.SyncOutcome(
            action = "error",
            connections = connections,
            credentials = credentials,
            quickCommandsRaw = quickCommandsRaw,
            proxyNodes = proxyNodes,
            aiProvidersRaw = aiProvidersRaw,
            aiGlobalSettingsRaw = aiGlobalSettingsRaw,
            error = e
        )
    }
    // Pruning runs only after an upload and with a positive limit, and a pruning failure does not
    // change the outcome.
    if (uploadedBackupName != null && maxBackups > 0) {
        runCatching { backend.pruneOldBackups(maxBackups) }
    }
    return SyncHelper.SyncOutcome(
        action = plan.action,
        connections = plan.snapshot.connections,
        credentials = plan.snapshot.credentials,
        quickCommandsRaw = plan.snapshot.quickCommands,
        proxyNodes = plan.snapshot.proxyNodes,
        aiProvidersRaw = plan.snapshot.aiProvidersRaw,
        aiGlobalSettingsRaw = plan.snapshot.aiGlobalSettingsRaw,
        error = null
    )
}
