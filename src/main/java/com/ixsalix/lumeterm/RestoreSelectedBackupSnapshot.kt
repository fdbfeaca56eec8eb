/*
 * Restores the named backup with the password through the provider instance for providerId.
 */
package com.ixsalix.lumeterm

internal suspend fun restoreSelectedBackupSnapshot(
    store: LocalStore,
    providerId: String,
    trustInteraction: SyncTrustInteraction,
    name: String,
    password: String,
) = SyncHelper.providerInstance(store, providerId, trustInteraction).first.restoreSnapshot(name, password)
