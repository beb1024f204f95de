package app.garnotec.android

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.app.LocaleManager
import android.os.LocaleList
import android.text.TextUtils
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garnotec.android.ui.home.waitForTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): launches MainActivity under Robolectric as the launcher does, taps the test tags
 * given in -Dstart.taps ("tag=text" types into a field, "text:17" taps what shows that word, "swipe" turns to the next page), and writes each screen to target/start/ as a PNG and its texts. The app's data and its
 * per-app language are kept in target/start/data between starts, as a device keeps them; -Dstart.fresh=true
 * starts over.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp wide: Robolectric re-lays out a text field in a dialog forever on wider screens.
@Config(qualifiers = "w320dp-h800dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val out = File("target/start")
    private val kept = File(out, "data")
    private val app = ApplicationProvider.getApplicationContext<GarnotecApp>()

    @Test
    fun start() {
        if (System.getProperty("start.fresh") == "true") out.deleteRecursively()
        out.mkdirs()
        if (kept.exists()) kept.copyRecursively(app.dataDir, overwrite = true)
        File(out, "language").takeIf { it.exists() }?.readText()?.let {
            app.getSystemService(LocaleManager::class.java)!!.applicationLocales = LocaleList.forLanguageTags(it)
            followAppLocales()
        }
        startManifestProviders()
        val launch = Intent.makeMainActivity(ComponentName(app, MainActivity::class.java))
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            val taps = System.getProperty("start.taps").orEmpty().split(' ', ',').filter { it.isNotBlank() }
            show(scenario, 0)
            taps.forEachIndexed { i, tag ->
                if (tag == "swipe") {
                    // "swipe" turns the pager to its next page, the way a finger does in the app's layout direction.
                    val rtl = TextUtils.getLayoutDirectionFromLocale(app.resources.configuration.locales[0]) == View.LAYOUT_DIRECTION_RTL
                    compose.onNodeWithTag("pager").performTouchInput { if (rtl) swipeRight(durationMillis = 400) else swipeLeft(durationMillis = 400) }
                } else {
                    // "tag=text" types the text into that field; "text:17" taps what shows that word, such as a picker's day.
                    val (target, text) = tag.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
                    val word = target.removePrefix("text:").takeIf { it != target }
                    val shows = SemanticsMatcher("shows $word") { node ->
                        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { word in it.text.split(Regex("[^\\p{L}\\p{N}]+")) }
                    }
                    if (word == null) compose.waitForTag(target) else compose.waitUntil(10_000) { compose.onAllNodes(shows).fetchSemanticsNodes().isNotEmpty() }
                    val node = if (word == null) compose.onNodeWithTag(target, useUnmergedTree = true) else compose.onAllNodes(shows)[0]
                    // Scrolled into view first where it scrolls, as a finger would.
                    runCatching { node.performScrollTo() }
                    if (text == null) node.performClick() else node.performTextInput(text)
                }
                compose.waitForIdle()
                followAppLocales(scenario)
                show(scenario, i + 1)
            }
        }
        File(out, "language").writeText(app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        kept.deleteRecursively()
        app.dataDir.copyRecursively(kept, overwrite = true)
    }

    /** Waits until the screen's texts stop changing, then writes screen-[n].png and screen-[n].txt. */
    private fun show(scenario: ActivityScenario<MainActivity>, n: Int) {
        var last = ""
        var same = 0
        repeat(100) {
            if (same >= 3) return@repeat
            compose.waitForIdle()
            Thread.sleep(50)
            val now = texts()
            if (now == last) same++ else { same = 0; last = now }
        }
        scenario.onActivity { activity ->
            val bitmap = activity.window.decorView.drawToBitmap(Bitmap.Config.ARGB_8888)
            // Sheets and dialogs have windows of their own: drawn over the activity's, as the screen shows them.
            val canvas = Canvas(bitmap)
            compose.onAllNodes(isRoot()).fetchSemanticsNodes()
                .mapNotNull { (it.root as? ViewRootForTest)?.view?.rootView }
                .distinct().filter { it !== activity.window.decorView }
                .forEach { canvas.drawBitmap(it.drawToBitmap(Bitmap.Config.ARGB_8888), 0f, 0f, null) }
            File(out, "screen-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        File(out, "screen-$n.txt").writeText(last)
        println("screen-$n:\n$last")
    }

    private fun texts(): String = compose.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("\n") { root ->
        buildList {
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
                node.children.forEach(::walk)
            }
            walk(root)
        }.joinToString("\n")
    }
}
