/*
 * Calls connect on the given shell session from a suspending context.
 */
package com.ixsalix.lumeterm

internal suspend fun connectNextShell(session: SshShellSession) {
    session.connect()
}
