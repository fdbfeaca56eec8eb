/*
 * Opens interactive SSH shells with JSch. loginFor and proxyFor work out a connection's login and
 * proxy from LocalStore. openJschSession builds and connects the session with strict host-key
 * checking. SshShellSession.connect ties these together, opens an xterm PTY and starts a daemon
 * thread that decodes output and passes it to onOutput. Typed text and window changes wait on one
 * single-thread executor, so they reach the channel in call order. close shuts that executor down
 * and disconnects the channel and the session.
 */
package com.ixsalix.lumeterm

import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Proxy
import com.jcraft.jsch.ProxyHTTP
import com.jcraft.jsch.ProxySOCKS5
import com.jcraft.jsch.Session
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/** The login a connection uses: its own, or its chosen credential's. */
internal data class SshLogin(val username: String, val authMethod: String, val password: String, val privateKey: String, val passphrase: String)

internal fun loginFor(store: LocalStore, connection: Connection): SshLogin {
    /**
     * A blank credentialId, or one that matches no saved credential, falls back to the
     * connection's own fields.
     */
    val credential = connection.credentialId.takeIf { it.isNotBlank() }?.let { id -> store.loadCredentials().firstOrNull { it.id == id } }
    return if (credential != null) {
        SshLogin(credential.username, credential.authMethod, credential.password, credential.privateKey, credential.passphrase)
    } else {
        SshLogin(connection.username, connection.authMethod, connection.password, connection.privateKey, connection.passphrase)
    }
}

/** The proxy a connection goes through: none, its proxy node, or its custom proxy. */
internal fun proxyFor(store: LocalStore, connection: Connection): Proxy? {
    fun make(type: String, host: String, port: Int, user: String, password: String): Proxy =
        if (type == "http") {
            ProxyHTTP(host, port).apply { if (user.isNotBlank()) setUserPasswd(user, password) }
        } else {
            ProxySOCKS5(host, port).apply { if (user.isNotBlank()) setUserPasswd(user, password) }
        }
    return when (connection.proxyMode) {
        "node" -> store.loadProxyNodes().firstOrNull { it.id == connection.proxyNodeId }?.let { make(it.type, it.host, it.port, it.username, it.password) }
        "custom" -> make(connection.proxyType, connection.proxyHost, connection.proxyPort, connection.proxyUsername, connection.proxyPassword)
        else -> null
    }
}

/** Opens a JSch session with the connection's login, proxy and host-key rules. */
internal fun openJschSession(
    store: LocalStore,
    host: String,
    port: Int,
    login: SshLogin,
    proxy: Proxy?,
    allowLegacySshRsa: Boolean,
    hostKeys: TrustedHostKeyRepository,
): Session {
    val jsch = JSch()
    // With StrictHostKeyChecking set to "yes", JSch does not ask about unknown keys. Accepting a
    // key depends on this repository.
    jsch.hostKeyRepository = hostKeys
    if (login.authMethod == "privateKey" && login.privateKey.isNotBlank()) {
        // An empty passphrase becomes null, which JSch treats as an unencrypted key.
        jsch.addIdentity("key", login.privateKey.toByteArray(), null, login.passphrase.takeIf { it.isNotEmpty() }?.toByteArray())
    }
    val session = jsch.getSession(login.username, host, port)
    // A password is set only for non-key logins. A "privateKey" login with a blank key gets
    // neither a key nor a password.
    if (login.authMethod != "privateKey") session.setPassword(login.password)
    session.setConfig("StrictHostKeyChecking", "yes")
    if (allowLegacySshRsa) {
        // Adds ssh-rsa to the end of JSch's current algorithm lists instead of replacing them.
        session.setConfig("server_host_key", session.getConfig("server_host_key") + ",ssh-rsa")
        session.setConfig("PubkeyAcceptedAlgorithms", session.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-rsa")
    }
    if (proxy != null) session.setProxy(proxy)
    // Connect timeout in milliseconds.
    session.connect(15000)
    return session
}

/** True when the server refused the login. */
internal fun isAuthFailure(error: Throwable): Boolean = error is JSchException && error.message.orEmpty().startsWith("Auth")

/**
 * An interactive shell on a server: a PTY in the connection's encoding (UTF-8 when blank) that
 * starts in terminalInitPath when set. Output goes to onOutput and is kept in transcript.
 */
class SshShellSession(
    private val store: LocalStore,
    private val connection: Connection,
    private val confirmHostKey: suspend (HostKeyConfirm) -> HostKeyAction,
    private val onDetail: (String) -> Unit,
    private val passwordOverride: String? = null,
    @Volatile private var columns: Int = 80,
    @Volatile private var rows: Int = 24,
) {
    @Volatile var onOutput: ((String) -> Unit)? = null
    private var session: Session? = null
    private var channel: ChannelShell? = null
    private var input: OutputStream? = null
    // Writes and window changes go out on one thread, in order and off the main thread.
    private val writer = Executors.newSingleThreadExecutor()
    // A blank encoding uses UTF-8, and a name the platform does not know also falls back to UTF-8.
    private val charset: Charset = runCatching { Charset.forName(connection.terminalEncoding.ifBlank { "UTF-8" }) }.getOrDefault(Charsets.UTF_8)

    val isConnected: Boolean get() = channel?.isConnected == true && session?.isConnected == true

    /** Connects and opens the shell; blocking, so callers run it off the main thread. */
    fun connect() {
        var login = loginFor(store, connection)
        // A retyped password forces password auth, even for a connection set up with a key.
        if (passwordOverride != null) login = login.copy(authMethod = "password", password = passwordOverride)
        val proxy = proxyFor(store, connection)
        onDetail("connect ${login.username}@${connection.host}:${connection.port}" + if (proxy != null) " via proxy" else "")
        val hostKeys = TrustedHostKeyRepository(store, confirmHostKey)
        val s = try {
            openJschSession(store, connection.host, connection.port, login, proxy, connection.allowLegacySshRsa, hostKeys)
        } catch (e: JSchException) {
            // A failure caused by refusing the host key becomes HostKeyRejectedException, so the
            // caller can tell it apart from other errors.
            if (hostKeys.rejected) throw HostKeyRejectedException()
            onDetail("failed: ${e.message}")
            throw e
        }
        session = s
        onDetail("authenticated (${login.authMethod})")
        val ch = s.openChannel("shell") as ChannelShell
        ch.setPtyType("xterm")
        ch.setPtySize(columns, rows, 0, 0)
        // Both streams are taken before ch.connect, so output sent as soon as the channel opens is
        // already going into this stream.
        val output = ch.inputStream
        input = ch.outputStream
        ch.connect(10000)
        channel = ch
        onDetail("shell ${columns}x$rows ${charset.name()}")
        // onOutput is read again for each chunk, so replacing it takes effect from the next chunk.
        // The loop ends at end of stream or on any read error, for example after close.
        thread(name = "ssh-output", isDaemon = true) {
            val reader = InputStreamReader(output, charset)
            val buffer = CharArray(4096)
            while (true) {
                val n = runCatching { reader.read(buffer) }.getOrDefault(-1)
                if (n < 0) break
                onOutput?.invoke(String(buffer, 0, n))
            }
        }
        // Quotes the path for the shell. Each ' becomes '\'', so /tmp/it's is sent as cd
        // '/tmp/it'\''s'.
        if (connection.terminalInitPath.isNotBlank()) write("cd '" + connection.terminalInitPath.replace("'", "'\\''") + "'\r")
    }

    fun write(text: String) {
        // Text written before connect has set input is dropped.
        val out = input ?: return
        // After close the writer refuses new work, and typing then does nothing.
        runCatching { writer.execute { runCatching { out.write(text.toByteArray(charset)); out.flush() } } }
    }

    /** The PTY follows the surface; a connected shell gets a window change. */
    fun resize(columns: Int, rows: Int) {
        // The size is kept even without a channel, so a later connect opens the PTY at the latest
        // size.
        this.columns = columns
        this.rows = rows
        val ch = channel ?: return
        // Goes through the same executor as write, so a resize stays in order with typed text.
        runCatching { writer.execute { runCatching { ch.setPtySize(columns, rows, 0, 0) } } }
    }

    fun close() {
        // shutdown refuses new tasks. Tasks already queued still run, and any error they hit after
        // the disconnect is swallowed by their runCatching.
        writer.shutdown()
        channel?.disconnect()
        session?.disconnect()
    }
}
