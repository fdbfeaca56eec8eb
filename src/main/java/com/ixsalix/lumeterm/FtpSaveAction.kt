/*
 * Tests the FTP settings on the IO dispatcher, then saves them as an FtpConfig, so an exception
 * from the test skips the save.
 */
package com.ixsalix.lumeterm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FtpSaveAction(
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
        // Only the connection test moves to Dispatchers.IO; the save below runs on the caller's
        // context once withContext returns.
        withContext(Dispatchers.IO) {
            val sync = FtpSync(host, port, user, password, dir, mode, store, trustInteraction.confirmFtpsCertificate)
            sync.testConnection()
        }
        // maxBackups is used only here, not in the test.
        val config = FtpConfig(mode, host, port, user, password, dir, maxBackups)
        // Reached only when testConnection completes without throwing.
        store.saveFtpConfig(config)
    }
}
