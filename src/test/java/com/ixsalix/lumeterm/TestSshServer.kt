/*
 * Runs MINA SSHD on a loopback ephemeral port with an interactive /bin/sh as its shell, accepting
 * a password or an optional public key. Every shell is wrapped in SizedShell, which turns CR from
 * the client into LF and records the terminal size when the session starts and on each window
 * change. Tests read sizes and openSessions while the server runs, and close stops it at once.
 */
package com.ixsalix.lumeterm

import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Path
import java.security.PublicKey
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.server.Environment
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.server.Signal

/**
 * An SSH server on localhost with a real /bin/sh (its stderr on the terminal, as with a pty): user "me", password "pw" or the given public key.
 * It records the terminal size of each pty request and window change.
 */
class TestSshServer(hostKeyFile: Path, authorizedKey: String? = null) : AutoCloseable {
    /**
     * Each entry is (columns, lines). The list is written on server threads and read by the test
     * thread, which is why it is copy-on-write.
     */
    val sizes = CopyOnWriteArrayList<Pair<Int, Int>>()
    /**
     * Null when no key is given; public-key login then compares the offered key with null and
     * always fails.
     */
    private val allowedKey: PublicKey? = authorizedKey?.let { AuthorizedKeyEntry.parseAuthorizedKeyEntry(it).resolvePublicKey(null, PublicKeyEntryResolver.IGNORING) }
    val server: SshServer = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = SimpleGeneratorHostKeyProvider(hostKeyFile)
        setPasswordAuthenticator { user, password, _ -> user == "me" && password == "pw" }
        setPublickeyAuthenticator { user, key, _ -> user == "me" && key == allowedKey }
        // The shell runs interactively, and 2>&1 merges its stderr into stdout so prompts and
        // errors reach the channel output.
        setShellFactory { channel -> SizedShell(ProcessShellFactory("/bin/sh", "/bin/sh", "-c", "exec /bin/sh -i 2>&1").createShell(channel)) }
        start()
    }
    val port: Int get() = server.port
    val openSessions: Int get() = server.activeSessions.size

    /** Like a pty line discipline: Enter (CR) reaches the shell as a newline. */
    private inner class SizedShell(private val shell: Command) : Command by shell {
        override fun setInputStream(input: InputStream) = shell.setInputStream(object : FilterInputStream(input) {
            override fun read(): Int = super.read().let { if (it == '\r'.code) '\n'.code else it }
            // Only the bytes actually read, off to off+n-1, are rewritten; maxOf turns -1 at end
            // of stream into an empty loop. For example, n=3 with off=2 checks indices 2, 3 and 4.
            override fun read(b: ByteArray, off: Int, len: Int): Int =
                super.read(b, off, len).also { n -> for (i in off until off + maxOf(n, 0)) if (b[i] == '\r'.code.toByte()) b[i] = '\n'.code.toByte() }
        })

        override fun start(channel: ChannelSession, env: Environment) {
            // COLUMNS and LINES come from the pty request; the !! throws if a client opens a shell
            // without one.
            fun record() = sizes.add(env.env["COLUMNS"]!!.toInt() to env.env["LINES"]!!.toInt())
            record()
            // The listener is registered before the shell starts, so no resize is missed.
            env.addSignalListener({ _, _ -> record() }, Signal.WINCH)
            shell.start(channel, env)
        }
    }

    override fun close() = server.stop(true)
}
