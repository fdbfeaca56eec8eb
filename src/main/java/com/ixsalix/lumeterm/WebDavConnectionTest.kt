/*
 * Runs a WebDAV connection test with the URL, credentials and path read at call time, doing the
 * network work on the IO dispatcher. It reports success or a readable error through onMessage,
 * then clears the testing flag so the button label returns to its idle text.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun testWebDavConnection(
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    remotePath: MutableState<String>,
    onMessage: (String) -> Unit,
    context: Context,
    testing: MutableState<Boolean>
) {
    // runCatching turns any thrown exception into a failed result, so the flag is still reset when
    // the test fails.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            WebDavSync(url.value, username.value, password.value, remotePath.value).testConnection()
        }
    }
    if (result.isSuccess) onMessage(context.getString(R.string.webdav_test_success))
    result.exceptionOrNull()?.let { onMessage(context.getString(R.string.webdav_test_failed, userErrorText(context, it))) }
    testing.value = false
}
