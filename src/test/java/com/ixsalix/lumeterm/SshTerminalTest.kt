package com.ixsalix.lumeterm

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import com.jcraft.jsch.ProxyHTTP
import com.jcraft.jsch.ProxySOCKS5
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SshTerminalTest : AppTestBase() {
    private var server: TestSshServer? = null

    @After fun stopServer() {
        // The page parks its shell when the activity goes, so it goes first.
        scenario?.close()
        scenario = null
        SshBackgroundService.parked.values.forEach { it.shell.close() }
        SshBackgroundService.parked.clear()
        server?.close()
    }

    private fun startServer(authorizedKey: String? = null) =
        TestSshServer(Files.createTempFile("hostkey", ".ser").also { Files.delete(it) }, authorizedKey).also { server = it }

    private fun conn(id: String, password: String = "pw") =
        Connection(id, name = id, host = "127.0.0.1", port = server!!.port, username = "me", password = password)

    private fun surface(): TermuxTerminalSurface {
        fun find(v: View): TermuxTerminalSurface? =
            v as? TermuxTerminalSurface ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var found: TermuxTerminalSurface? = null
        scenario!!.onActivity { found = find(it.window.decorView) }
        return found!!
    }

    private fun dialog(): AlertDialog? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun answerHostKey(button: Int = AlertDialog.BUTTON_POSITIVE) {
        waitFor { dialog() != null }
        dialog()!!.getButton(button).performClick()
    }

    private fun open(name: String) = compose.onNodeWithText(name).performClick()

    private fun connected() = waitFor {
        server!!.openSessions == 1 && SshBackgroundService.parked.isEmpty() &&
            compose.onAllNodes(androidx.compose.ui.test.hasText("Connecting…")).fetchSemanticsNodes().isEmpty()
    }

    private fun type(line: String) {
        compose.onNodeWithText("Command").performTextInput(line)
        compose.onNodeWithText("Send").performClick()
    }

    /** Starts the server and opens server "box" on it, trusting its key. */
    private fun connectBox() {
        startServer()
        store.saveConnections(listOf(conn("box")))
        launch()
        open("box")
        answerHostKey()
        connected()
    }

    private fun shows(line: String) = waitFor { surface().transcript.lines().any { it.trimEnd() == line } }

    @Test fun passwordLoginUnknownHostKeyEchoAndRememberedKey() {
        connectBox()
        type("echo hi")
        shows("hi")
        compose.onNodeWithText("Disconnect").performClick()
        waitFor { server!!.openSessions == 0 }
        val dialogs = ShadowAlertDialog.getShownDialogs().size
        open("box")
        connected()
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size)
    }

    @Test fun privateKeysWithAndWithoutPassphraseAndCredentialLogin() {
        val pair = KeyPair.genKeyPair(JSch(), KeyPair.RSA, 2048)
        fun pem(pass: String?) = ByteArrayOutputStream().also { if (pass == null) pair.writePrivateKey(it) else pair.writePrivateKey(it, pass.toByteArray()) }.toString()
        startServer(ByteArrayOutputStream().also { pair.writePublicKey(it, "test") }.toString())
        store.saveCredentials(listOf(Credential("cred", "cred", "me", "password", "pw")))
        store.saveConnections(listOf(
            conn("plainkey", "").copy(authMethod = "privateKey", privateKey = pem(null)),
            conn("passkey", "").copy(authMethod = "privateKey", privateKey = pem("secret"), passphrase = "secret"),
            conn("viacred", "").copy(username = "nobody", credentialId = "cred"),
        ))
        launch()
        for ((i, name) in listOf("plainkey", "passkey", "viacred").withIndex()) {
            open(name)
            if (i == 0) answerHostKey()
            connected()
            compose.onNodeWithText("Disconnect").performClick()
            waitFor { server!!.openSessions == 0 }
        }
    }

    @Test fun wrongPasswordAsksAgainAndCancelClosesThePage() {
        startServer()
        store.saveConnections(listOf(conn("box", "bad")))
        launch()
        open("box")
        answerHostKey()
        fun answerPassword(password: String, save: Boolean, button: Int = AlertDialog.BUTTON_POSITIVE) {
            waitFor { dialog()?.let { shadowOf(it).view } is LinearLayout }
            val form = shadowOf(dialog()!!).view as LinearLayout
            (form.getChildAt(0) as EditText).setText(password)
            (form.getChildAt(1) as CheckBox).isChecked = save
            dialog()!!.getButton(button).performClick()
        }
        answerPassword("wrong", false)
        answerPassword("pw", true)
        connected()
        assertEquals("pw", store.loadConnections().single().password)
        compose.onNodeWithText("Disconnect").performClick()
        waitFor { server!!.openSessions == 0 }
        // The saved password is the one the next connect uses, with no prompt.
        open("box")
        connected()
        assertNull(dialog())
        compose.onNodeWithText("Disconnect").performClick()
        store.saveConnections(listOf(conn("box", "bad")))
        launch()
        open("box")
        answerPassword("", false, AlertDialog.BUTTON_NEGATIVE)
        waitFor { runCatching { compose.onNodeWithText("Servers").assertExists() }.isSuccess }
    }

    @Test fun shellSizeFollowsTheSurface() {
        connectBox()
        val view = surface()
        assertEquals(view.columns to view.rows, server!!.sizes.first())
        scenario!!.onActivity { view.layout(0, 0, view.width / 2, view.height / 2) }
        waitFor { server!!.sizes.size >= 2 }
        assertEquals(view.columns to view.rows, server!!.sizes.last())
    }

    @Test fun longPressSavesTheTranscriptToThePickedDocument() {
        connectBox()
        type("echo kept-line")
        shows("kept-line")
        val view = surface()
        scenario!!.onActivity { view.performLongClick() }
        shadowOf(dialog()!!).clickOnItem(0)
        val uri = Uri.parse("content://docs/transcript.txt")
        val saved = ByteArrayOutputStream()
        scenario!!.onActivity {
            shadowOf(it.contentResolver).registerOutputStream(uri, saved)
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            assertEquals("lumeterm-transcript.txt", request.intent.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
        assertTrue(saved.toString().lines().any { it.trimEnd() == "kept-line" })
    }

    @Test fun quickCommandPickedFromThePickerRunsInTheShell() {
        store.saveQuickCommandsRaw("""[{"name":"Tools","children":[{"name":"greet","command":"echo picked-ok","addCR":true}]},{"name":"other","command":"echo no","addCR":true}]""")
        connectBox()
        compose.onNodeWithText("Quick commands").performClick()
        compose.onNodeWithText("Tools").assertExists()
        compose.onNodeWithText("Search").performTextInput("picked")
        compose.onNodeWithText("other").assertDoesNotExist()
        compose.onNodeWithText("greet").performClick()
        shows("picked-ok")
    }

    @Test fun volumeKeysChangeTheTerminalFontSize() {
        connectBox()
        val before = surface().textSize
        scenario!!.onActivity { assertTrue(it.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))) }
        assertEquals(15, store.loadFontSize())
        assertTrue(surface().textSize > before)
        // Under another page the keys are the system's.
        compose.onNodeWithText("Quick commands").performClick()
        compose.onNodeWithText("Manage").performClick()
        compose.waitForIdle()
        scenario!!.onActivity { assertFalse(it.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))) }
        assertEquals(15, store.loadFontSize())
        back()
        compose.waitForIdle()
        scenario!!.onActivity { assertTrue(it.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))) }
        assertEquals(14, store.loadFontSize())
        back()
        compose.waitForIdle()
        scenario!!.onActivity { assertNull(it.volumeKeyFontSizeCallback) }
    }

    @Test fun leavingParksTheShellAndReopeningTakesItBack() {
        connectBox()
        type("echo pid-$$")
        waitFor { surface().transcript.lines().any { it.startsWith("pid-") } }
        val pid = surface().transcript.lines().first { it.startsWith("pid-") }
        back()
        waitFor { SshBackgroundService.parked.containsKey("box") }
        assertEquals(1, server!!.openSessions)
        assertEquals(SshBackgroundService::class.java.name, shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedService.component!!.className)
        open("box")
        waitFor { SshBackgroundService.parked.isEmpty() }
        assertTrue(surface().transcript.contains(pid))
        type("echo pid-$$")
        waitFor { surface().transcript.lines().count { it == pid } == 2 }
        compose.onNodeWithText("Disconnect").performClick()
        waitFor { server!!.openSessions == 0 }
    }

    @Test fun hostKeyRules() {
        val asked = mutableListOf<HostKeyConfirm>()
        var answer = HostKeyAction.TrustAndRemember
        val repo = TrustedHostKeyRepository(store) { asked += it; answer }
        val key = ByteArrayOutputStream().also { KeyPair.genKeyPair(JSch(), KeyPair.ECDSA, 256).writePublicKey(it, "") }.toString().split(" ")[1]
        val bytes = android.util.Base64.decode(key, android.util.Base64.DEFAULT)
        assertEquals(HostKeyRepository.OK, repo.check("[h]:2", bytes))
        assertFalse(asked.single().changed)
        assertEquals(HostKeyRepository.OK, repo.check("[h]:2", bytes))
        assertEquals(1, asked.size)
        val other = bytes.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        answer = HostKeyAction.Cancel
        assertEquals(HostKeyRepository.CHANGED, repo.check("[h]:2", other))
        assertTrue(asked.last().changed && repo.rejected)
        answer = HostKeyAction.TrustOnce
        assertEquals(HostKeyRepository.OK, repo.check("[h]:3", bytes))
        assertFalse(store.loadTrustedHostKeys().containsKey("[h]:3"))
    }

    @Test fun proxyChoice() {
        store.saveProxyNodes(listOf(ProxyNode("n", "node", "http", "p", 3128)))
        val base = Connection("c", host = "h")
        assertNull(proxyFor(store, base))
        assertTrue(proxyFor(store, base.copy(proxyMode = "node", proxyNodeId = "n")) is ProxyHTTP)
        assertNull(proxyFor(store, base.copy(proxyMode = "node", proxyNodeId = "gone")))
        assertTrue(proxyFor(store, base.copy(proxyMode = "custom", proxyType = "socks5", proxyHost = "s")) is ProxySOCKS5)
    }
}
