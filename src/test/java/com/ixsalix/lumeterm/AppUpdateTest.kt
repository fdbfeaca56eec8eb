/*
 * Checks the update flow against a local release server run as a python3 child process. Each test
 * writes release JSON files into a temp directory, starts the server, and stores its address as
 * the update API base before launch, replacing the closed port set by AppTestBase. Opened links
 * are read back from the activities Robolectric recorded as started.
 */
package com.ixsalix.lumeterm

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest : AppTestBase() {
    private val releases = Files.createTempDirectory("releases").toFile()
    private val repoDir = File(releases, "ixsalix/lumeterm").apply { mkdirs() }
    private var stub: Process? = null

    /** Starts stubs/release_server.py over the release files and points the app at it. */
    private fun startStub() {
        val process = ProcessBuilder("python3", "stubs/release_server.py", releases.path).start().also { stub = it }
        // The server's first output line is "listening <port>". Reading it blocks until the server
        // is up, then yields the port.
        val port = process.inputStream.bufferedReader().readLine().removePrefix("listening ").trim()
        store.saveUpdateApiBase("http://127.0.0.1:$port")
    }

    @After fun stopStub() { stub?.destroy() }

    /**
     * Writes a release with tag and page URL; with apk true it adds one asset named after the tag,
     * downloadable at the page URL plus ".apk".
     */
    private fun release(file: String, tag: String, apk: Boolean) = File(repoDir, file).writeText(
        """{"tag_name":"$tag","html_url":"http://releases.test/$tag","assets":[""" +
            (if (apk) """{"name":"LumeTerm-$tag.apk","browser_download_url":"http://releases.test/$tag.apk"}""" else "") + "]}",
    )

    /**
     * Takes the next started activity, requires ACTION_VIEW, and returns its URI as a string.
     */
    private fun openedUrl(): String = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        .also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString!!

    /**
     * Matches a substring, since the messages carry more text around the version, and waits up to
     * 10 seconds for the background check.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun aboutCheckSaysNewerCurrentOrFailed() {
        release("1.json", "v1.0.0", apk = true)
        startStub()
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(androidx.compose.ui.test.hasText("About") and androidx.compose.ui.test.hasClickAction()).performScrollTo().performClick()
        // The running build reports 1.0.0, equal to the only release, so the check says it is up
        // to date.
        compose.onNodeWithText("Version 1.0.0").assertIsDisplayed()
        compose.onNodeWithText("Check for update").performClick()
        waitForText("LumeTerm 1.0.0 is up to date")
        // A second file with a higher tag; the next check must offer 1.2.0.
        release("2.json", "v1.2.0", apk = true)
        compose.onNodeWithText("Check for update").performClick()
        waitForText("Version 1.2.0 is available")
        compose.onNodeWithText("Download").performClick()
        assertEquals("http://releases.test/v1.2.0.apk", openedUrl())
        compose.onNodeWithText("Open release page").performClick()
        assertEquals("http://releases.test/v1.2.0", openedUrl())
        // Killing the server and waiting for it to exit makes the next check fail to connect.
        stub!!.destroy()
        stub!!.waitFor()
        compose.onNodeWithText("Check for update").performClick()
        waitForText("Update check failed")
    }

    @Test fun startupDialogOffersANewerRelease() {
        // A release newer than the build must bring up the dialog at startup with no tap.
        release("2.json", "v2.0.0", apk = true)
        startStub()
        launch()
        waitForText("Version 2.0.0 is available")
        compose.onNodeWithText("Download").performClick()
        assertEquals("http://releases.test/v2.0.0.apk", openedUrl())
        // Choosing Download also closes the dialog.
        compose.onNodeWithText("Version 2.0.0 is available").assertDoesNotExist()
        // Without an apk asset, Download falls back to the release page URL.
        release("2.json", "v2.0.0", apk = false)
        launch()
        waitForText("Version 2.0.0 is available")
        compose.onNodeWithText("Download").performClick()
        assertEquals("http://releases.test/v2.0.0", openedUrl())
        launch()
        waitForText("Version 2.0.0 is available")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Version 2.0.0 is available").assertDoesNotExist()
    }

    @Test fun versionComparisonRules() {
        // Parts compare as numbers, not text: 10 > 9.
        assertTrue(compareVersions("1.10.0", "1.9.9") > 0)
        // A leading v is dropped, and missing parts count as 0.
        assertEquals(0, compareVersions("v1.2", "1.2.0"))
        assertTrue(compareVersions("1.2.0", "1.2.1") < 0)
        // A suffix after the numbers, such as -beta, does not change the result.
        assertEquals(0, compareVersions("2.0.0-beta", "2.0.0"))
        // The first part decides: 2 > 1 whatever follows.
        assertTrue(compareVersions("2", "1.99.99") > 0)
    }
}
