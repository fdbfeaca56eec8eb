/*
 * Runs the same FTP connection test as FtpSaveAction but never calls saveFtpConfig.
 */
package com.ixsalix.lumeterm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FtpTestAction(
    private val store: LocalStore,
    private val trustInteraction: SyncTrustInteraction,
) {
    suspend operator fun invoke(
        host: String,
        port: Int,
        user: String,
        password: String,
        dir: String,
        maxBackups: Int,
        privateKey: String,
        passphrase: String,
        mode: String,
    ) {
        // The test runs on Dispatchers.IO, and any exception it throws propagates to whoever calls
        // invoke.
        withContext(Dispatchers.IO) {
            val sync = FtpSync(host, port, user, password, dir, mode, store, trustInteraction.confirmFtpsCertificate)
            sync.testConnection()
        }
    }
}
