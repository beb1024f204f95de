package app.garnotec.android.ui.launch

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garnotec.android.GarnotecApp
import app.garnotec.android.MainActivity
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.BookType
import app.garnotec.android.ui.home.waitForTag
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1000dp")
class FirstLaunchScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startCreatesAHomeBook() = start(BookType.HOME)

    @Test fun startCreatesAShopBook() = start(BookType.SHOP)

    private fun start(type: BookType) {
        rule.waitForTag("start")
        rule.onNodeWithTag("booktype-${type.raw}").performClick()
        rule.onNodeWithTag("start").performClick()
        // The new book is the current one, so the app moves on to the pad.
        rule.waitForTag("pad-screen")
        val db = runBlocking { (rule.activity.application as GarnotecApp).database.await() }
        val book = runBlocking { BookRepository(db).currentBook().first() }
        assertEquals(type, book!!.type)
        assertEquals("book.default_name.${type.raw}", book.name)
    }
}
