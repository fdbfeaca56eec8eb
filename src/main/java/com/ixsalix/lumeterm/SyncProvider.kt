/*
 * Defines a sync backend that stores, lists, restores, prunes and deletes named snapshot backups.
 */
package com.ixsalix.lumeterm

import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import java.io.IOException

interface SyncProvider {
    fun backupConnections(
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommands: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        snapshotTime: Long,
        maxBackups: Int,
        recoveryPassword: String = "",
        deletedConnections: List<SyncTombstone> = emptyList(),
        deletedCredentials: List<SyncTombstone> = emptyList(),
        tombstonePrunedBefore: Long = 0L
    ): String

    fun listBackupNames(): List<String>

    fun restoreSnapshot(name: String, recoveryPassword: String = ""): SyncSnapshot

    fun restoreLatestSnapshot(recoveryPassword: String = ""): SyncSnapshot? {
        // Picks the lexicographically greatest name, so names must sort by age for this to be the
        // newest. With no backups it throws NoBackupException instead of returning null.
        val name = listBackupNames().maxOrNull() ?: throw NoBackupException()
        return restoreSnapshot(name, recoveryPassword)
    }

    @Throws(JSchException::class, SftpException::class, IOException::class)
    fun pruneOldBackups(maxBackups: Int)

    @Throws(JSchException::class, SftpException::class, IOException::class)
    fun deleteBackup(name: String)

    /** 按需创建远程同步目录；默认不做任何操作。 */
    @Throws(JSchException::class, SftpException::class)
    fun ensureRemoteDir() {}
}
