/*
 * Launches the activity and prints every semantics node that carries text, one line per node, with
 * the text parts joined by spaces. It then draws the decor view into a bitmap and saves it as a
 * PNG.
 */
package com.ixsalix.lumeterm

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric (README: `mvn -q test -Dtest=StartApp`): prints the texts of the
 * first screen and writes a screenshot to target/screens/start.png. Not part of the test suite. The
 * update check at start goes to a closed port here (AppTestBase), since no release server is reachable.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTestBase() {
    @Test fun start() {
        launch()
        compose.waitForIdle()
        // Only nodes that define the Text key are fetched, so icons and layout containers without
        // text print nothing.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
        var bitmap: Bitmap? = null
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's current size, which the w411dp-h891dp qualifier
            // fixes. In NATIVE graphics mode, draw renders real pixels into it.
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        // mkdirs creates target/screens on the first run. The path is relative to the working
        // directory of the test run.
        val file = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
