/*
 * Forwards an automatic sync to SyncHelper.autoSync, reordering arguments so quick comes before
 * proxies.
 */
package com.ixsalix.lumeterm

suspend fun autoSyncOutcome(
    store: LocalStore,
    conns: List<Connection>,
    creds: List<Credential>,
    proxies: List<ProxyNode>,
    quick: String,
    aiProviders: String,
    aiGlobal: String,
) = SyncHelper.autoSync(
    store, conns, creds, quick, proxies, aiProviders, aiGlobal,
)
