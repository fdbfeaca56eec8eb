/*
 * Saves an SFTP config only after SftpTestAction accepts the same values.
 */
package com.ixsalix.lumeterm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves an SFTP config once a connection test with it passes; the host key goes through confirmHostKey. */
internal class SftpSaveAction(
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
        // The test runs on the IO dispatcher. If it throws, the exception leaves invoke and
        // nothing is saved.
        withContext(Dispatchers.IO) {
            SftpTestAction(store, host, port, user, password, privateKey, passphrase, dir, trustInteraction)()
        }
        // Reached only when the test returned normally.
        store.saveSftpConfig(SftpConfig(host, port, user, password, privateKey, passphrase, dir, maxBackups))
    }
}
