/*
 * Builds an R2Sync client from the current field values and runs its connection test on the IO
 * dispatcher. The outcome is reported through onMessage, and the testing flag is cleared
 * afterwards.
 */
package com.ixsalix.lumeterm

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun r2ConfigTest(
    accessKeyId: MutableState<String>,
    secretAccessKey: MutableState<String>,
    bucket: MutableState<String>,
    endpoint: MutableState<String>,
    region: MutableState<String>,
    prefix: MutableState<String>,
    onMessage: (String) -> Unit,
    context: Context,
    testing: MutableState<Boolean>
) {
    runCatching {
        // The test runs on Dispatchers.IO. Anything it throws is caught by runCatching and shown
        // using userErrorText.
        withContext(Dispatchers.IO) {
            R2Sync(
                accessKeyId.value,
                secretAccessKey.value,
                bucket.value,
                endpoint.value,
                region.value,
                prefix.value
            ).testConnection()
        }
    }.onSuccess {
        onMessage(context.getString(R.string.r2_test_success))
    }.onFailure { error ->
        onMessage(context.getString(R.string.r2_test_failed, userErrorText(context, error)))
    }
    // Cleared after either outcome has been reported.
    testing.value = false
}
