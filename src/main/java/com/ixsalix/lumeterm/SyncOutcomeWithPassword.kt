/*
 * Runs a sync through SyncHelper.syncWithRecoveryPassword, putting password second and quick
 * before proxies to match that parameter order.
 */
package com.ixsalix.lumeterm

suspend fun syncOutcomeWithPassword(
    password: String,
    store: LocalStore,
    conns: List<Connection>,
    creds: List<Credential>,
    proxies: List<ProxyNode>,
    quick: String,
    aiProviders: String,
    aiGlobal: String,
) = SyncHelper.syncWithRecoveryPassword(
    store, password, conns, creds, quick, proxies, aiProviders, aiGlobal,
)
