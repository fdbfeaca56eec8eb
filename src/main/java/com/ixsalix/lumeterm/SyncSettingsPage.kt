/*
 * Builds the Sync and cloud settings page and the helpers its buttons run. SyncSettingsPage keeps
 * all page state in one remembered object and starts long work on its coroutine scope. That work
 * reaches the user only by setting pending states (a message, a preview, a stored action or a
 * deferred awaiting an answer), which the dialogs at the end of the page draw and clear.
 * syncWithPasswordPrompt pairs with RecoveryPasswordPrompt, and the trust callbacks pair with
 * TrustDialog, each through a CompletableDeferred that the suspended sync awaits and the dialog
 * completes. Successful syncs pass through onSynced or applySyncOutcome, which write the merged
 * data into the shared AppData states and the store.
 */
package com.ixsalix.lumeterm

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The plain sync the page's merge runs. */
internal suspend fun syncActions(
    store: LocalStore,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    trustInteraction: SyncTrustInteraction,
): SyncHelper.SyncOutcome = SyncHelper.autoSync(store, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, trustInteraction)

/** The sync with a typed recovery password, which is saved when it opens the cloud. */
internal suspend fun importSyncActions(
    store: LocalStore,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    trustInteraction: SyncTrustInteraction,
    input: String,
): SyncHelper.SyncOutcome = SyncHelper.syncWithRecoveryPassword(store, input, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, trustInteraction)

/** Recreates the remote directory, uploads the local data and reports it. */
internal suspend fun recreateRemoteDir(
    onMessage: (String) -> Unit,
    context: Context,
    onSynced: (List<Connection>, List<Credential>, String, List<ProxyNode>, String, String) -> Unit,
    store: LocalStore,
    syncing: MutableState<Boolean>,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    trustInteraction: SyncTrustInteraction,
    tombstoneStats: MutableState<Pair<Int, Int>>,
) {
    // syncing is raised before the upload and lowered after the result has been reported, which
    // keeps the page's other sync buttons disabled meanwhile.
    syncing.value = true
    runCatching {
        SyncHelper.ensureRemoteDirAndUploadLocal(store, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw, trustInteraction)
    }.onSuccess {
        onSynced(it.mergedConnections, it.mergedCredentials, it.mergedQuickCommands, it.mergedProxyNodes, it.aiProvidersRaw, it.aiGlobalSettingsRaw)
        // The stats are re-read from the store after the upload, since it may have changed the
        // deletion records.
        tombstoneStats.value = store.loadTombstoneStats()
        onMessage(context.getString(R.string.remote_dir_recreated_sync_ok))
    }.onFailure { onMessage(context.getString(R.string.recreate_remote_dir_failed, userErrorText(context, it))) }
    syncing.value = false
}

/** The deletion-record panel of the cloud card: stats, the days to keep, and clearing older records. */
internal fun SyncActionsContent(
    syncBusy: Boolean,
    scope: CoroutineScope,
    store: LocalStore,
    connections: List<Connection>,
    credentials: List<Credential>,
    quickCommandsRaw: String,
    proxyNodes: List<ProxyNode>,
    aiProvidersRaw: String,
    aiGlobalSettingsRaw: String,
    trustInteraction: SyncTrustInteraction,
    onMessage: (String) -> Unit,
    context: Context,
    tombstoneStats: MutableState<Pair<Int, Int>>,
    tombstoneDays: MutableState<Int>,
    syncing: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    passwordChanging: MutableState<Boolean>,
    pruningTombstones: MutableState<Boolean>,
): @Composable () -> Unit = @OptIn(ExperimentalLayoutApi::class) {
    // tombstoneStats is a (servers, credentials) pair of record counts.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val (servers, creds) = tombstoneStats.value
        Text(stringResource(R.string.deletion_records_stats, servers, creds), style = MaterialTheme.typography.bodyMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Offers three fixed ages; the chosen one is held in tombstoneDays, which the page
            // starts at 30.
            listOf(7, 30, 90).forEach { days ->
                LuminChoiceChip(stringResource(R.string.older_than_days, days), tombstoneDays.value == days, { tombstoneDays.value = days })
            }
        }
        // pruningTombstones is set before launching, so the button disables at once. The flag is
        // then handed to clearTombstonesAndReport together with the stats to refresh. The button
        // is enabled only while no sync, restore, password change or prune is running.
        LuminSecondaryButton(
            onClick = {
                pruningTombstones.value = true
                scope.launch {
                    clearTombstonesAndReport(
                        store, onMessage, context, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw,
                        aiGlobalSettingsRaw, trustInteraction, tombstoneDays, tombstoneStats, pruningTombstones,
                    )
                }
            },
            enabled = !syncBusy && !syncing.value && !restoring.value && !passwordChanging.value && !pruningTombstones.value,
        ) { PruningButtonLabel(pruningTombstones) }
    }
}

/** Runs the page's merge sync: the deletion check, then the merge, with its dialogs. */
internal class SyncActionLauncher(
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val onSynced: (List<Connection>, List<Credential>, String, List<ProxyNode>, String, String) -> Unit,
    private val store: LocalStore,
    private val trustInteraction: SyncTrustInteraction,
    private val syncing: MutableState<Boolean>,
    private val pendingRemoteDirMissingError: MutableState<String?>,
    private val pendingRemoteDirRecreate: MutableState<(() -> Unit)?>,
    private val pendingRemoteDirCancel: MutableState<(() -> Unit)?>,
    private val connections: List<Connection>,
    private val credentials: List<Credential>,
    private val quickCommandsRaw: String,
    private val proxyNodes: List<ProxyNode>,
    private val aiProvidersRaw: String,
    private val aiGlobalSettingsRaw: String,
    private val tombstoneStats: MutableState<Pair<Int, Int>>,
    private val pendingPreviewFailedContinue: MutableState<(() -> Unit)?>,
    private val pendingPreviewFailedCancel: MutableState<(() -> Unit)?>,
    private val pendingPreviewFailedMessage: MutableState<String?>,
    private val onSync: suspend ((suspend () -> SyncHelper.SyncOutcome)?, (suspend (String) -> SyncHelper.SyncOutcome)?) -> SyncHelper.SyncOutcome,
    private val scope: CoroutineScope,
    private val pendingSyncDeleteContinue: MutableState<(() -> Unit)?>,
    private val pendingSyncDeletePreview: MutableState<SyncHelper.TombstoneConflictPreview?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets the launcher be held as a plain suspend (CoroutineScope) -> Unit. Every field is
     * forwarded unchanged to syncSettingsPageSync.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) = coroutineScope.syncSettingsPageSync(
        context, onMessage, onSynced, store, trustInteraction, syncing, pendingRemoteDirMissingError, pendingRemoteDirRecreate,
        pendingRemoteDirCancel, connections, credentials, quickCommandsRaw, proxyNodes, aiProvidersRaw, aiGlobalSettingsRaw,
        tombstoneStats, pendingPreviewFailedContinue, pendingPreviewFailedCancel, pendingPreviewFailedMessage, onSync, scope,
        pendingSyncDeleteContinue, pendingSyncDeletePreview,
    )
}

/**
 * Runs action; while the recovery password does not open the cloud, asks for one (pendingPassword,
 * answered "" to cancel) and runs actionWithPassword with it. Null when the prompt was cancelled.
 */
suspend fun syncWithPasswordPrompt(
    failedMessage: String,
    busy: MutableState<Boolean>,
    connections: MutableState<List<Connection>>,
    credentials: MutableState<List<Credential>>,
    quickCommands: MutableState<String>,
    proxies: MutableState<List<ProxyNode>>,
    aiProviders: MutableState<String>,
    aiGlobalSettings: MutableState<String>,
    passwordAttempt: MutableState<Int>,
    passwordInput: MutableState<String>,
    pendingPassword: MutableState<CompletableDeferred<String>>,
    message: MutableState<String>,
    action: suspend () -> SyncHelper.SyncOutcome,
    actionWithPassword: suspend (String) -> SyncHelper.SyncOutcome,
): SyncHelper.SyncOutcome? {
    // busy stays set for the whole loop, including the time spent waiting for the user. It is
    // reset in finally, even on cancellation.
    busy.value = true
    try {
        var outcome = action()
        // The attempt counter restarts with each call. The first wrong-password result only shows
        // the prompt; from the second on, failedMessage is shown as well.
        passwordAttempt.value = 0
        // Repeats only while the failure is a RecoveryPasswordException. Success, or any other
        // failure, goes back to the caller as it is.
        while (outcome.failure is RecoveryPasswordException) {
            if (passwordAttempt.value > 0) message.value = failedMessage
            passwordAttempt.value++
            passwordInput.value = ""
            // Putting a fresh, uncompleted deferred in pendingPassword is what makes
            // RecoveryPasswordPrompt appear. Awaiting it suspends here until OK or cancel.
            val answer = CompletableDeferred<String>()
            pendingPassword.value = answer
            val password = answer.await()
            // An empty answer means cancel. That includes OK on an empty field, so the function
            // returns null instead of trying again.
            if (password.isEmpty()) return null
            outcome = actionWithPassword(password)
        }
        return outcome
    } finally {
        busy.value = false
        // Clears the typed password from state on every exit.
        passwordInput.value = ""
    }
}

/** Puts a sync's data into the app's lists and saves them. */
fun applySyncOutcome(
    store: LocalStore,
    connections: MutableState<List<Connection>>,
    credentials: MutableState<List<Credential>>,
    proxyNodes: MutableState<List<ProxyNode>>,
    quickCommandsRaw: MutableState<String>,
    aiProvidersRaw: MutableState<String>,
    aiGlobalSettingsRaw: MutableState<String>,
    outcome: SyncHelper.SyncOutcome,
) {
    // All six values go into state, but only the three lists are written to the store here.
    connections.value = outcome.mergedConnections
    credentials.value = outcome.mergedCredentials
    proxyNodes.value = outcome.mergedProxyNodes
    quickCommandsRaw.value = outcome.mergedQuickCommands
    aiProvidersRaw.value = outcome.aiProvidersRaw
    aiGlobalSettingsRaw.value = outcome.aiGlobalSettingsRaw
    store.saveConnections(outcome.mergedConnections)
    store.saveCredentials(outcome.mergedCredentials)
    store.saveProxyNodes(outcome.mergedProxyNodes)
}

/**
 * Reports an automatic sync's failure: a missing remote directory opens its dialog (recreate,
 * retry, cancel); anything else becomes the message.
 */
fun reportAutomaticSyncFailure(
    context: Context,
    installedSyncMessage: MutableState<String>,
    store: LocalStore,
    connections: MutableState<List<Connection>>,
    credentials: MutableState<List<Credential>>,
    quickCommands: MutableState<String>,
    proxies: MutableState<List<ProxyNode>>,
    aiProviders: MutableState<String>,
    aiGlobalSettings: MutableState<String>,
    pendingRemoteDirMissingError: MutableState<String>,
    remoteDirMissingScope: CoroutineScope,
    syncBusy: MutableState<Boolean>,
    pendingRemoteDirMissingRecreateAction: MutableState<() -> Unit>,
    pendingRemoteDirMissingRetryAction: MutableState<() -> Unit>,
    pendingRemoteDirMissingCancelAction: MutableState<() -> Unit>,
    recoveryPasswordFailedMessage: String,
    passwordAttempt: MutableState<Int>,
    passwordInput: MutableState<String>,
    pendingPassword: MutableState<CompletableDeferred<String>>,
    lastAutomaticFailure: SyncHelper.SyncOutcome?,
) {
    // When there is no automatic failure, there is nothing to report.
    val failure = lastAutomaticFailure?.failure ?: return
    // Only a failure that looksLikeMissingRemoteDir accepts opens the dialog; any other becomes
    // the sync_failed text.
    if (!SyncHelper.looksLikeMissingRemoteDir(failure)) {
        installedSyncMessage.value = context.getString(R.string.sync_failed, userErrorText(context, failure))
        return
    }
    // The error text is set for the dialog, and close blanks it again; each action below calls
    // close first.
    pendingRemoteDirMissingError.value = userErrorText(context, failure)
    val close = { pendingRemoteDirMissingError.value = "" }
    // Each action reads the .value of the states when it runs, not when the dialog opened, so data
    // changed in between is used.
    pendingRemoteDirMissingRecreateAction.value = {
        close()
        remoteDirMissingScope.launch {
            // The nullable String state is created here and read nowhere else. The message
            // callback ignores its first argument and writes the text into installedSyncMessage,
            // with "" for null.
            recreateRemoteDirAndSync(
                context, store, credentials.value, connections.value, proxies.value, quickCommands.value, aiProviders.value,
                aiGlobalSettings.value, syncBusy, { state, busy -> state.value = busy }, connections, credentials, proxies,
                quickCommands, aiProviders, aiGlobalSettings, mutableStateOf<String?>(null), { _, text -> installedSyncMessage.value = text.orEmpty() },
                ::applySyncOutcome,
            )
        }
    }
    // Retry reruns the full auto sync and hands over the same dialog states and actions, so a
    // repeated failure can be reported the same way.
    pendingRemoteDirMissingRetryAction.value = {
        close()
        remoteDirMissingScope.launch {
            autoSyncAndReport(
                store, connections.value, credentials.value, quickCommands.value, proxies.value, aiProviders.value, aiGlobalSettings.value,
                recoveryPasswordFailedMessage, syncBusy, connections, credentials, quickCommands, proxies, aiProviders, aiGlobalSettings,
                passwordAttempt, passwordInput, pendingPassword, installedSyncMessage, context, pendingRemoteDirMissingError,
                remoteDirMissingScope, pendingRemoteDirMissingRecreateAction, pendingRemoteDirMissingRetryAction, pendingRemoteDirMissingCancelAction,
            )
        }
    }
    // Cancel only hides the dialog.
    pendingRemoteDirMissingCancelAction.value = close
}

/** Views a non-null state as a nullable one, for pieces that take the selection as nullable. */
private fun <T : Any> MutableState<T>.asNullable(): MutableState<T?> = object : MutableState<T?> {
    // Reads pass through unchanged. Writing null is ignored, so the wrapped state keeps its last
    // non-null value.
    override var value: T?
        get() = this@asNullable.value
        set(v) { if (v != null) this@asNullable.value = v }
    override fun component1(): T? = value
    // The setter lambda writes through value, so it follows the same null rule.
    override fun component2(): (T?) -> Unit = { value = it }
}

/** A dialog drawn over the page in its own window: a scrim and a card (text fields in it stay testable). */
@Composable
fun InlineDialog(title: String, onDismiss: () -> Unit, buttons: @Composable () -> Unit, content: @Composable () -> Unit) {
    // This is a plain Box in the caller's layout. It covers the page only when placed last inside
    // a full-size Box, as SyncSettingsPage does. The scrim is black at 50% alpha, and the card is
    // centred 24dp in from the edges.
    Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.5f)).padding(24.dp), contentAlignment = Alignment.Center) {
        // While the dialog is composed, Back goes to onDismiss instead of the page.
        androidx.activity.compose.BackHandler(onBack = onDismiss)
        LuminCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                content()
                // Buttons sit at the end edge of the card.
                Row(Modifier.align(Alignment.End)) { buttons() }
            }
        }
    }
}

@Composable
private fun PasswordField(value: MutableState<String>, label: String) {
    // A masked, single-line field bound directly to the given state.
    OutlinedTextField(
        value.value, { value.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(), shape = luminControlShape, colors = luminTextFieldColors(),
    )
}

/**
 * The password prompt of syncWithPasswordPrompt while it waits: OK hands on the input, cancel answers "".
 * An answer puts a completed deferred in the state, which hides the prompt, and clears its message.
 */
@Composable
fun RecoveryPasswordPrompt(pendingPassword: MutableState<CompletableDeferred<String>>, input: MutableState<String>, message: MutableState<String>) {
    // A completed deferred means no sync is waiting, so nothing is drawn. The page seeds
    // pendingPassword with a completed one for this reason.
    if (pendingPassword.value.isCompleted) return
    // The state is swapped for a completed deferred before the old one is completed. This hides
    // the prompt on the next recomposition, so a second tap finds nothing open.
    val answer: (String) -> Unit = { text ->
        val pending = pendingPassword.value
        pendingPassword.value = CompletableDeferred(text)
        message.value = ""
        pending.complete(text)
    }
    // Dismissing the dialog, for example with Back, counts as cancel.
    InlineDialog(stringResource(R.string.enter_recovery_password), { answer("") }, {
        TextButton(onClick = { answer("") }) { Text(stringResource(R.string.cancel)) }
        TextButton(onClick = { answer(input.value) }) { Text(stringResource(R.string.ok)) }
    }) {
        if (message.value.isNotEmpty()) Text(message.value, color = LuminColors.danger)
        PasswordField(input, stringResource(R.string.recovery_password))
    }
}

@Composable
private fun Confirm(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit, confirmLabel: String, title: String? = null) {
    // A null title gives AlertDialog no title slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(it) } },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { PrimaryButtonLabel(confirmLabel)(this) } },
        dismissButton = { TextButton(onClick = onDismiss) { SecondaryButtonLabel(stringResource(R.string.cancel))(this) } },
    )
}

/** The app's data, held by the root and shared with the pages that sync it. */
class AppData(
    val connections: MutableState<List<Connection>>,
    val credentials: MutableState<List<Credential>>,
    val quickCommandsRaw: MutableState<String>,
    val proxyNodes: MutableState<List<ProxyNode>>,
    val aiProvidersRaw: MutableState<String>,
    val aiGlobalSettingsRaw: MutableState<String>,
)

/** Settings → Sync and cloud. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SyncSettingsPage(store: LocalStore, data: AppData, syncBusy: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Toasts are posted to the main looper, so onMessage may be called from any thread. The lambda
     * is remembered, so one Handler serves the page.
     */
    val onMessage: (String) -> Unit = remember {
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        val show: (String) -> Unit = { text -> main.post { Toast.makeText(context, text, Toast.LENGTH_LONG).show() } }
        show
    }
    /**
     * States made by this helper survive recomposition only because they are all created inside
     * the remember below.
     */
    fun <T> state(initial: T) = mutableStateOf(initial)
    /**
     * All page state lives in one object created once while the page stays in composition. It is
     * built with remember, not rememberSaveable, so it is rebuilt from the store after a
     * configuration change.
     */
    val s = remember {
        object {
            val syncMode = state(store.loadSyncMode())
            /**
             * The provider card starts on the saved sync mode unless that mode is "all", in which
             * case it falls back to webdav.
             */
            val provider = state(store.loadSyncMode().takeIf { it != "all" } ?: "webdav")
            val recoveryPassword = state(store.loadRecoveryPassword())
            val autoSync = state(store.loadAutoSync())
            val syncing = state(false)
            val restoring = state(false)
            val passwordChanging = state(false)
            val pruning = state(false)
            val tombstoneStats = state(store.loadTombstoneStats())
            val tombstoneDays = state(30)
            val remoteDirMissing = state<String?>(null)
            val remoteDirRecreate = state<(() -> Unit)?>(null)
            val remoteDirCancel = state<(() -> Unit)?>(null)
            val previewContinue = state<(() -> Unit)?>(null)
            val previewCancel = state<(() -> Unit)?>(null)
            val previewMessage = state<String?>(null)
            val deleteContinue = state<(() -> Unit)?>(null)
            val deletePreview = state<SyncHelper.TombstoneConflictPreview?>(null)
            val failedRestoreProviders = state(emptySet<String>())
            val showProviderDialog = state(false)
            val restoreProvider = state("")
            val backupList = state(emptyList<String>())
            val selectedBackup = state("")
            val showRestoreDialog = state(false)
            val showRestorePassword = state(false)
            val restorePassword = state("")
            val passwordDraft = state("")
            val showPasswordDialog = state(false)
            val showDisableDialog = state(false)
            val pendingReset = state<String?>(null)
            val passwordAttempt = state(0)
            val passwordInput = state("")
            /**
             * Starts completed, so RecoveryPasswordPrompt stays hidden until a sync puts an open
             * deferred here.
             */
            val pendingPassword = state(CompletableDeferred("").apply { complete("") })
            val promptMessage = state("")
            val pendingHostKey = state<Pair<HostKeyConfirm, CompletableDeferred<HostKeyAction>>?>(null)
            val pendingCertificate = state<Pair<FtpsCertificateConfirm, CompletableDeferred<HostKeyAction>>?>(null)
        }
    }
    /**
     * Each callback receives the pending state that the TrustDialogs below read, answer and clear.
     */
    val trust = remember { SyncTrustInteraction({ confirmHostKey(it, s.pendingHostKey) }, { confirmCertificate(it, s.pendingCertificate) }) }
    /**
     * PendingRequestsDisposable receives both pending states when the page leaves composition.
     */
    DisposableEffect(Unit) { PendingRequestsDisposable(s.pendingHostKey, s.pendingCertificate) }
    /**
     * Wraps the merged data in an outcome labelled "apply" and applies it. It then re-reads the
     * recovery password and stats from the store, since a sync may change them, and closes the
     * disable-encryption dialog.
     */
    val onSynced: (List<Connection>, List<Credential>, String, List<ProxyNode>, String, String) -> Unit = { c, cr, q, p, a, g ->
        applySyncOutcome(store, data.connections, data.credentials, data.proxyNodes, data.quickCommandsRaw, data.aiProvidersRaw, data.aiGlobalSettingsRaw,
            SyncHelper.SyncOutcome("apply", c, cr, q, p, a, g))
        s.recoveryPassword.value = store.loadRecoveryPassword()
        s.showDisableDialog.value = false
        s.tombstoneStats.value = store.loadTombstoneStats()
    }
    /**
     * Restore reuses onSynced with the snapshot's lists and its raw strings as they came.
     */
    val onRestored: (SyncSnapshot) -> Unit = { onSynced(it.connections, it.credentials, it.quickCommands, it.proxyNodes, it.aiProvidersRaw, it.aiGlobalSettingsRaw) }
    /**
     * Both functions must be given: !! throws if either is null. A cancelled prompt becomes a
     * "skip" outcome that carries the current data and a RecoveryPasswordException as its failure.
     * The busy state passed in is a new one not read elsewhere, so the prompt's busy flag does not
     * reach the page.
     */
    val onSync: suspend ((suspend () -> SyncHelper.SyncOutcome)?, (suspend (String) -> SyncHelper.SyncOutcome)?) -> SyncHelper.SyncOutcome = { plain, withPassword ->
        syncWithPasswordPrompt(
            context.getString(R.string.error_recovery_password), mutableStateOf(false), data.connections, data.credentials, data.quickCommandsRaw,
            data.proxyNodes, data.aiProvidersRaw, data.aiGlobalSettingsRaw, s.passwordAttempt, s.passwordInput, s.pendingPassword, s.promptMessage,
            plain!!, withPassword!!,
        ) ?: SyncHelper.SyncOutcome("skip", data.connections.value, data.credentials.value, data.quickCommandsRaw.value, data.proxyNodes.value,
            data.aiProvidersRaw.value, data.aiGlobalSettingsRaw.value, RecoveryPasswordException())
    }
    /**
     * syncBusy comes from outside the page. A running prune is not counted here.
     */
    val busy = syncBusy || s.syncing.value || s.restoring.value || s.passwordChanging.value

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(LuminColors.surfaceBase).padding(horizontal = 16.dp, vertical = 12.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LuminPageHeader(title = stringResource(R.string.sync_and_cloud), onBack = onBack, backContentDescription = stringResource(R.string.back))
            LuminSectionTitle(stringResource(R.string.sync_mode))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { SyncSettingsPageProviderButtons(busy, store, s.syncMode, s.passwordChanging) }
            LuminSectionTitle(stringResource(R.string.sync_providers))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                with(SyncSettingsPageFlowContent(syncBusy, s.provider, s.passwordChanging, s.syncing, s.restoring)) { Content() }
            }
            // The config card follows the chosen provider tab, not the saved sync mode.
            LuminCard(Modifier.fillMaxWidth()) { ProviderCard(s.provider.value, store, trust, scope, onMessage, context) }
            LuminCard(Modifier.fillMaxWidth()) {
                SyncSettingsPageColumnContent(
                    s.recoveryPassword.value, syncBusy, s.passwordChanging, s.syncing, s.restoring, s.passwordDraft, s.showPasswordDialog, s.showDisableDialog,
                )(this)
                // pendingReset holds a password the cloud rejected in the save dialog below. The
                // block offers overwriting the cloud with it, or clearing it.
                s.pendingReset.value?.let { password ->
                    Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
                        Text(stringResource(R.string.recovery_password_mismatch), color = LuminColors.warning, style = MaterialTheme.typography.bodySmall)
                        ResetOverwriteButton(
                            scope, store, password, data.connections.value, data.credentials.value, data.quickCommandsRaw.value, data.proxyNodes.value,
                            data.aiProvidersRaw.value, data.aiGlobalSettingsRaw.value, trust, onSynced, onMessage, context, s.passwordChanging,
                            s.pendingReset, s.passwordDraft,
                        )
                        RecoveryPasswordClearButton(s.passwordChanging, s.pendingReset)
                    }
                }
            }
            LuminCard(Modifier.fillMaxWidth()) {
                SyncSettingsColumnContent(
                    s.recoveryPassword.value, store, s.autoSync, syncBusy, scope, data.connections.value, data.credentials.value,
                    data.quickCommandsRaw.value, data.proxyNodes.value, data.aiProvidersRaw.value, data.aiGlobalSettingsRaw.value, trust, onMessage,
                    context, s.tombstoneStats, s.tombstoneDays, s.syncing, s.restoring, s.passwordChanging, s.pruning, onSync, onSynced,
                    s.remoteDirMissing, s.remoteDirRecreate, s.remoteDirCancel, s.previewContinue, s.previewCancel, s.previewMessage,
                    s.deleteContinue, s.deletePreview, s.failedRestoreProviders, s.syncMode, s.showProviderDialog, s.restoreProvider,
                    s.backupList, s.selectedBackup, s.showRestoreDialog,
                )(this)
            }
            LuminCard(Modifier.fillMaxWidth()) {
                // The whole row toggles the setting and saves it at once. The Switch has no
                // handler of its own, so a tap is handled only once.
                Row(
                    Modifier.toggleable(s.autoSync.value) { s.autoSync.value = it; store.saveAutoSync(it) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.auto_sync_switch), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    Switch(checked = s.autoSync.value, onCheckedChange = null)
                }
            }
        }
        // The dialogs the pending states drive.
        if (s.showPasswordDialog.value) {
            InlineDialog(stringResource(R.string.set_recovery_password), { s.showPasswordDialog.value = false }, {
                TextButton(onClick = { s.showPasswordDialog.value = false }) { Text(stringResource(R.string.cancel)) }
                // The draft is trimmed and the dialog closes first, and an empty password does
                // nothing. The sync runs only through the password path. A
                // RecoveryPasswordException parks the password in pendingReset, which shows the
                // overwrite choice above. Afterwards the shown password is re-read from the store,
                // whatever the result.
                TextButton(onClick = {
                    val password = s.passwordDraft.value.trim()
                    s.showPasswordDialog.value = false
                    if (password.isEmpty()) return@TextButton
                    scope.launch {
                        runSyncAndReport(
                            { _, withPassword -> withPassword(password).also { if (it.failure is RecoveryPasswordException) s.pendingReset.value = password } },
                            context, onMessage, onSynced, store, s.syncing, data.connections.value, data.credentials.value, data.quickCommandsRaw.value,
                            data.proxyNodes.value, data.aiProvidersRaw.value, data.aiGlobalSettingsRaw.value, trust, s.remoteDirMissing, scope,
                            s.tombstoneStats, s.remoteDirRecreate, s.remoteDirCancel,
                        )
                        s.recoveryPassword.value = store.loadRecoveryPassword()
                    }
                }) { Text(stringResource(R.string.save)) }
            }) { PasswordField(s.passwordDraft, stringResource(R.string.recovery_password)) }
        }
        if (s.showDisableDialog.value) {
            // Confirming reuses ResetOverwriteButton with an empty password.
            AlertDialog(
                onDismissRequest = { s.showDisableDialog.value = false },
                text = { Text(stringResource(R.string.disable_encryption_confirm)) },
                confirmButton = {
                    ResetOverwriteButton(
                        scope, store, "", data.connections.value, data.credentials.value, data.quickCommandsRaw.value, data.proxyNodes.value,
                        data.aiProvidersRaw.value, data.aiGlobalSettingsRaw.value, trust, onSynced, onMessage, context, s.passwordChanging,
                        s.pendingReset, s.passwordDraft,
                    )
                },
                dismissButton = { TextButton(onClick = { s.showDisableDialog.value = false }) { Text(stringResource(R.string.cancel)) } },
            )
        }
        // Lists the connection and credential names the sync is about to delete. Continue runs the
        // stored action, and both buttons clear the preview and the action.
        s.deletePreview.value?.let { preview ->
            Confirm(
                stringResource(R.string.sync_delete_confirm, (preview.connectionNames + preview.credentialNames).joinToString()),
                { s.deleteContinue.value?.invoke(); s.deletePreview.value = null; s.deleteContinue.value = null },
                { s.deletePreview.value = null; s.deleteContinue.value = null },
                stringResource(R.string.merge_sync),
            )
        }
        // Continue or cancel runs its stored action, then the message is cleared, which hides the
        // dialog.
        s.previewMessage.value?.let { text ->
            Confirm(
                text,
                { s.previewContinue.value?.invoke(); s.previewMessage.value = null },
                { s.previewCancel.value?.invoke(); s.previewMessage.value = null },
                stringResource(R.string.merge_sync),
            )
        }
        // Titled as a missing remote directory. Recreate or cancel runs its stored action and then
        // clears the text.
        s.remoteDirMissing.value?.let { text ->
            Confirm(
                text,
                { s.remoteDirRecreate.value?.invoke(); s.remoteDirMissing.value = null },
                { s.remoteDirCancel.value?.invoke(); s.remoteDirMissing.value = null },
                stringResource(R.string.recreate_remote_dir),
                stringResource(R.string.remote_dir_missing),
            )
        }
        // onDismissRequest does nothing, so an outside tap or Back cannot close the dialog.
        // Providers that already failed a restore are left out of the list.
        if (s.showProviderDialog.value) {
            AlertDialog(
                onDismissRequest = {},
                title = { Text(stringResource(R.string.restore_from_cloud)) },
                text = {
                    SyncSettingsRestoreProviderButtons(
                        SyncHelper.providersFor(store).filter { it !in s.failedRestoreProviders.value }, providerLabels, syncBusy, scope, store, trust,
                        onMessage, context, s.passwordChanging, s.restoring, s.failedRestoreProviders, s.syncMode, s.showProviderDialog,
                        s.restoreProvider, s.backupList, s.selectedBackup, s.showRestoreDialog,
                    )
                },
                confirmButton = {},
                dismissButton = { RestoreProviderDismissButton(syncBusy, s.passwordChanging, s.restoring, s.showProviderDialog) },
            )
        }
        // The restore and close buttons are built here and drawn in the dialog's slots. asNullable
        // lets them take the selection as nullable, and a null write keeps the previous value.
        if (s.showRestoreDialog.value) {
            val restore = RestoreAction(
                syncBusy, scope, store, trust, onRestored, onMessage, context, s.passwordChanging, s.restoring, s.selectedBackup.asNullable(),
                s.restoreProvider.asNullable(), s.showRestoreDialog, s.showRestorePassword, s.restorePassword, s.failedRestoreProviders, s.syncMode,
                s.showProviderDialog,
            )
            val close = CloseRestoreDialogButton(syncBusy, s.passwordChanging, s.restoring, s.showRestoreDialog)
            AlertDialog(
                onDismissRequest = {},
                title = { Text(stringResource(R.string.restore_from_cloud)) },
                text = { SyncSettingsPageBackupButtons(s.backupList, s.selectedBackup)() },
                confirmButton = { restore() },
                dismissButton = { close() },
            )
        }
        // Cancel and restore share the button row, in that order. Back hides the dialog without
        // clearing the typed password.
        if (s.showRestorePassword.value) {
            val restore = SyncSettingsRestoreButton(
                syncBusy, onMessage, context, scope, store, trust, onRestored, s.passwordChanging, s.restoring, s.restorePassword, s.selectedBackup,
                s.restoreProvider.asNullable(), s.showRestoreDialog, s.showRestorePassword, s.failedRestoreProviders, s.syncMode, s.showProviderDialog,
            )
            val cancel = SyncSettingsCancelRestorePasswordButton(syncBusy, s.passwordChanging, s.restoring, s.restorePassword, s.showRestorePassword)
            InlineDialog(stringResource(R.string.enter_recovery_password), { s.showRestorePassword.value = false }, { cancel(); restore() }) {
                PasswordField(s.restorePassword, stringResource(R.string.recovery_password))
            }
        }
        // Drawn after the page so it sits on top. It shows only while a sync is waiting on
        // pendingPassword.
        RecoveryPasswordPrompt(s.pendingPassword, s.passwordInput, s.promptMessage)
        // The title depends on whether a different key was known before. Answering completes the
        // waiting deferred and clears the request.
        s.pendingHostKey.value?.let { (confirm, answer) ->
            TrustDialog(
                stringResource(if (confirm.changed) R.string.host_key_changed else R.string.host_key_unknown),
                stringResource(R.string.host_key_message, confirm.host, confirm.keyType, confirm.fingerprint),
            ) { answer.complete(it); s.pendingHostKey.value = null }
        }
        // "host:port" and the certificate subject fill the same message template that the host-key
        // dialog fills with host and key type.
        s.pendingCertificate.value?.let { (confirm, answer) ->
            TrustDialog(
                stringResource(R.string.certificate_unknown),
                stringResource(R.string.host_key_message, "${confirm.host}:${confirm.port}", confirm.subject, confirm.fingerprint),
            ) { answer.complete(it); s.pendingCertificate.value = null }
        }
    }
}

/**
 * Maps provider id to label. The ids are the values ProviderCard branches on.
 */
private val providerLabels = listOf("webdav" to "WebDAV", "r2" to "R2 (S3)", "ftp" to "FTP", "sftp" to "SFTP")

@Composable
private fun TrustDialog(title: String, text: String, onAnswer: (HostKeyAction) -> Unit) {
    // An outside tap or Back answers Cancel, so every way out of the dialog completes the waiting
    // deferred.
    AlertDialog(
        onDismissRequest = { onAnswer(HostKeyAction.Cancel) },
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = { onAnswer(HostKeyAction.TrustAndRemember) }) { Text(stringResource(R.string.trust_and_remember)) }
            TextButton(onClick = { onAnswer(HostKeyAction.TrustOnce) }) { Text(stringResource(R.string.trust_once)) }
        },
        dismissButton = { TextButton(onClick = { onAnswer(HostKeyAction.Cancel) }) { Text(stringResource(R.string.cancel)) } },
    )
}

/** The chosen provider's config card, with its test and save. */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.ProviderCard(
    provider: String,
    store: LocalStore,
    trust: SyncTrustInteraction,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    context: Context,
) {
    // The WebDAV and R2 config and fields are keyed on revision, so changing revision reloads them
    // from the store. testing, saving and editing reset whenever the provider changes.
    val revision = remember { mutableStateOf(0) }
    val testing = remember(provider) { mutableStateOf(false) }
    val saving = remember(provider) { mutableStateOf(false) }
    val editing = remember(provider) { mutableStateOf(false) }
    when (provider) {
        "webdav" -> {
            val cfg = remember(revision.value) { store.loadWebDavConfig() }
            val fields = remember(revision.value) { listOf(cfg?.url, cfg?.username, cfg?.password, cfg?.remotePath, cfg?.maxBackups?.toString()).map { mutableStateOf(it.orEmpty()) } }
            WebDavConfigCardContent(
                cfg != null, editing.value, cfg ?: WebDavConfig("", "", "", "", 0), { editing.value = it }, fields[0], fields[1], fields[2], fields[3],
                fields[4], scope, onMessage, context, store, testing, saving, revision,
            )
        }
        "r2" -> {
            val cfg = remember(revision.value) { store.loadR2Config() }
            val fields = remember(revision.value) {
                listOf(cfg?.accessKeyId, cfg?.secretAccessKey, cfg?.bucket, cfg?.endpoint, cfg?.region, cfg?.prefix, cfg?.maxBackups?.toString()).map { mutableStateOf(it.orEmpty()) }
            }
            with(
                R2ConfigCardContent(
                    cfg != null, editing.value, cfg ?: R2Config("", "", "", "", "", "", 0), { editing.value = it }, fields[0], fields[1], fields[2],
                    fields[3], fields[4], fields[5], fields[6], scope, onMessage, context, store, testing, saving, revision,
                ),
            ) { invoke() }
        }
        else -> {
            // FTP and SFTP share one card and one set of fields, filled from whichever config the
            // provider selects.
            val ftp = provider == "ftp"
            // Keyed only on provider, not on revision, so these configs are reloaded only when the
            // provider changes.
            val ftpCfg = remember(provider) { store.loadFtpConfig() }
            val sftpCfg = remember(provider) { store.loadSftpConfig() }
            val f = remember(provider) {
                object {
                    val host = mutableStateOf((if (ftp) ftpCfg?.host else sftpCfg?.host).orEmpty())
                    val port = mutableStateOf((if (ftp) ftpCfg?.port else sftpCfg?.port)?.toString().orEmpty())
                    val user = mutableStateOf((if (ftp) ftpCfg?.user else sftpCfg?.user).orEmpty())
                    /**
                     * The key and passphrase stay empty for FTP.
                     */
                    val privateKey = mutableStateOf(sftpCfg?.privateKey.takeIf { !ftp }.orEmpty())
                    val passphrase = mutableStateOf(sftpCfg?.passphrase.takeIf { !ftp }.orEmpty())
                    val password = mutableStateOf((if (ftp) ftpCfg?.password else sftpCfg?.password).orEmpty())
                    val dir = mutableStateOf((if (ftp) ftpCfg?.dir else sftpCfg?.dir).orEmpty())
                    val maxBackups = mutableStateOf((if (ftp) ftpCfg?.maxBackups else sftpCfg?.maxBackups)?.toString().orEmpty())
                    val configured = mutableStateOf(if (ftp) ftpCfg != null else sftpCfg != null)
                    /**
                     * With no saved FTP config, the mode defaults to explicit TLS.
                     */
                    val ftpMode = mutableStateOf(ftpCfg?.mode ?: "explicit_tls")
                    /**
                     * Key login is preselected only when a saved SFTP key exists.
                     */
                    val useKeyAuth = mutableStateOf(!ftp && !sftpCfg?.privateKey.isNullOrBlank())
                }
            }
            // Both branches share one nine-argument shape. The SFTP test ignores max and mode and
            // runs on Dispatchers.IO, while the FTP test is called as it is.
            val onTest: suspend (String, Int, String, String, String, Int, String, String, String) -> Unit = if (ftp) {
                { h, p, u, pw, d, max, k, pass, m -> FtpTestAction(store, trust)(h, p, u, pw, d, max, k, pass, m) }
            } else {
                { h, p, u, pw, d, _, k, pass, _ -> kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { SftpTestAction(store, h, p, u, pw, k, pass, d, trust)() } }
            }
            val onSave: suspend (String, Int, String, String, String, Int, String, String, String) -> Unit = if (ftp) {
                { h, p, u, pw, d, max, k, pass, m -> FtpSaveAction(store, trust)(h, p, u, pw, d, max, k, pass, m) }
            } else {
                { h, p, u, pw, d, max, k, pass, m -> SftpSaveAction(store, trust)(h, p, u, pw, d, max, k, pass, m) }
            }
            // The default port shown is 21 for FTP and 22 for SFTP.
            SyncSettingsPageHostPortConfigCard(
                if (ftp) "FTP" else "SFTP", ftp, !ftp, f.host, f.port, f.user, f.privateKey, f.passphrase, f.password, f.dir, f.maxBackups,
                f.configured, editing, f.ftpMode, f.useKeyAuth, scope, onTest, if (ftp) 21 else 22, onMessage, context, onSave, testing, saving,
            )
        }
    }
}
