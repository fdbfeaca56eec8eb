/*
 * Starts real file servers on the loopback interface for the sync tests: a WebDAV server run as an
 * external rclone process, S3Proxy over an in-memory blob store, Apache FtpServer with optional
 * explicit TLS, and MINA SSHD serving SFTP. Each server asks for an ephemeral port, serves its
 * files from root, is fully started when its constructor returns, and is stopped by close. The
 * testDevice helper builds a LocalStore with its own preferences, already configured and trusting
 * a given SFTP server.
 */
package com.ixsalix.lumeterm

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext

// Real servers on localhost for the sync tests. Each keeps its files under root.

private fun freePort() = ServerSocket(0).use { it.localPort }

/** rclone's WebDAV server (Debian's rclone, installed by .ci/run): user "dav", password "davpw". */
class WebDavTestServer(val root: File) : AutoCloseable {
    private val port = freePort()
    /**
     * The log is written to root's parent so it stays outside the served tree; root must therefore
     * have a parent directory.
     */
    private val process = ProcessBuilder("rclone", "serve", "webdav", root.path, "--addr", "127.0.0.1:$port", "--user", "dav", "--pass", "davpw")
        .redirectErrorStream(true).redirectOutput(File(root.parentFile, "rclone-$port.log")).start()
    val url = "http://127.0.0.1:$port"

    /**
     * Polls with a TCP connect every 50 ms until rclone accepts connections, failing once 15
     * seconds pass or the process has exited.
     */
    init {
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline && process.isAlive) { "rclone did not start" }
            Thread.sleep(50)
        }
    }

    override fun close() = process.destroy()
}

/** S3Proxy over an in-memory blob store: access key "access", secret "secret". */
class S3TestServer : AutoCloseable {
    /**
     * The "transient" jclouds provider keeps blobs in memory, so every instance starts empty.
     */
    private val context = ContextBuilder.newBuilder("transient").credentials("identity", "credential").build(BlobStoreContext::class.java)
    /**
     * Port 0 lets the proxy pick a free port; the real one is only known after start.
     */
    private val proxy = S3Proxy.builder().blobStore(context.blobStore).endpoint(URI.create("http://127.0.0.1:0"))
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret").build()

    init {
        proxy.start()
        // Waits without a deadline until the proxy reports STARTED, so endpoint reads the bound
        // port rather than 0.
        while (proxy.state != "STARTED") Thread.sleep(10)
    }

    val endpoint: String get() = "http://127.0.0.1:${proxy.port}"

    override fun close() {
        // The proxy is stopped before the blob store context it serves from is closed.
        proxy.stop()
        context.close()
    }
}

/** Apache FtpServer, with explicit TLS on a fresh self-signed certificate or plain: user "ftp", password "ftppw". */
class FtpTestServer(val root: File, tls: Boolean) : AutoCloseable {
    private val factory = FtpServerFactory()
    private val listener = ListenerFactory().apply {
        port = 0
        if (tls) {
            // The nanoTime suffix gives every TLS server its own keystore file, outside the served
            // root.
            val keystore = File(root.parentFile, "ftp-${System.nanoTime()}.jks")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            ProcessBuilder(keytool, "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-keystore", keystore.path, "-storepass", "secret", "-keypass", "secret", "-storetype", "JKS")
                .inheritIO().start().waitFor()
            sslConfiguration = SslConfigurationFactory().apply {
                keystoreFile = keystore
                keystorePassword = "secret"
            }.createSslConfiguration()
            // Explicit TLS: clients connect in plain text and upgrade the connection with AUTH
            // TLS.
            isImplicitSsl = false
        }
    }.createListener()
    private val server = factory.run {
        addListener("default", listener)
        userManager = PropertiesUserManagerFactory().createUserManager().apply {
            save(BaseUser().apply {
                name = "ftp"
                password = "ftppw"
                homeDirectory = root.path
                // WritePermission lets the user upload, rename and delete under root.
                authorities = listOf(WritePermission())
            })
        }
        createServer().also { it.start() }
    }
    /**
     * After the server has started, the listener reports the port it actually bound instead of 0.
     */
    val port: Int get() = listener.port

    override fun close() = server.stop()
}

/** Apache MINA SSHD with its SFTP subsystem over root: user "sftp", password "sftppw". */
class SftpTestServer(val root: File) : AutoCloseable {
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        // The temp file is deleted at once and only its path is kept, so the provider finds no key
        // there and generates a fresh host key.
        keyPairProvider = SimpleGeneratorHostKeyProvider(Files.createTempFile("sftp-host", ".ser").also { Files.delete(it) })
        setPasswordAuthenticator { user, password, _ -> user == "sftp" && password == "sftppw" }
        subsystemFactories = listOf(SftpSubsystemFactory())
        // Clients see root as "/", so a remote path such as /backups resolves to root/backups.
        fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        start()
    }
    val port: Int get() = server.port

    override fun close() = server.stop(true)
}

/** Another device: a LocalStore over preferences of its own, set up for the SFTP server (its host key trusted). */
fun testDevice(name: String, server: SftpTestServer, dir: String = "/backups"): LocalStore {
    val app: Context = ApplicationProvider.getApplicationContext()
    // An empty name uses the app's own preferences. Any other name wraps the context so every
    // preference file gets a "name-" prefix, and getApplicationContext returns the wrapper so the
    // prefix still holds when LocalStore asks for the application context.
    val store = if (name.isEmpty()) LocalStore(app) else LocalStore(object : ContextWrapper(app) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(prefs: String, mode: Int) = app.getSharedPreferences("$name-$prefs", mode)
    })
    store.saveSyncMode("sftp")
    // Both callbacks answer TrustAndRemember, so the server's host key is stored without a prompt.
    val accept = SyncTrustInteraction({ HostKeyAction.TrustAndRemember }, { HostKeyAction.TrustAndRemember })
    runBlocking { SftpSaveAction(store, accept)("127.0.0.1", server.port, "sftp", "sftppw", "/backups", 5, "", "", "") }
    // The save step always uses /backups, and dir is applied afterwards. The !! requires the save
    // above to have stored a config.
    store.saveSftpConfig(store.loadSftpConfig()!!.copy(dir = dir))
    return store
}
