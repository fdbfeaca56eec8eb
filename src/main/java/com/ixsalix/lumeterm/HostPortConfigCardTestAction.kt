/*
 * Gathers the form's current field values, converts and masks them, and passes them to a
 * suspending test callback, then reports the outcome and clears the shared testing flag.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Runs the connection test with the entered values and reports the outcome through onMessage.
internal class HostPortConfigCardTestAction(
    private val onTest: suspend (String, Int, String, String, String, Int, String, String, String) -> Unit,
    private val defaultPort: Int,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
    private val username: MutableState<String>,
    private val useKeyAuth: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val remoteDir: MutableState<String>,
    private val maxBackups: MutableState<String>,
    private val privateKey: MutableState<String>,
    private val passphrase: MutableState<String>,
    private val ftpMode: MutableState<String>,
    private val onMessage: (String) -> Unit,
    private val context: Context,
    private val title: String,
    private val testing: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching turns any exception from onTest into a failure result, so the flag reset
        // below still runs.
        val result = runCatching {
            // A port that does not parse, such as "abc", becomes defaultPort, and unparsable
            // backups become 0; with key auth the password goes out empty, otherwise the key and
            // passphrase do.
            onTest(host.value, port.value.toIntOrNull() ?: defaultPort, username.value, if (useKeyAuth.value) "" else password.value, remoteDir.value, maxBackups.value.toIntOrNull() ?: 0, if (useKeyAuth.value) privateKey.value else "", if (useKeyAuth.value) passphrase.value else "", ftpMode.value)
        }
        result.onSuccess {
            onMessage(context.getString(R.string.test_success, title))
        }
        result.onFailure {  error ->
            onMessage(context.getString(R.string.test_failed, title, userErrorText(context, error)))
        }
        // Cleared after either outcome, which returns the button label to its idle text.
        testing.value = false
    }
}
