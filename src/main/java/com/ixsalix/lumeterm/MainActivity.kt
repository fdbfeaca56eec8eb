/*
 * Hosts the whole app in one activity and navigates with a list of Page values kept in composition
 * state. MainActivity builds the LocalStore, starts logging, applies the saved language and hands
 * over to LumeTermApp. LumeTermApp loads the shared lists into AppData once and passes them, with
 * callbacks, to each page. Callbacks write to the store and then replace the matching state, so
 * the store and the composed lists stay in step. Two startup effects run an update check and, when
 * enabled, an automatic sync; their results surface through dialogs and toasts drawn above the
 * page stack.
 */
package com.ixsalix.lumeterm

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.window.Dialog
import java.util.Locale

/** The pages of the app's stack. */
sealed class Page {
    object Home : Page()
    /**
     * A null connection opens the form for a new server; Home's Add pushes it that way, while Edit
     * passes the existing connection.
     */
    data class ConnectionEdit(val connection: Connection?) : Page()
    object Settings : Page()
    object Credentials : Page()
    object ProxyNodes : Page()
    object DataManagement : Page()
    object QuickCommands : Page()
    /**
     * Pushed by Home's open action. As a data class, two Terminal pages for equal connections
     * compare equal, which matters for the key used when composing the stack.
     */
    data class Terminal(val connection: Connection) : Page()
    object About : Page()
    object SyncSettings : Page()
}

/**
 * Besides hosting composition, it owns the language switch and routes the hardware volume keys to
 * whichever page has set volumeKeyFontSizeCallback.
 */
class MainActivity : ComponentActivity() {
    /** While set, volume up and down call it with +1 and -1 and the key is consumed. */
    var volumeKeyFontSizeCallback: ((Int) -> Unit)? = null

    /**
     * Logging is set up from the saved flag before anything else runs. The language is applied
     * before setContent, so the first composition already reads strings in that locale.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = LocalStore(this)
        AppLog.init(this, store.loadLogEnabled())
        applyLanguage(store.loadAppLanguage())
        setContent { LumeTermApp(this, store) }
    }

    /** Switches this activity's strings to "zh-CN" or "en". */
    fun applyLanguage(language: String) {
        // Works on a copy of the current configuration; any value other than "zh-CN" selects
        // English. Only this activity's resources change. LumeTermApp re-reads its strings because
        // appLanguage keys its content.
        val config = Configuration(resources.configuration)
        config.setLocale(if (language == "zh-CN") Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * Reads the callback once into a local, so the check and the call use the same value. With no
     * callback set, the volume keys go to super and change the system volume as usual.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val callback = volumeKeyFontSizeCallback
        if (callback != null && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Up gives +1 and down gives -1; returning true keeps the key from changing the system
            // volume.
            callback(if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 1 else -1)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}

/** The app's root: the theme and the page stack. Pages below the top stay composed, so they keep their state. */
@Composable
fun LumeTermApp(activity: MainActivity, store: LocalStore) {
    // Home is always at index 0, and pop refuses to remove the last entry, so the stack never
    // becomes empty.
    val stack = remember { mutableStateListOf<Page>(Page.Home) }
    // Loaded once, when the app is first composed. The same MutableState objects are later handed
    // to autoSyncAndReport and SyncSettingsPage, so anything they write shows up here.
    val data = remember {
        AppData(
            mutableStateOf(store.loadConnections()), mutableStateOf(store.loadCredentials()), mutableStateOf(store.loadQuickCommandsRaw()),
            mutableStateOf(store.loadProxyNodes()), mutableStateOf(store.loadAiProvidersRaw()), mutableStateOf(store.loadAiGlobalSettingsRaw()),
        )
    }
    // These delegated properties write straight into the AppData states, so assigning connections
    // below updates what every reader of data.connections sees.
    var connections by data.connections
    var credentials by data.credentials
    var proxyNodes by data.proxyNodes
    var appTheme by remember { mutableStateOf(store.loadAppTheme()) }
    var appLanguage by remember { mutableStateOf(store.loadAppLanguage()) }
    // Kept as a MutableState rather than a delegate. It is reloaded from the store whenever
    // Settings opens, so a size saved to the store by another page shows there.
    val fontSize = remember { mutableStateOf(store.loadFontSize()) }
    var logEnabled by remember { mutableStateOf(store.loadLogEnabled()) }
    // Non-null while the font size dialog is open. The dialog edits this separate state, so Cancel
    // leaves fontSize untouched and only OK copies the draft back.
    var fontSizeDraft by remember { mutableStateOf<MutableState<Int>?>(null) }
    val pop: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    // At start the app checks once for a newer release and offers it in a dialog.
    val updateScope = rememberCoroutineScope()
    val startupUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val showStartupUpdateDialog = remember { mutableStateOf(false) }
    // The two inline mutableStateOf arguments are created here and read by nothing else; only what
    // lands in startupUpdate is used.
    LaunchedEffect(Unit) {
        checkForUpdate(updateScope, mutableStateOf(false), mutableStateOf(null), startupUpdate, appVersionName(activity), activity.getString(R.string.android_repo), activity)
    }
    // Keyed on the result, so the dialog opens once a result with hasUpdate true arrives; a result
    // without an update leaves it closed.
    LaunchedEffect(startupUpdate.value) { if (startupUpdate.value?.hasUpdate == true) showStartupUpdateDialog.value = true }
    // With auto sync on, the app merges from the cloud once at start.
    val auto = remember {
        // Groups the state shared between autoSyncAndReport and the dialogs below. pendingPassword
        // starts as a deferred already completed with an empty string. recreate, retry and cancel
        // start as no-ops, so the missing-directory buttons do nothing until the sync code stores
        // real actions in them.
        object {
            val busy = mutableStateOf(false)
            val attempt = mutableStateOf(0)
            val input = mutableStateOf("")
            val pendingPassword = mutableStateOf(kotlinx.coroutines.CompletableDeferred("").apply { complete("") })
            val message = mutableStateOf("")
            val remoteDirMissing = mutableStateOf("")
            val recreate = mutableStateOf<() -> Unit>({})
            val retry = mutableStateOf<() -> Unit>({})
            val cancel = mutableStateOf<() -> Unit>({})
        }
    }
    // Runs once. The lists are passed both as current values and as their states, so merged
    // results are written back into data and recompose every page.
    LaunchedEffect(Unit) {
        if (store.loadAutoSync()) {
            autoSyncAndReport(
                store, connections, credentials, data.quickCommandsRaw.value, proxyNodes, data.aiProvidersRaw.value, data.aiGlobalSettingsRaw.value,
                activity.getString(R.string.error_recovery_password), auto.busy, data.connections, data.credentials, data.quickCommandsRaw,
                data.proxyNodes, data.aiProvidersRaw, data.aiGlobalSettingsRaw, auto.attempt, auto.input, auto.pendingPassword, auto.message,
                activity, auto.remoteDirMissing, updateScope, auto.recreate, auto.retry, auto.cancel,
            )
        }
    }
    // Clearing the message after the toast changes the key back, so the same text reported twice
    // in a row still shows two toasts.
    LaunchedEffect(auto.message.value) {
        if (auto.message.value.isNotEmpty()) {
            android.widget.Toast.makeText(activity, auto.message.value, android.widget.Toast.LENGTH_LONG).show()
            auto.message.value = ""
        }
    }
    // A page that is left keeps no focused field (and no keyboard) behind. The servers are read again:
    // a page such as the terminal's password prompt saves to the store alone.
    val focusManager = LocalFocusManager.current
    // Keyed on the stack size, so every push and every pop triggers it.
    LaunchedEffect(stack.size) {
        focusManager.clearFocus(force = true)
        connections = store.loadConnections()
    }

    // key(appLanguage) throws away and rebuilds everything inside when the language changes, so
    // every stringResource reads the new locale. The stack and AppData are remembered outside the
    // key and survive, while state remembered inside the pages is reset.
    LuminTheme(appTheme) {
        key(appLanguage) {
            Box(Modifier.fillMaxSize()) {
                // Every page in the stack is composed, not only the top one. Hidden pages are laid
                // out as 0 by 0 and have their semantics cleared, so they take no space, draw
                // nothing and are skipped by accessibility while keeping their remembered state,
                // such as an open terminal.
                stack.forEachIndexed { index, page ->
                    val hidden = index != stack.lastIndex
                    // Keying on index and page ties each page's state to its slot, so pushing
                    // Settings above a Terminal at index 1 leaves that terminal's state alone.
                    key(index, page) {
                        // The hidden branch never measures or places its children, which keeps
                        // them from drawing; the visible page fills the screen.
                        Box(if (hidden) Modifier.clearAndSetSemantics {}.layout { _, _ -> layout(0, 0) {} } else Modifier.fillMaxSize()) {
                            when (page) {
                                // Deleting goes through the store and then reloads the list. The
                                // form below replaces a saved server by id and appends it, so an
                                // edited server moves to the end: [a, b, c] with b edited becomes
                                // [a, c, b]. Its group choices are the distinct non-blank groups
                                // of the current servers.
                                Page.Home -> HomePage(
                                    connections = connections,
                                    onAdd = { stack.add(Page.ConnectionEdit(null)) },
                                    onOpenSettings = { fontSize.value = store.loadFontSize(); stack.add(Page.Settings) },
                                    onOpen = { stack.add(Page.Terminal(it)) },
                                    onEdit = { stack.add(Page.ConnectionEdit(it)) },
                                    onDelete = { conn ->
                                        store.deleteConnection(conn.id)
                                        connections = store.loadConnections()
                                    },
                                )
                                is Page.ConnectionEdit -> ConnectionForm(
                                    connection = page.connection,
                                    credentials = credentials.sortedWith(CredentialLabelOrder()),
                                    proxyNodes = proxyNodes.sortedWith(ProxyNodeNameComparator()),
                                    groups = connections.map { it.group }.filter { it.isNotBlank() }.distinct(),
                                    onCancel = pop,
                                    onManageCredentials = { stack.add(Page.Credentials) },
                                    onSave = { saved ->
                                        connections = connections.filterNot { it.id == saved.id } + saved
                                        store.saveConnections(connections)
                                        pop()
                                    },
                                )
                                // Changing the language saves it, applies the locale to the
                                // activity and only then sets appLanguage, so the rekeyed content
                                // rebuilds with the resources already switched. Theme and log
                                // changes likewise save first and then update state.
                                Page.Settings -> SettingsPage(
                                    appLanguage = appLanguage,
                                    appTheme = appTheme,
                                    fontSize = fontSize.value,
                                    logEnabled = logEnabled,
                                    appLogSizeLabel = AppLog.sizeLabel(),
                                    appLogMaxLabel = AppLog.maxLabel(),
                                    onBack = pop,
                                    onAppLanguageChange = {
                                        store.saveAppLanguage(it)
                                        activity.applyLanguage(it)
                                        appLanguage = it
                                    },
                                    onAppThemeChange = { store.saveAppTheme(it); appTheme = it },
                                    onOpenFontSize = { fontSizeDraft = mutableStateOf(fontSize.value) },
                                    onOpenCredentials = { stack.add(Page.Credentials) },
                                    onOpenProxyManager = { stack.add(Page.ProxyNodes) },
                                    onOpenQuickCommands = { stack.add(Page.QuickCommands) },
                                    onOpenDataManagement = { stack.add(Page.DataManagement) },
                                    onOpenSyncSettings = {
                                        // Quick commands are edited straight in the store; sync starts from what it holds now.
                                        data.quickCommandsRaw.value = store.loadQuickCommandsRaw()
                                        stack.add(Page.SyncSettings)
                                    },
                                    onOpenAbout = { stack.add(Page.About) },
                                    onLogEnabledChange = {
                                        store.saveLogEnabled(it)
                                        AppLog.enabled = it
                                        logEnabled = it
                                    },
                                    onShareLog = {
                                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, AppLog.read())
                                        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_app_log)))
                                    },
                                    onClearLog = { AppLog.clear() },
                                )
                                // Saving does not pop, so the page stays open after each edit. The
                                // edited credential moves to the end of the list, which the page
                                // re-sorts for display; a delete goes through the store and then
                                // reloads.
                                Page.Credentials -> CredentialsPage(
                                    credentials = credentials,
                                    onBack = pop,
                                    onSave = { saved ->
                                        credentials = credentials.filterNot { it.id == saved.id } + saved
                                        store.saveCredentials(credentials)
                                    },
                                    onDelete = { store.deleteCredential(it.id); credentials = store.loadCredentials() },
                                )
                                // Unlike credentials, a proxy node is deleted by filtering the
                                // in-memory list and then saving the whole list.
                                Page.ProxyNodes -> ProxyNodesPage(
                                    nodes = proxyNodes,
                                    onBack = pop,
                                    onSave = { saved ->
                                        proxyNodes = proxyNodes.filterNot { it.id == saved.id } + saved
                                        store.saveProxyNodes(proxyNodes)
                                    },
                                    onDelete = { node -> proxyNodes = proxyNodes.filterNot { it.id == node.id }; store.saveProxyNodes(proxyNodes) },
                                )
                                // Works on the store directly and keeps no state here, which is
                                // why opening Sync settings first reloads quickCommandsRaw.
                                Page.QuickCommands -> QuickCommandManagerPage(store = store, onBack = pop)
                                Page.About -> AboutPage(onBack = pop)
                                // Also receives whether the startup auto sync is still running.
                                Page.SyncSettings -> SyncSettingsPage(store, data, auto.busy.value, onBack = pop)
                                is Page.Terminal -> SshTerminalPage(page.connection, store, !hidden, onBack = pop, onManageQuickCommands = { stack.add(Page.QuickCommands) })
                                // After a successful import, servers, credentials and proxy nodes
                                // are reloaded from the store. Quick commands are not reloaded
                                // here; they are read from the store when Sync settings or their
                                // own page opens.
                                Page.DataManagement -> DataManagementPage(store = store, onBack = pop, onImported = {
                                    connections = store.loadConnections()
                                    credentials = store.loadCredentials()
                                    proxyNodes = store.loadProxyNodes()
                                })
                            }
                        }
                    }
                }
            }
            // OK copies the draft into fontSize and saves it; dismissing or pressing Cancel only
            // drops the draft.
            fontSizeDraft?.let { draft ->
                AlertDialog(
                    onDismissRequest = { fontSizeDraft = null },
                    title = { Text(stringResource(R.string.font_size_dialog_title)) },
                    text = { Column { FontSizeStepper(draft) } },
                    confirmButton = {
                        TextButton(onClick = {
                            fontSize.value = draft.value
                            store.saveFontSize(draft.value)
                            fontSizeDraft = null
                        }) { Text(stringResource(R.string.ok)) }
                    },
                    dismissButton = { TextButton(onClick = { fontSizeDraft = null }) { Text(stringResource(R.string.cancel)) } },
                )
            }
        }
        // The empty onDismissRequest means taps outside the dialog and Back do not close it. Only
        // its buttons act, each calling whichever action the sync code last stored.
        if (auto.remoteDirMissing.value.isNotEmpty()) {
            AlertDialog(
                onDismissRequest = {},
                title = { Text(stringResource(R.string.remote_dir_missing)) },
                text = { Text(auto.remoteDirMissing.value) },
                confirmButton = {
                    TextButton(onClick = { auto.recreate.value() }) { Text(stringResource(R.string.recreate_remote_dir)) }
                    TextButton(onClick = { auto.retry.value() }) { Text(stringResource(R.string.retry)) }
                },
                dismissButton = { TextButton(onClick = { auto.cancel.value() }) { Text(stringResource(R.string.cancel)) } },
            )
        }
        // Composed unconditionally; it receives the password deferred, its input text and the
        // message state shared with auto sync.
        RecoveryPasswordPrompt(auto.pendingPassword, auto.input, auto.message)
        // Shown only while a result exists and the flag is set. Dismissing clears only the flag.
        startupUpdate.value?.takeIf { showStartupUpdateDialog.value }?.let { info ->
            Dialog(onDismissRequest = { showStartupUpdateDialog.value = false }) {
                Card { UpdateDialogContent(info, activity, showStartupUpdateDialog) }
            }
        }
        // Re-registered on every stack change, so it is always the newest back handler and pops the top page.
        key(stack.size) { BackHandler(enabled = stack.size > 1, onBack = pop) }
    }
}
