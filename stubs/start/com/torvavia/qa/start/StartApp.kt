/*
 * Launches MainActivity under Robolectric against a local StubServer set through qa.server, prints
 * each Text and non-empty EditableText of the unmerged semantics tree depth-first, and draws the
 * decor view to target/start.png, deleting the file if that fails.
 */
package com.torvavia.qa.start

// The start (stands in for a device and the backend): starts the stub server, points the app at it
// (qa.server), launches MainActivity under Robolectric, prints the text the first screen shows and
// saves a screenshot to target/start.png. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.torvavia.qa.MainActivity
import com.torvavia.qa.stub.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val server = StubServer().start()
        System.setProperty("qa.server", server.url)
        println("Stub server: ${server.url}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            println("First screen:")
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            val png = File("target/start.png")
            runCatching {
                var shot: Bitmap? = null
                scenario.onActivity { a ->
                    val v = a.window.decorView
                    shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                }
                png.outputStream().use { out -> shot!!.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }.onSuccess { println("Screenshot: ${png.absolutePath}") }
                .onFailure { png.delete(); println("Screenshot failed under Robolectric: $it") }
        }
        server.stop()
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })) +
            n.children.flatMap { texts(it) }
}
