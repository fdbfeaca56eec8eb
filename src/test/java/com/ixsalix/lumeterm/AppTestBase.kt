/*
 * Shared base for the activity tests: a Compose rule with no content of its own, a LocalStore that
 * tests seed before launch, and helpers for relaunching, pressing back, waiting on background work
 * and answering pickers.
 */
package com.ixsalix.lumeterm

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as a user would, over the store the test prepares. */
abstract class AppTestBase {
    /**
     * Empty because the activity, not the rule, sets the content; the rule only finds and drives
     * nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    protected val store = LocalStore(ApplicationProvider.getApplicationContext())
    protected var scenario: ActivityScenario<MainActivity>? = null

    // The startup update check goes to a closed port on this machine unless a test points it elsewhere.
    init { store.saveUpdateApiBase("http://127.0.0.1:9") }

    protected fun launch() {
        // Closing the previous scenario first lets a test relaunch to check what survived.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun closeScenario() { scenario?.close() }

    /** Waits for work on other threads, running what they post to the main thread. */
    protected fun waitFor(what: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        what().also { if (!it) Thread.sleep(20) }
    }

    protected fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Answers the activity's last started picker with data, as the system would. */
    protected fun answerPicker(data: Intent): Intent {
        var started: Intent? = null
        scenario!!.onActivity {
            val shadow = shadowOf(it)
            // The most recent startActivityForResult call is the picker the test just opened.
            val request = shadow.nextStartedActivityForResult
            started = request.intent
            // Replies RESULT_OK with data. The answered request is returned so the caller can
            // check which picker was started.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
        }
        compose.waitForIdle()
        return started!!
    }
}
