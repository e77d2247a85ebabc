/*
 * The test asserts nothing. It fails only if the wait runs out, a tab label or "See all" cannot be
 * found, or a screenshot cannot be written.
 */
package dk.belrabex.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command: starts the replacement servers of stubs/, points the settings at them,
 * launches the real MainActivity under Robolectric, lets the app run for -Dg82.seconds of app time,
 * then clicks through the six tabs and saves a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class G82Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Reading each property is enough to start that server. This has to happen before
        // MainActivity is launched.
        TestServers.market; TestServers.research; TestServers.chat
        // Defaults to 20 when the property is unset. A value that is not a number makes `toLong`
        // throw.
        val seconds = System.getProperty("g82.seconds", "20").toLong()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val until = System.currentTimeMillis() + seconds * 1000
        // `waitFor` receives seconds + 60, a step that idles Compose, and a condition that turns
        // true once the wall clock reaches `until`. With the default, that is 80 and a point 20
        // seconds after launch.
        waitFor(seconds + 60, { compose.waitForIdle() }) { System.currentTimeMillis() >= until }
        val dir = File("target/screens").apply { mkdirs() }
        fun shot(name: String) {
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap has the decor view's size, so drawing into it captures the whole
                // window. The class's NATIVE graphics mode lets Robolectric produce real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality value of 100 has no effect on the result.
                File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("G82 screen: ${File(dir, "$name.png").absolutePath}")
        }
        shot("1-home")
        // "See all" may lie below the first screen, so the list is scrolled to it before the
        // click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("See all"))
        compose.onNodeWithText("See all").performClick()
        shot("2-opportunities")
        // Tabs are clicked in this order, each from the screen the previous step left open, and
        // each shot's name carries its number.
        listOf("Markeder" to "3-markets", "Trade" to "4-trade", "AI Chat" to "5-chat", "Mere" to "6-more").forEach { (tab, name) ->
            compose.onNodeWithText(tab).performClick()
            shot(name)
        }
        scenario.close()
    }
}
