/*
 * Implements the remote backup stores. BackupFileSync holds the shared logic of naming, listing,
 * restoring and pruning. It reaches the remote only through four file primitives, which
 * WebDavSync, R2Sync, FtpSync and SftpSync implement over HTTP, the S3 API, FTP or FTPS, and SFTP.
 * The FTP and SFTP primitives open and close a whole session on every call. ensureRemoteDir builds
 * the remote path one segment at a time. FTPS certificates and SFTP host keys not yet trusted are
 * handed to the caller's suspend confirm functions.
 */
package com.ixsalix.lumeterm

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.SftpException
import io.minio.BucketExistsArgs
import io.minio.GetObjectArgs
import io.minio.ListObjectsArgs
import io.minio.MakeBucketArgs
import io.minio.MinioClient
import io.minio.PutObjectArgs
import io.minio.RemoveObjectArgs
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPSClient

/**
 * A provider that keeps each backup as one file "lumeterm-backup-<time>.json" in its remote
 * directory, so the names sort by time. Subclasses only move files.
 */
abstract class BackupFileSync : SyncProvider {
    /**
     * Names are relative to the provider's directory or key prefix. The list may contain other
     * entries, which listBackupNames filters out.
     */
    protected abstract fun listFiles(): List<String>
    protected abstract fun readFile(name: String): String
    protected abstract fun writeFile(name: String, text: String)
    protected abstract fun removeFile(name: String)

    /** Logs in and reads the remote directory; throws when either fails. */
    abstract fun testConnection()

    /**
     * maxBackups is not used here; pruning is a separate call to pruneOldBackups. Returns the name
     * of the file just written.
     */
    override fun backupConnections(
        connections: List<Connection>,
        credentials: List<Credential>,
        quickCommands: String,
        proxyNodes: List<ProxyNode>,
        aiProvidersRaw: String,
        aiGlobalSettingsRaw: String,
        snapshotTime: Long,
        maxBackups: Int,
        recoveryPassword: String,
        deletedConnections: List<SyncTombstone>,
        deletedCredentials: List<SyncTombstone>,
        tombstonePrunedBefore: Long,
    ): String {
        val snapshot = SyncSnapshot(
            connections, credentials, proxyNodes, quickCommands, aiProvidersRaw, aiGlobalSettingsRaw,
            deletedConnections, deletedCredentials, tombstonePrunedBefore, snapshotTime,
        )
        // The stamp is zero-padded to 13 digits so that string order equals time order. For
        // example, stamp 42 gives "lumeterm-backup-0000000000042.json".
        val name = "$PREFIX${"%013d".format(nextStamp())}.json"
        writeFile(name, encodeSnapshot(snapshot, recoveryPassword))
        return name
    }

    /**
     * Sorted ascending, so the oldest backup comes first and the newest last.
     */
    override fun listBackupNames(): List<String> = listFiles().filter { it.startsWith(PREFIX) && it.endsWith(".json") }.sorted()

    override fun restoreSnapshot(name: String, recoveryPassword: String): SyncSnapshot = decodeSnapshot(readFile(name), recoveryPassword)

    override fun pruneOldBackups(maxBackups: Int) {
        if (maxBackups <= 0) return
        // dropLast keeps the newest maxBackups names and removes the rest, oldest first. With 5
        // backups and maxBackups 3, the first two are deleted. With no more backups than the
        // limit, nothing is removed.
        listBackupNames().dropLast(maxBackups).forEach { removeFile(it) }
    }

    override fun deleteBackup(name: String) = removeFile(name)

    companion object {
        const val PREFIX = "lumeterm-backup-"
        // Shared by every provider in the process. updateAndGet makes a second backup within the
        // same millisecond take the last stamp plus 1, so names never collide within the process.
        private val lastStamp = AtomicLong()

        /** The current time, but always later than the last name handed out. */
        private fun nextStamp(): Long = lastStamp.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }
    }
}

/** The path segments of a remote directory such as "/a/b/". */
private fun segments(dir: String) = dir.split('/').filter { it.isNotBlank() }

/**
 * base is the full directory URL ending in '/', and root is the server URL ending in '/'. File
 * URLs are base + name.
 */
class WebDavSync(url: String, private val username: String, private val password: String, remotePath: String) : BackupFileSync() {
    /**
     * For example, url "U/" with remotePath "/a//b" gives base "U/a/b/". An empty remotePath gives
     * root itself.
     */
    private val base = url.trimEnd('/') + "/" + segments(remotePath).joinToString("") { "$it/" }
    private val root = url.trimEnd('/') + "/"
    private val client = OkHttpClient()

    /**
     * When no body is given, PUT, MKCOL and PROPFIND send an empty one, and GET and DELETE send
     * none. A 404 becomes FileNotFoundException and any other non-success status becomes
     * IOException. Both messages carry the method, status and URL.
     */
    private fun call(method: String, target: String, body: ByteArray? = null, depth: String? = null): ByteArray {
        val request = Request.Builder().url(target)
            .header("Authorization", Credentials.basic(username, password))
            .apply { if (depth != null) header("Depth", depth) }
            .method(method, body?.toRequestBody() ?: if (method == "PUT" || method == "MKCOL" || method == "PROPFIND") ByteArray(0).toRequestBody() else null)
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val error = "WebDAV $method ${response.code} ${response.message} $target"
                throw if (response.code == 404) FileNotFoundException(error) else IOException(error)
            }
            // A missing response body yields an empty array.
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    override fun testConnection() {
        listFiles()
    }

    override fun listFiles(): List<String> {
        // Depth 1 asks for the directory and its direct children.
        val xml = String(call("PROPFIND", base, depth = "1"))
        // Every href element matches, with or without a namespace prefix. Each is URL-decoded and
        // reduced to its last path segment. The directory's own href ends in '/', so it yields the
        // directory's name, which listBackupNames later drops by prefix.
        return Regex("<(?:[A-Za-z]+:)?href>([^<]*)</(?:[A-Za-z]+:)?href>").findAll(xml)
            .map { URLDecoder.decode(it.groupValues[1], "UTF-8").trimEnd('/').substringAfterLast('/') }
            .filter { it.isNotEmpty() }
            .toList()
    }

    override fun readFile(name: String) = String(call("GET", base + name))
    override fun writeFile(name: String, text: String) { call("PUT", base + name, text.toByteArray()) }
    override fun removeFile(name: String) { call("DELETE", base + name) }

    /**
     * Walks down from root one segment at a time. A segment whose depth-0 PROPFIND fails for any
     * reason is created with MKCOL. A failing MKCOL throws and stops the walk.
     */
    override fun ensureRemoteDir() {
        var path = root
        for (segment in segments(base.removePrefix(root))) {
            path += "$segment/"
            runCatching { call("PROPFIND", path, depth = "0") }.onFailure { call("MKCOL", path) }
        }
    }
}

/** Cloudflare R2, or any S3 API: the backups live under prefix in bucket. */
class R2Sync(
    accessKeyId: String,
    secretAccessKey: String,
    private val bucket: String,
    endpoint: String,
    region: String,
    prefix: String,
) : BackupFileSync() {
    /**
     * A blank region becomes "auto".
     */
    private val client = MinioClient.builder().endpoint(endpoint).credentials(accessKeyId, secretAccessKey).region(region.ifBlank { "auto" }).build()
    /**
     * Prefix "/backups/x" becomes key prefix "backups/x/", and a blank prefix becomes "".
     */
    private val keyPrefix = segments(prefix).joinToString("") { "$it/" }

    override fun testConnection() {
        if (!client.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) throw FileNotFoundException("NoSuchBucket: $bucket")
    }

    /**
     * Checks the bucket first, so a missing bucket fails with FileNotFoundException. The prefix is
     * stripped so names match what writeFile was given. it.get() throws if that listing result
     * carries an error.
     */
    override fun listFiles(): List<String> {
        testConnection()
        return client.listObjects(ListObjectsArgs.builder().bucket(bucket).prefix(keyPrefix).build())
            .map { it.get().objectName().removePrefix(keyPrefix) }
    }

    override fun readFile(name: String) =
        client.getObject(GetObjectArgs.builder().bucket(bucket).`object`(keyPrefix + name).build()).use { String(it.readBytes()) }

    override fun writeFile(name: String, text: String) {
        val bytes = text.toByteArray()
        // The size is known up front, so part size -1 lets the client choose. The object is stored
        // as application/json.
        client.putObject(
            PutObjectArgs.builder().bucket(bucket).`object`(keyPrefix + name).stream(ByteArrayInputStream(bytes), bytes.size.toLong(), -1)
                .contentType("application/json").build(),
        )
    }

    override fun removeFile(name: String) = client.removeObject(RemoveObjectArgs.builder().bucket(bucket).`object`(keyPrefix + name).build())

    /**
     * Only the bucket is created. The key prefix needs no folder object, because writeFile just
     * puts it in front of each name.
     */
    override fun ensureRemoteDir() {
        if (!client.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) client.makeBucket(MakeBucketArgs.builder().bucket(bucket).build())
    }
}

/**
 * FTP with explicit TLS ("explicit_tls") or plain FTP ("plain"). An FTPS certificate that is not
 * the trusted one for this server is put to confirmFtpsCertificate.
 */
class FtpSync(
    private val host: String,
    private val port: Int,
    private val user: String,
    private val password: String,
    private val dir: String,
    private val mode: String,
    private val store: LocalStore,
    private val confirmFtpsCertificate: suspend (FtpsCertificateConfirm) -> HostKeyAction,
) : BackupFileSync() {
    /**
     * Trust is decided by the SHA-256 fingerprint of chain[0] matching the one stored for
     * host:port, or else by the user's answer.
     */
    private val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val key = "$host:$port"
            // The fingerprint is the upper-case hex of each byte of the DER encoding, joined with
            // ':'.
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString(":") { "%02X".format(it) }
            val known = store.loadTrustedCertificates()[key]
            // A stored fingerprint that matches passes silently. changed is true only when a
            // different fingerprint was stored before.
            if (known == fingerprint) return
            val confirm = FtpsCertificateConfirm(host, port, chain[0].subjectX500Principal.name, fingerprint, changed = known != null)
            // runBlocking holds the thread doing the TLS handshake until the suspend confirm
            // returns. TrustOnce passes without storing, TrustAndRemember stores the fingerprint,
            // and Cancel fails the handshake.
            when (runBlocking { confirmFtpsCertificate(confirm) }) {
                HostKeyAction.TrustOnce -> {}
                HostKeyAction.TrustAndRemember -> store.saveTrustedCertificate(key, fingerprint)
                HostKeyAction.Cancel -> throw CertificateException("certificate not trusted: $fingerprint")
            }
        }
    }

    /** Connects, logs in and runs block; inDir false stays in the login directory. */
    private fun <T> session(inDir: Boolean = true, block: (FTPClient) -> T): T {
        // Any mode other than "plain" uses explicit FTPS (false means not implicit) with the
        // fingerprint trust manager.
        val client = if (mode == "plain") FTPClient() else FTPSClient("TLS", false).apply { trustManager = trust }
        client.connectTimeout = 15000
        try {
            client.connect(host, port)
            if (client is FTPSClient) {
                // PBSZ 0 must come before PROT P, which asks for the data channel to be protected
                // as well. Both run after connect and before login.
                client.execPBSZ(0)
                client.execPROT("P")
            }
            if (!client.login(user, password)) throw IOException("FTP login failed: ${client.replyString.trim()}")
            // Passive mode and binary type are set anew on each call, since every call opens a new
            // connection. Binary keeps the text bytes unchanged in transfer.
            client.enterLocalPassiveMode()
            client.setFileType(FTP.BINARY_FILE_TYPE)
            // dir "a/b/" becomes "/a/b", always an absolute path. A blank dir, or inDir false,
            // stays in the login directory.
            if (inDir && segments(dir).isNotEmpty() && !client.changeWorkingDirectory("/" + segments(dir).joinToString("/"))) {
                throw FileNotFoundException("FTP 550 no such directory: $dir")
            }
            return block(client)
        } finally {
            // Cleanup errors are swallowed, so they never replace the result or exception of
            // block.
            runCatching { client.logout() }
            runCatching { client.disconnect() }
        }
    }

    /**
     * Commons Net reports many failures by returning false. This turns false into an IOException
     * carrying the server's last reply.
     */
    private fun check(ok: Boolean, client: FTPClient) {
        if (!ok) throw IOException("FTP ${client.replyString.trim()}")
    }

    override fun testConnection() = session { it.listNames(); Unit }
    /**
     * A null listing is treated as empty. Only the last path segment is kept, in case the server
     * returns paths.
     */
    override fun listFiles(): List<String> = session { c -> (c.listNames() ?: emptyArray()).map { it.substringAfterLast('/') } }
    /**
     * toString decodes the bytes with the platform default charset.
     */
    override fun readFile(name: String) = session { c -> ByteArrayOutputStream().also { check(c.retrieveFile(name, it), c) }.toString() }
    override fun writeFile(name: String, text: String) = session { c -> check(c.storeFile(name, ByteArrayInputStream(text.toByteArray())), c) }
    override fun removeFile(name: String) = session { c -> check(c.deleteFile(name), c) }

    /**
     * Starts in the login directory and builds an absolute path. An existing segment is entered
     * and a missing one is made. A failed make throws through check and stops the walk.
     */
    override fun ensureRemoteDir() = session(inDir = false) { c ->
        var path = ""
        for (segment in segments(dir)) {
            path += "/$segment"
            if (!c.changeWorkingDirectory(path)) check(c.makeDirectory(path), c)
        }
    }
}

/** SFTP on JSch, with the same host-key rules as the terminal. */
class SftpSync(
    private val store: LocalStore,
    private val host: String,
    private val port: Int,
    private val user: String,
    private val password: String,
    private val privateKey: String,
    private val passphrase: String,
    private val dir: String,
    private val confirmHostKey: suspend (HostKeyConfirm) -> HostKeyAction,
) : BackupFileSync() {
    /**
     * This is an absolute remote directory. A blank dir gives "/", and file(name) then gives
     * "/name".
     */
    private val path = "/" + segments(dir).joinToString("/")

    private fun <T> sftp(block: (ChannelSftp) -> T): T {
        // Chooses key login when a private key is set, and password login otherwise.
        val login = SshLogin(user, if (privateKey.isNotBlank()) "privateKey" else "password", password, privateKey, passphrase)
        // Host keys go through TrustedHostKeyRepository, which is given the store and
        // confirmHostKey.
        val session = openJschSession(store, host, port, login, null, false, TrustedHostKeyRepository(store, confirmHostKey))
        // The channel is closed before the session, and both are closed on every exit from block.
        try {
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(10000)
            try {
                return block(channel)
            } finally {
                channel.disconnect()
            }
        } finally {
            session.disconnect()
        }
    }

    private fun file(name: String) = path.trimEnd('/') + "/" + name

    override fun testConnection() = sftp { it.ls(path); Unit }

    /**
     * The entries of ls include "." and "..". listBackupNames drops them along with anything else
     * that is not a backup.
     */
    override fun listFiles(): List<String> = sftp { c -> c.ls(path).map { (it as ChannelSftp.LsEntry).filename } }
    override fun readFile(name: String) = sftp { c -> c.get(file(name)).use { String(it.readBytes()) } }
    override fun writeFile(name: String, text: String) = sftp { c -> c.put(ByteArrayInputStream(text.toByteArray()), file(name)) }
    override fun removeFile(name: String) = sftp { c -> c.rm(file(name)) }

    /**
     * Any SftpException from stat is taken to mean the directory is missing, and mkdir is tried. A
     * failing mkdir throws out of the loop.
     */
    override fun ensureRemoteDir() = sftp { c ->
        var current = ""
        for (segment in segments(dir)) {
            current += "/$segment"
            try {
                c.stat(current)
            } catch (e: SftpException) {
                c.mkdir(current)
            }
        }
    }
}
