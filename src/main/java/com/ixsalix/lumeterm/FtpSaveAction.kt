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
        option: Int,
        trustedServerEd25519Fingerprint: String,
        trustedServerEd25519PublicKey: String,
        mode: String,
    ) {
        // The config is saved only after testConnection returns. If it throws, the exception
        // propagates and nothing is stored.
        withContext(Dispatchers.IO) {
            val sync = FtpSync(host, port, user, password, dir, mode, store, trustInteraction.confirmFtpsCertificate)
            sync.testConnection()
        }
        // option is used only here, not in the test.
        val config = FtpConfig(mode, host, port, user, password, dir, option)
        store.saveFtpConfig(config)
    }
}
