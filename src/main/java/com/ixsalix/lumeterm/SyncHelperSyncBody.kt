/*
 * Runs one sync pass under a process-wide flag: SyncHelper.syncRunning is claimed before any work
 * and released in the finally block. An overlapping call gets a "skip" outcome that carries
 * SyncInProgressException and the caller's data unchanged. Otherwise it syncs every backend when
 * the stored mode is "all", or only the first one.
 */
package com.ixsalix.lumeterm

internal suspend fun syncBody(
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    store: LocalStore,
    trustInteraction: SyncTrustInteraction,
    recoveryPassword: String,
    saveCandidatePassword: Boolean
): SyncHelper.SyncOutcome {
    // This early return sits outside the try, so a losing caller never clears the flag held by the
    // sync already running.
    if (!SyncHelper.syncRunning.compareAndSet(false, true)) {
        return SyncHelper.SyncOutcome(
            action = "skip",
            connections = connections,
            credentials = credentials,
            quickCommandsRaw = quickCommandsRaw,
            proxyNodes = proxyNodes,
            aiProvidersRaw = aiProvidersRaw,
            aiGlobalSettingsRaw = aiGlobalSettingsRaw,
            error = SyncInProgressException()
        )
    }
    try {
    val providers = SyncHelper.providersFor(store)
    // No configured backend is reported as a skip with the message attached, not as an "error"
    // action.
    if (providers.isEmpty()) {
        return SyncHelper.SyncOutcome(
            action = "skip",
            connections = connections,
            credentials = credentials,
            quickCommandsRaw = quickCommandsRaw,
            proxyNodes = proxyNodes,
            aiProvidersRaw = aiProvidersRaw,
            aiGlobalSettingsRaw = aiGlobalSettingsRaw,
            error = IllegalStateException("未配置同步后端")
        )
    }
    if (store.loadSyncMode() == "all") {
        return SyncHelper.syncAllProviders(
            store,
            providers,
            connections,
            credentials,
            quickCommandsRaw,
            proxyNodes,
            aiProvidersRaw,
            aiGlobalSettingsRaw,
            trustInteraction,
            recoveryPassword,
            saveCandidatePassword
        )
    }
    return SyncHelper.syncFromProvider(
        store,
        providers.first(),
        connections,
        credentials,
        quickCommandsRaw,
        proxyNodes,
        aiProvidersRaw,
        aiGlobalSettingsRaw,
        trustInteraction,
        recoveryPassword,
        saveCandidatePassword
    )
    } finally {
        SyncHelper.syncRunning.set(false)
    }
}
