/*
 * Exercises the data repositories against a migrated in-memory database. BookRepository covers
 * books and categories, EntryRepository covers money entries and their history, PeopleRepository
 * with DebtRepository covers balances, ChequeRepository covers transitions and the entries they
 * post, and RatesRepository covers user rates. Each test reads state back through the
 * repositories' flows with first(). CountingScheduler records how often reminders are reconciled.
 */
package app.garnotec.android.data

import android.app.Application
import app.garnotec.core.ChequeAction
import app.garnotec.core.ChequeDirection
import app.garnotec.core.EntryKind
import app.garnotec.core.MoneyDirection
import app.garnotec.core.NamedCategory
import app.garnotec.core.matchingCategory
import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RepositoriesTest {
    /**
     * runBlocking builds the database while the instance is constructed; JUnit makes a new
     * instance for each test, so no test sees another test's rows.
     */
    private val db: PowerSyncDatabase = runBlocking { testDatabase(this) }
    private val books = BookRepository(db)
    private val entries = EntryRepository(db)

    @After
    fun close() = runBlocking { db.close() }

    /**
     * first throws NoSuchElementException when no category has the key, which fails the test.
     */
    private suspend fun category(bookId: String, key: String) = books.categories(bookId).first().first { it.key == key }

    @Test
    fun aBookIsCreatedWithItsDefaultCategoriesAndMadeCurrent() = runBlocking<Unit> {
        val book = books.createBook(BookType.SHOP, "EUR", "book.default_name.shop")
        assertEquals(Book(book.id, "book.default_name.shop", BookType.SHOP, "EUR"), books.currentBook().first())
        // Grouping key lists by direction string gives the shape of the map that
        // defaultCategoryKeys holds for each book type.
        val keys = books.categories(book.id).first().groupBy({ it.direction }, { it.key })
        assertEquals(defaultCategoryKeys.getValue(BookType.SHOP), keys)
    }

    @Test
    fun aCustomCategoryIsAddedMatchedByNameAndRemoved() = runBlocking<Unit> {
        val book = books.createBook(BookType.HOME, "USD", "book")
        val gym = books.addCategory(book.id, MoneyDirection.MONEY_OUT, "  Gym  ")
        assertEquals("Gym", gym.name)
        // a new custom category comes first among its kind
        assertEquals(gym, books.categories(book.id).first().first { it.direction == "money_out" })
        // "gym" in lower case must match the stored "Gym", so matching ignores case; a category
        // without a name is matched by its key.
        suspend fun match() = matchingCategory(
            "gym",
            books.categories(book.id).first().map { NamedCategory(it.id, it.name ?: it.key, it.isRemoved) },
        )
        assertEquals(NamedCategory(gym.id, "Gym", false), match())
        books.removeCategory(gym.id)
        // After removal matchingCategory still returns the category, now with the removed flag
        // set.
        assertEquals(NamedCategory(gym.id, "Gym", true), match())
        // only a custom category that is still offered can be removed
        assertThrows(IllegalArgumentException::class.java) { runBlocking { books.removeCategory(gym.id) } }
        assertThrows(IllegalArgumentException::class.java) {
            // food is a default category, so removing it is refused like the second removal of
            // gym.
            runBlocking { books.removeCategory(books.categories(book.id).first().first { it.key == "food" }.id) }
        }
    }

    @Test
    fun aMoneyEntryIsSavedEditedDeletedAndRestoredWithItsHistory() = runBlocking<Unit> {
        val book = books.createBook(BookType.HOME, "USD", "book")
        val food = category(book.id, "food")
        val id = entries.saveMoneyEntry(book.id, MoneyDirection.MONEY_OUT, 500, "USD", food.id, "2024-05-01", " lunch ")
        // The edit moves the entry to 700 on the next day and passes "bank", which then shows as
        // the account of the -700 line.
        entries.updateMoneyEntry(id, MoneyDirection.MONEY_OUT, 700, "USD", food.id, "2024-05-02", null, "bank")
        val edited = entries.ledgerEntries(book.id).first().single()
        assertEquals("2024-05-02", edited.occurredOn)
        // A money-out entry balances to zero: bank carries -700 and the expense line for the food
        // category carries +700.
        assertEquals(listOf("bank" to -700L, "expense:${food.id}" to 700L), edited.lines.map { it.account to it.minor })
        entries.softDelete(id)
        assertEquals(emptyList<Any>(), entries.ledgerEntries(book.id).first())
        entries.restore(id)
        assertEquals(listOf(id), entries.ledgerEntries(book.id).first().map { it.id })
        // each change archived the entry as it was before the change
        val history = db.getAll("SELECT change, occurred_on FROM entry_history WHERE entry_id = ? ORDER BY rowid", listOf(id)) {
            it.getString("change") to it.getString("occurred_on")
        }
        // Each history row keeps the date before its change: the edit archived 2024-05-01, while
        // the delete and the restore both archived the edited 2024-05-02.
        assertEquals(listOf("edited" to "2024-05-01", "deleted" to "2024-05-02", "restored" to "2024-05-02"), history)
        // a restore needs a deleted entry, and a category must be one of the book's live ones
        assertThrows(IllegalArgumentException::class.java) { runBlocking { entries.restore(id) } }
        assertThrows(IllegalArgumentException::class.java) {
            // "nope" is not a category id of the book, so the save is refused.
            runBlocking { entries.saveMoneyEntry(book.id, MoneyDirection.MONEY_OUT, 5, "USD", "nope", "2024-05-01") }
        }
    }

    @Test
    fun aDebtAndItsRepaymentLeaveThePersonsBalance() = runBlocking<Unit> {
        val book = books.createBook(BookType.HOME, "USD", "book")
        val sara = PeopleRepository(db, CountingScheduler()).create(book.id, " Sara ")
        val debts = DebtRepository(db)
        // A DEBT_GIVEN of 1000 from cash, then a 400 repayment into bank, leaves 1000 - 400 = 600
        // on Sara.
        debts.recordDebt(book.id, sara.id, EntryKind.DEBT_GIVEN, 1000, "USD", "2024-05-01", "cash", dueOn = "2024-06-01")
        debts.recordRepayment(book.id, sara.id, EntryKind.DEBT_REPAID_IN, 400, "USD", "bank", "2024-05-10")
        val debt = debts.personDebts(book.id).first().single()
        assertEquals(listOf(sara.id, "USD", 600L), listOf(debt.personId, debt.currency, debt.netMinor))
        // personEntries lists the newest first: the repayment of 2024-05-10 comes before the debt
        // of 2024-05-01.
        assertEquals(
            listOf("debt_repaid_in" to "bank", "debt_given" to "cash"),
            debts.personEntries(book.id, sara.id).first().map { it.kind to it.moneyAccount },
        )
        // a repayment is not a debt kind
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { debts.recordDebt(book.id, sara.id, EntryKind.DEBT_REPAID_IN, 1, "USD", "2024-05-01") }
        }
    }

    @Test
    fun aChequeGoesThroughItsLifeAndPostsItsEntries() = runBlocking<Unit> {
        val book = books.createBook(BookType.SHOP, "USD", "book")
        val person = PeopleRepository(db, CountingScheduler()).create(book.id, "Omar")
        val reminders = CountingScheduler()
        val cheques = ChequeRepository(db, reminders)
        val sales = category(book.id, "sales")
        // The received cheque is tied to the sales category, so clearing it posts income to that
        // category.
        val id = cheques.create(
            book.id, person.id, ChequeDirection.RECEIVED, "USD", 2500, "2024-06-01", ChequeAbout.Category(sales.id), number = "0042",
        )
        // step applies one transition dated 2024-06-02, then checks the status and the sorted
        // kinds of the live ledger entries.
        suspend fun step(action: ChequeAction, status: String, liveKinds: List<String>) {
            cheques.transition(id, action, "2024-06-02")
            assertEquals(status, cheques.find(id)!!.status)
            assertEquals(liveKinds, entries.ledgerEntries(book.id).first().map { it.kind }.sorted())
        }
        assertEquals("waiting", cheques.find(id)!!.status)
        step(ChequeAction.Clear, "cleared", listOf("cheque_cleared"))
        val cleared = entries.ledgerEntries(book.id).first().single()
        // Clearing a received cheque puts 2500 into bank against -2500 on the sales income
        // account.
        assertEquals(listOf("bank" to 2500L, "income:${sales.id}" to -2500L), cleared.lines.map { it.account to it.minor })
        // Bouncing after clearing keeps the cleared entry and adds a reversal; going back to
        // waiting leaves no live entry, and a plain bounce posts none.
        step(ChequeAction.BounceAfterClearing, "bounced", listOf("cheque_cleared", "cheque_reversed"))
        step(ChequeAction.BackToWaiting, "waiting", emptyList())
        step(ChequeAction.Bounce, "bounced", emptyList())
        step(ChequeAction.BackToWaiting, "waiting", emptyList())
        step(ChequeAction.Clear, "cleared", listOf("cheque_cleared"))
        // 7 matches the cheque's creation plus its six transitions; the person was created with a
        // separate scheduler, so it adds nothing to this count.
        assertEquals(7, reminders.reconciles)
        // a cleared cheque cannot bounce before clearing, nor be deleted
        assertThrows(IllegalStateException::class.java) { runBlocking { cheques.transition(id, ChequeAction.Bounce, "2024-06-02") } }
        assertThrows(IllegalStateException::class.java) { runBlocking { cheques.delete(id, withDebt = false) } }
    }

    @Test
    fun aUserRateIsSetRefusedWhenItDoesNotParseAndCleared() = runBlocking<Unit> {
        // Every API call fails, so no rates can be fetched and the snapshot stays null, as the
        // last assertion checks.
        val rates = RatesRepository(db, object : RatesApi {
            override suspend fun get(url: String): String = error("offline")
        })
        // setUserRate returns whether the text parsed; "0.9200" is stored as "0.92" without
        // trailing zeros.
        assertTrue(rates.setUserRate("EUR", "0.9200"))
        assertEquals(mapOf("EUR" to "0.92"), rates.state().first().userRates)
        // A rejected value leaves the earlier rate in place.
        assertFalse(rates.setUserRate("EUR", "abc"))
        assertEquals(mapOf("EUR" to "0.92"), rates.state().first().userRates)
        rates.clearUserRate("EUR")
        assertEquals(emptyMap<String, String>(), rates.state().first().userRates)
        assertNull(rates.state().first().snapshot)
    }
}
