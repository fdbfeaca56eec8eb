/*
 * Checks for a newer release of the app and draws the About page. fetchLatestRelease asks the
 * release API for the latest release of a repository. compareVersions decides whether that tag is
 * newer than the running version. checkForUpdate runs the fetch off the main thread and writes the
 * outcome into three Compose states. AboutPage owns those states and hands them, with its
 * coroutine scope, to the update card. openUrl and openUpdateUrl open a release or download
 * address in another app.
 */
package com.ixsalix.lumeterm

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The latest release as the release API describes it. */
data class AppUpdateInfo(val hasUpdate: Boolean, val latestVersion: String, val apkUrl: String?, val releaseUrl: String)

/** Compares dotted versions number by number ("v1.10" > "1.9.3"; a missing part counts as 0). */
fun compareVersions(a: String, b: String): Int {
    /**
     * Each part keeps only its leading digits, so "1.2.3-beta" becomes [1, 2, 3], and a part with
     * no leading digit, such as "rc", counts as 0.
     */
    fun parts(v: String) = v.trim().removePrefix("v").removePrefix("V").split('.').map { p -> p.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val x = parts(a)
    val y = parts(b)
    /**
     * The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal. The first part
     * that differs decides the sign.
     */
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

/** The version of this build (the manifest's versionName). */
fun appVersionName(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

/** Reads the latest release of androidRepo from the release API at apiBase. Blocking. */
fun fetchLatestRelease(apiBase: String, androidRepo: String, currentVersion: String): AppUpdateInfo {
    // A trailing slash on the base is trimmed, so a base with or without one gives a single slash
    // before "repos".
    val connection = URL("${apiBase.trimEnd('/')}/repos/$androidRepo/releases/latest").openConnection() as HttpURLConnection
    connection.connectTimeout = 10000
    connection.readTimeout = 10000
    connection.setRequestProperty("Accept", "application/json")
    try {
        // Any status other than 200 becomes an exception, which checkForUpdate turns into the
        // failed status text. The finally block still disconnects.
        if (connection.responseCode != 200) throw IllegalStateException("HTTP ${connection.responseCode}")
        val release = JSONObject(connection.inputStream.bufferedReader().readText())
        // The tag loses a leading v or V, so latestVersion is shown as plain numbers.
        val latest = release.getString("tag_name").removePrefix("v").removePrefix("V")
        val assets = release.optJSONArray("assets")
        // The download address comes from the first asset whose name ends in ".apk", in any letter
        // case. If there is no assets array or no such asset, it stays null.
        val apkUrl = (0 until (assets?.length() ?: 0)).map { assets!!.getJSONObject(it) }
            .firstOrNull { it.optString("name").endsWith(".apk", ignoreCase = true) }?.optString("browser_download_url")
        // hasUpdate is true only when the release is strictly newer. An equal or older version
        // gives false.
        return AppUpdateInfo(compareVersions(latest, currentVersion) > 0, latest, apkUrl, release.optString("html_url"))
    } finally {
        connection.disconnect()
    }
}

/** Checks for a newer release and fills the status text and info. */
fun checkForUpdate(
    scope: CoroutineScope,
    checkingUpdate: MutableState<Boolean>,
    updateStatus: MutableState<String?>,
    updateInfo: MutableState<AppUpdateInfo?>,
    currentVersion: String,
    androidRepo: String,
    context: Context,
) {
    // The flag is set before the coroutine starts and cleared after either outcome, so a UI bound
    // to it shows the check as running for its whole length.
    checkingUpdate.value = true
    val apiBase = LocalStore(context).loadUpdateApiBase(context)
    scope.launch {
        // The blocking fetch runs on the IO dispatcher. runCatching turns any network, HTTP or
        // JSON failure into a Result instead of letting it escape the coroutine.
        val result = withContext(Dispatchers.IO) { runCatching { fetchLatestRelease(apiBase, androidRepo, currentVersion) } }
        result.onSuccess { info ->
            updateInfo.value = info
            // The status names the latest version when an update exists, and the running version
            // otherwise.
            updateStatus.value = context.getString(if (info.hasUpdate) R.string.update_status_available else R.string.update_status_current, if (info.hasUpdate) info.latestVersion else currentVersion)
        }.onFailure {
            // On failure the earlier info is cleared, so old release data is not shown next to the
            // error.
            updateInfo.value = null
            updateStatus.value = context.getString(R.string.update_status_failed, userErrorText(context, it))
        }
        checkingUpdate.value = false
    }
}

fun openUrl(context: Context, url: String) {
    // NEW_TASK lets the viewer start from a context that is not an activity.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Opens the address and hides the startup update dialog. */
fun openUpdateUrl(context: Context, showStartupUpdateDialog: MutableState<Boolean>, url: String) {
    openUrl(context, url)
    showStartupUpdateDialog.value = false
}

/** Settings → About: the app's name and version, and the update check. */
@Composable
fun AboutPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The version is read once and kept by remember. The three states below hold the check's
    // progress, message and result across recompositions.
    val version = remember { appVersionName(context) }
    val checking = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<AppUpdateInfo?>(null) }
    Column(
        Modifier.fillMaxSize().background(LuminColors.surfaceBase).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LuminPageHeader(title = stringResource(R.string.about_title), onBack = onBack, backContentDescription = stringResource(R.string.back))
        LuminCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.app_name), color = LuminColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.version_label, version), color = LuminColors.textMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        LuminCard(Modifier.fillMaxWidth()) {
            // The card gets this page's scope, version, repository name and the three states, so a
            // check it starts writes into state that this page keeps.
            AboutUpdateCard(scope, version, stringResource(R.string.android_repo), context, checking, status, info)
        }
    }
}
