package com.ixsalix.lumeterm

import androidx.compose.runtime.Composer

/**
 * Captures every argument of the host/port config card so the card can be called again with a new
 * Composer. Fields are forwarded unchanged and in declaration order, which must match
 * recomposeHostPortConfigCard's parameters.
 */
class SyncSettingsPageLambda10(
    private val title: String,
    private val titleRes: Int,
    private val host: String,
    private val port: Int,
    private val username: String,
    private val password: String,
    private val remoteDir: String,
    private val maxBackups: Int,
    private val privateKey: String,
    private val passphrase: String,
    private val ftpMode: String,
    private val useKeyAuth: Boolean,
    private val enabled: Boolean,
    private val onTest: suspend (String, Int, String, String, String, Int, String, String, String) -> Unit,
    private val onSave: (
        String,
        String,
        String,
        String,
        String,
        String,
        String,
        String,
        String,
        String
    ) -> Unit,
    private val onMessage: (String) -> Unit,
    private val flags: Int,
    private val flags1: Int,
    private val flags2: Int
) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        return recomposeHostPortConfigCard(title, titleRes, host, port, username, password, remoteDir, maxBackups, privateKey, passphrase, ftpMode, useKeyAuth, enabled, onTest, onSave, onMessage, flags, flags1, flags2, p1, p2)
    }
}
