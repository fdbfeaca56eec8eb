/*
 * Runs the terminal page for one connection. A LaunchedEffect keyed on attempt either takes back a
 * shell parked in SshBackgroundService or builds a new SshShellSession. A new session connects on
 * the IO dispatcher, and failures become a host-key, password or error dialog. Output is posted to
 * the main thread and added to outputHistory and to the surface in stateRef. Typed text, the
 * command field and quick commands reach the shell through sessionState or InputListItemContent.
 * askPassword and confirmHostKey suspend on the main thread until their dialog closes.
 */
package com.ixsalix.lumeterm

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog as ComposeAlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

typealias SshCommandScreenStateRef = SshScreenStateRef

/** Builds the terminal view for the page's AndroidView. */
internal fun onContextReady(
    store: LocalStore,
    index: Int,
    count: Int,
    limit: Int,
    connection: Connection,
    stateRef: SshCommandScreenStateRef,
    inputState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
    sessionState: MutableState<SshShellSession?>,
    selectedState: MutableState<String?>,
    onPicked: (Uri?) -> Unit,
    onLaunch: () -> Unit,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    pendingState: MutableState<Boolean>,
    context: Context,
): TermuxTerminalSurface {
    // The font size comes from the store, which is also where the volume-key handler saves it.
    val surface = TermuxTerminalSurface(context, limit)
    surface.setFontSize(store.loadFontSize())
    surface.onSaveTranscript = { name, text ->
        // The text waits in selectedState until the picker answers.
        selectedState.value = text
        pendingState.value = true
        onLaunch()
        launcher.launch(name)
    }
    // Saved in stateRef so output replay and font changes reach this view.
    stateRef.terminal = surface
    return surface
}

/** Points the terminal view at the page's current shell. */
internal fun onTerminalSurface(
    store: LocalStore,
    index: Int,
    count: Int,
    limit: Int,
    connection: Connection,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    stateRef: SshCommandScreenStateRef,
    userState: MutableState<String>,
    keyState: MutableState<String>,
    busyState: MutableState<Boolean>,
    sessionState: MutableState<SshShellSession?>,
    logState: MutableState<List<String>>,
    onTerminal: (TermuxTerminalSurface) -> Unit,
    onReset: () -> Unit,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    pendingState: MutableState<Boolean>,
    target: TermuxTerminalSurface,
) {
    // The closures read sessionState.value each time they are called. After a retry puts in a new
    // session, typing and resizes go to that session.
    stateRef.terminal = target
    target.onInput = { text -> sessionState.value?.write(text) }
    target.onResize = { columns, rows -> sessionState.value?.resize(columns, rows) }
    onTerminal(target)
}

/** Sends a line from the command field to the shell and keeps it in the history. */
internal fun onSshCommandInput(
    context: Context,
    onDone: () -> Unit,
    statusState: MutableState<String>,
    outputState: MutableState<List<String>>,
    inputState: MutableState<String>,
    history: SnapshotStateList<List<String>>,
    errorState: MutableState<String>,
    commands: List<String>,
    command: String,
) {
    if (command.isBlank()) return
    // Goes through InputListItemContent with a carriage return, so it reaches whatever shell is
    // registered there. It does nothing when none is.
    InputListItemContent.sendText(context, 0, command, true)
    // Only skips repeating the last entry. With commands [ls, pwd], sending pwd again leaves the
    // list as it is.
    if (commands.lastOrNull() != command) {
        outputState.value = commands + command
        history.add(listOf(command))
    }
    statusState.value = command
    errorState.value = ""
    inputState.value = ""
    onDone()
}

/** Connects the shared quick-command input to this page's shell while the page shows. */
internal fun onDisposeEffect(
    pageAlive: AtomicBoolean,
    stateRef: SshCommandScreenStateRef,
    context: Context,
    items: List<String>,
    showDialogState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    closingPageState: MutableState<Boolean>,
    connection: Connection,
    details: ArrayList<String>,
    appContext: Context,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // stateRef.shell is read when the text is sent, so a reconnected shell gets quick commands
    // without registering again.
    InputListItemContent.terminalInput = { _, text -> stateRef.shell?.write(text) }
    return object : DisposableEffectResult {
        override fun dispose() {
            // Unregistered when the effect leaves, so sendText then does nothing.
            InputListItemContent.terminalInput = null
            showDialogState.value = false
            loadingState.value = false
            messageState.value = null
        }
    }
}

/** While the page shows, volume keys change the terminal font size (1..30, saved). */
internal fun onPageEffect(
    activity: MainActivity?,
    stateRef: SshCommandScreenStateRef,
    pageState: MutableState<Boolean>,
    store: LocalStore,
    onResult: (Intent?) -> Boolean,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    activity?.volumeKeyFontSizeCallback = { delta ->
        val size = (store.loadFontSize() + delta).coerceIn(1, 30)
        store.saveFontSize(size)
        stateRef.terminal?.setFontSize(size)
    }
    pageState.value = true
    return ActivityVolumeKeyDisposeEffect(activity)
}

/** The password prompt's OK: hands the password on and, when asked, saves it on the server. */
internal fun onDialogClick(
    view: View,
    input: EditText,
    context: Context,
    flag: Ref.BooleanRef,
    connection: Connection,
    checkBox: CheckBox,
    history: SnapshotStateList<List<String>>,
    dialog: AlertDialog,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    userState: MutableState<String>,
    keyState: MutableState<String>,
    saveState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val password = input.text.toString()
    // askPassword returns this flag, so only this OK path counts as a new password.
    flag.element = true
    // keyState is what the next connect attempt uses as passwordOverride.
    keyState.value = password
    saveState.value = checkBox.isChecked
    if (checkBox.isChecked) {
        val store = LocalStore(context)
        // Changes only the matching connection, switches it to password auth and updates
        // lastModified.
        store.saveConnections(store.loadConnections().map {
            if (it.id == connection.id) it.copy(password = password, authMethod = "password", lastModified = System.currentTimeMillis()) else it
        })
    }
    errorState.value = null
    // Dismissing completes askPassword's closed deferred, so it can return.
    dialog.dismiss()
}

/** Disconnect: closes the shell, parked or live, and leaves through onConnect. */
internal fun onDisconnectAction(
    context: Context,
    connection: Connection,
    onConnect: () -> Unit,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    userState: MutableState<String>,
    items: List<String>,
    history: SnapshotStateList<List<String>>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    closingState: MutableState<Boolean>,
) {
    // closingState is set first, so the connect effect and the status bar treat the page as
    // closing before the shell goes.
    closingState.value = true
    busyState.value = false
    errorState.value = null
    // Closes a parked shell for this server, if there is one. onConnect deals with the live one.
    SshBackgroundService.release(context, connection.id)
    onConnect()
}

/** The error's action: retry after an error, cancel while connecting, otherwise close. */
internal fun onSessionAction(
    onCancel: () -> Unit,
    context: Context,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    onClose: () -> Unit,
    statusState: MutableState<String?>,
    closingState: MutableState<Boolean>,
    onRetry: () -> Unit,
    items: List<String>,
) {
    // An error is showing, so this retries. It clears the error and status and marks the page
    // busy. onRetry is expected to start a new attempt.
    if (errorState.value != null) {
        errorState.value = null
        statusState.value = null
        busyState.value = true
        onRetry()
    } else {
        closingState.value = true
        // While still connecting this cancels; otherwise it closes.
        if (busyState.value) onCancel() else onClose()
    }
}

/** Asks about an unknown or changed host key in a dialog; cancel closes the page. */
suspend fun confirmHostKey(
    context: Context,
    onBack: () -> Unit,
    closingPage: MutableState<Boolean>,
    shell: MutableState<SshShellSession?>,
    shellReady: MutableState<Boolean>,
    connecting: MutableState<Boolean>,
    activeDialogs: MutableList<AlertDialog>,
    confirm: HostKeyConfirm,
): HostKeyAction = withContext(Dispatchers.Main) {
    // Filled once by a button or by dismissal. complete accepts only the first value, so the
    // dismissal that follows a button click does not change the answer.
    val answer = CompletableDeferred<HostKeyAction>()
    val dialog = AlertDialog.Builder(context)
        .setTitle(if (confirm.changed) R.string.host_key_changed else R.string.host_key_unknown)
        .setMessage(context.getString(R.string.host_key_message, confirm.host, confirm.keyType, confirm.fingerprint))
        .setPositiveButton(R.string.trust_and_remember) { _, _ -> answer.complete(HostKeyAction.TrustAndRemember) }
        .setNeutralButton(R.string.trust_once) { _, _ -> answer.complete(HostKeyAction.TrustOnce) }
        .setNegativeButton(R.string.cancel) { _, _ -> answer.complete(HostKeyAction.Cancel) }
        .setOnDismissListener { answer.complete(HostKeyAction.Cancel) }
        .create()
    // Kept in activeDialogs while it is showing, so other code holding that list can close it.
    activeDialogs.add(dialog)
    dialog.show()
    // Suspends on the main thread until the user answers, without blocking it.
    val action = answer.await()
    activeDialogs.remove(dialog)
    // Cancel clears the shell state and leaves the page. HostKeyAction.Cancel is still returned so
    // the connect fails.
    if (action == HostKeyAction.Cancel) {
        closingPage.value = true
        connecting.value = false
        shellReady.value = false
        shell.value = null
        onBack()
    }
    action
}

/** Asks for the password again after a refused login; false when cancelled. */
private suspend fun askPassword(
    context: Context,
    connection: Connection,
    history: SnapshotStateList<List<String>>,
    states: List<MutableState<String>>,
    saveState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    activeDialogs: MutableList<AlertDialog>,
): Boolean = withContext(Dispatchers.Main) {
    val input = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        setHint(R.string.password)
    }
    val checkBox = CheckBox(context).apply { setText(R.string.save_password) }
    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 16, 48, 0)
        addView(input)
        addView(checkBox)
    }
    // Stays false unless the OK handler sets it. Cancel, back and outside taps therefore all count
    // as cancelled.
    val flag = Ref.BooleanRef()
    val closed = CompletableDeferred<Unit>()
    val dialog = AlertDialog.Builder(context)
        .setTitle(R.string.login_failed)
        .setView(layout)
        .setPositiveButton(R.string.ok, null)
        .setNegativeButton(R.string.cancel, null)
        .setOnDismissListener { closed.complete(Unit) }
        .create()
    activeDialogs.add(dialog)
    dialog.show()
    // Destructuring needs the list in the order host, port, user, key, with at least four entries.
    val (host, port, user, key) = states
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        SshDialogClickListener(input, context, flag, connection, checkBox, history, dialog, host, port, user, key, saveState, errorState),
    )
    // Waits for any kind of close: OK, Cancel or dismissal.
    closed.await()
    activeDialogs.remove(dialog)
    flag.element
}

/** The terminal page (home → tap a server); onTop while no other page covers it. */
@Composable
fun SshTerminalPage(connection: Connection, store: LocalStore, onTop: Boolean, onBack: () -> Unit, onManageQuickCommands: () -> Unit) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Checked after a connect finishes. When false, the finished session is closed straight away.
    val pageAlive = remember { AtomicBoolean(true) }
    val stateRef = remember { SshScreenStateRef() }
    val connectDetails = remember { mutableStateListOf<String>() }
    val closingPage = remember { mutableStateOf(false) }
    val shell = remember { mutableStateOf<SshShellSession?>(null) }
    val shellReady = remember { mutableStateOf(false) }
    val connecting = remember { mutableStateOf(true) }
    val detached = remember { mutableStateOf(false) }
    val terminal = remember { mutableStateOf<TermuxTerminalSurface?>(null) }
    val activeDialogs = remember { mutableListOf<AlertDialog>() }
    // A plain list, only changed inside main.post or on the main thread, so its order is the
    // arrival order.
    val outputHistory = remember { ArrayList<String>() }
    val error = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Key of the connect effect. Adding to it cancels the running attempt and starts a new one.
    val attempt = remember { mutableStateOf(0) }
    val hostState = remember { mutableStateOf(connection.host) }
    val portState = remember { mutableStateOf(connection.port.toString()) }
    val userState = remember { mutableStateOf(connection.username) }
    val keyState = remember { mutableStateOf("") }
    val savePassword = remember { mutableStateOf(false) }
    val history = remember { mutableStateListOf<List<String>>() }
    val commandHistory = remember { mutableStateOf<List<String>>(emptyList()) }
    val commandInput = remember { mutableStateOf("") }
    val commandStatus = remember { mutableStateOf("") }
    val commandError = remember { mutableStateOf("") }
    val transcriptText = remember { mutableStateOf<String?>(null) }
    val savingTranscript = remember { mutableStateOf(false) }
    val pageShown = remember { mutableStateOf(false) }
    val showPicker = remember { mutableStateOf(false) }
    val connectLog = remember { mutableStateOf<List<String>>(emptyList()) }
    val main = remember { Handler(Looper.getMainLooper()) }
    // Remembered so the same instance is attached to new and reattached shells. Posting moves each
    // chunk from the output thread to the main thread.
    val onOutput: (String) -> Unit = remember {
        { chunk ->
            main.post {
                outputHistory.add(chunk)
                stateRef.terminal?.appendOutput(chunk)
            }
        }
    }
    // "wt" truncates an existing file. Write errors are swallowed, and the pending text is cleared
    // whether or not the write succeeded.
    val onPicked: (Uri?) -> Unit = { uri ->
        val text = transcriptText.value
        if (uri != null && text != null) runCatching { context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray()) } }
        transcriptText.value = null
        savingTranscript.value = false
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { onPicked(it) }

    LaunchedEffect(attempt.value) {
        // take removes the entry from the service's map, and returns null if that shell has since
        // dropped.
        val parked = SshBackgroundService.take(connection.id)
        if (parked != null) {
            // The page history is replaced with the parked buffer. That includes output that came
            // while parked, which is also replayed into the terminal if it already exists.
            outputHistory.clear()
            outputHistory.addAll(parked.output)
            parked.output.forEach { stateRef.terminal?.appendOutput(it) }
            // Output goes back to this page instead of the parked buffer.
            parked.shell.onOutput = onOutput
            shell.value = parked.shell
            stateRef.shell = parked.shell
            shellReady.value = true
            connecting.value = false
            return@LaunchedEffect
        }
        connecting.value = true
        // Uses the surface's measured size if it has one, otherwise 80x24.
        val surface = stateRef.terminal
        val session = SshShellSession(
            store = store,
            connection = connection,
            confirmHostKey = { confirm -> confirmHostKeyForShell(context, onBack, closingPage, shell, shellReady, connecting, activeDialogs, confirm) },
            onDetail = { detail -> main.post { addConnectDetail(pageAlive, connectDetails, detail, closingPage) } },
            passwordOverride = keyState.value.takeIf { attempt.value > 0 && it.isNotEmpty() },
            columns = surface?.columns?.takeIf { it > 0 } ?: 80,
            rows = surface?.rows?.takeIf { it > 0 } ?: 24,
        )
        session.onOutput = onOutput
        shell.value = session
        stateRef.shell = session
        try {
            withContext(Dispatchers.IO) { connectNextShell(session) }
            // The page closed while connecting, so the new shell is closed and no state is
            // touched.
            if (!pageAlive.get()) {
                session.close()
                return@LaunchedEffect
            }
            shellReady.value = true
            connecting.value = false
        } catch (e: HostKeyRejectedException) {
            // No error dialog is shown for a refused host key.
            session.close()
        } catch (e: Exception) {
            session.close()
            shell.value = null
            stateRef.shell = null
            // Errors that arrive after the page has gone or started closing are ignored.
            if (!pageAlive.get() || closingPage.value) return@LaunchedEffect
            if (isAuthFailure(e)) {
                if (askPassword(context, connection, history, listOf(hostState, portState, userState, keyState), savePassword, error, activeDialogs)) {
                    // Starts the effect again, and this time passwordOverride picks up keyState.
                    attempt.value++
                } else {
                    closingPage.value = true
                    onBack()
                }
            } else {
                connecting.value = false
                // Any other failure shows the connect-failed dialog with this text.
                error.value = userErrorText(context, e)
            }
        }
    }
    DisposableEffect(Unit) {
        ScreenDisposeEffect(pageAlive, stateRef, context, activeDialogs, terminal, shell, detached, closingPage, connection, outputHistory, appContext)
    }
    DisposableEffect(onTop) {
        // Volume keys change the font only while the page is on top. Otherwise the effect does
        // nothing.
        if (onTop) SshCommandPageEffect(context as? MainActivity, stateRef, pageShown, store) { false }(this) else onDispose {}
    }
    DisposableEffect(Unit) {
        SshCommandDisposeEffect(pageAlive, stateRef, context, emptyList(), showPicker, savingTranscript, status, closingPage, connection, outputHistory, appContext)(this)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(LuminColors.terminalBg)) {
            Row(Modifier.fillMaxWidth().background(LuminColors.terminalBar).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(connection.name.ifBlank { connection.host }, Modifier.weight(1f), color = LuminColors.terminalText, style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { showPicker.value = true }) { Text(stringResource(R.string.quick_commands)) }
                // The callback releases any parked shell, then closes the live shell and goes
                // back.
                TextButton(
                    onClick = SshDisconnectCallback(
                        context, connection, { shell.value?.close(); onBack() }, hostState, portState, userState, emptyList(), history,
                        connecting, error, closingPage,
                    ),
                ) { Text(stringResource(R.string.disconnect), color = LuminColors.danger) }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // factory builds the surface once. update runs after it and again on
                // recomposition, so the surface is always pointed at the current session.
                AndroidView(
                    factory = SshTerminalSurfaceFactory(
                        store, 0, 1, 2000, connection, stateRef, commandInput, commandError, connecting, shell, transcriptText, onPicked,
                        { savingTranscript.value = true }, launcher, savingTranscript,
                    ),
                    modifier = Modifier.fillMaxSize(),
                    update = SshTerminalSurfaceUpdate(
                        store, 0, 1, 2000, connection, hostState, portState, stateRef, userState, keyState, connecting, shell, connectLog,
                        { terminal.value = it }, { attempt.value++ }, launcher, savingTranscript,
                    ),
                )
                // Shown only while connecting and not while the page is closing.
                ConnectStatusBar(connecting.value && !closingPage.value, connection, connectDetails)
            }
            // Rebuilt on each recomposition with the current commandHistory value, so duplicate
            // checks use the latest list.
            val send = SshCommandInputCallback(context, {}, commandStatus, commandHistory, commandInput, history, commandError, commandHistory.value)
            Row(Modifier.fillMaxWidth().padding(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    commandInput.value, { commandInput.value = it }, Modifier.weight(1f), singleLine = true,
                    label = { Text(stringResource(R.string.command)) }, shape = luminControlShape, colors = luminTextFieldColors(),
                )
                // Brings back only the most recent command, not earlier ones.
                TextButton(onClick = { commandHistory.value.lastOrNull()?.let { commandInput.value = it } }) { Text("↑") }
                LuminPrimaryButton(onClick = { send(commandInput.value) }) { Text(stringResource(R.string.send)) }
            }
        }
        error.value?.let { message ->
            val action = SshSessionActionCallback(
                { onBack() }, context, error, connecting, { onBack() }, status, closingPage, { attempt.value++ }, emptyList(),
            )
            // onDismissRequest does nothing, so the dialog stays until Retry or Close is chosen.
            // Retry runs action, which retries because error is set.
            ComposeAlertDialog(
                onDismissRequest = {},
                title = { Text(stringResource(R.string.connect_failed)) },
                text = { Text(message) },
                confirmButton = { TextButton(onClick = action) { Text(stringResource(R.string.retry)) } },
                dismissButton = { TextButton(onClick = { closingPage.value = true; onBack() }) { Text(stringResource(R.string.close)) } },
            )
        }
        if (showPicker.value) {
            QuickCommandPickerDialog(store, { showPicker.value = false }, onManageQuickCommands) {
                // Sends the picked command with its own addCR setting through the shared input.
                InputListItemContent.sendText(context, 0, it.command, it.addCR)
            }
        }
    }
}
