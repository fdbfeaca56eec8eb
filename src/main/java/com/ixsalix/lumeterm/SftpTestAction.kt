/*
 * Builds an SftpSync from settings fixed at construction and tests the connection, handing
 * host-key confirmation to trustInteraction.
 */
package com.ixsalix.lumeterm

internal class SftpTestAction(
    private val store: LocalStore,
    private val host: String,
    private val port: Int,
    private val user: String,
    private val password: String,
    private val privateKey: String,
    private val passphrase: String,
    private val dir: String,
    private val trustInteraction: SyncTrustInteraction,
) {
    /**
     * invoke does not switch dispatchers itself, so it starts on the caller's context.
     */
    suspend operator fun invoke() {
        val sync = SftpSync(
            store,
            host,
            port,
            user,
            password,
            privateKey,
            passphrase,
            dir,
            trustInteraction.confirmHostKey,
        )
        sync.testConnection()
    }
}
