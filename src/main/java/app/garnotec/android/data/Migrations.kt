package app.garnotec.android.data

import com.powersync.PowerSyncDatabase
import com.powersync.PowerSyncException
import com.powersync.db.getString

/**
 * Local-DB schema migrations.
 *
 * The applied version is kept in our own `settings` table under
 * [SCHEMA_VERSION_KEY]; each run applies every version after the stored one.
 */
internal object Migrations {

    /**
     * Key of the `settings` row holding the number of applied versions. Append
     * new versions at the END of [versions]; never edit earlier ones.
     */
    private const val SCHEMA_VERSION_KEY = "schema_version"

    /**
     * Entry i holds the statements of version i + 1, and the stored value is the count of lists
     * applied. For example, a stored "4" means v1–v4 are in place, so a run applies indexes 4 and
     * 5 and then stores "6".
     */
    internal val versions: List<List<String>> = listOf(
        // v1: baseline.
        listOf(
            """
            CREATE TABLE books (
                id TEXT PRIMARY KEY, name TEXT NOT NULL,
                type TEXT NOT NULL CHECK (type IN ('home', 'shop')),
                base_currency TEXT NOT NULL,
                created_at TEXT NOT NULL, updated_at TEXT NOT NULL, device_id TEXT NOT NULL, deleted_at TEXT)
            """,
            """
            CREATE TABLE categories (
                id TEXT PRIMARY KEY, book_id TEXT NOT NULL, key TEXT NOT NULL,
                direction TEXT NOT NULL, sort INTEGER NOT NULL,
                created_at TEXT NOT NULL, updated_at TEXT NOT NULL, device_id TEXT NOT NULL, deleted_at TEXT)
            """,
            """
            CREATE TABLE entries (
                id TEXT PRIMARY KEY, book_id TEXT NOT NULL, kind TEXT NOT NULL, occurred_on TEXT NOT NULL,
                currency TEXT NOT NULL, amount_minor INTEGER NOT NULL, category_id TEXT NOT NULL,
                lines_json TEXT NOT NULL, note TEXT,
                created_at TEXT NOT NULL, updated_at TEXT NOT NULL, device_id TEXT NOT NULL, deleted_at TEXT)
            """,
            "CREATE INDEX entries_book_day ON entries (book_id, occurred_on)",
            "CREATE INDEX categories_book ON categories (book_id)",
        ),
        // v2: people + cheques + person/due-date fields on entries (nullable).
        listOf(
            """
            CREATE TABLE people (
                id TEXT PRIMARY KEY, book_id TEXT NOT NULL, name TEXT NOT NULL,
                created_at TEXT NOT NULL, updated_at TEXT NOT NULL, device_id TEXT NOT NULL, deleted_at TEXT)
            """,
            """
            CREATE TABLE cheques (
                id TEXT PRIMARY KEY, book_id TEXT NOT NULL, person_id TEXT NOT NULL,
                direction TEXT NOT NULL CHECK (direction IN ('received', 'written')),
                currency TEXT NOT NULL, amount_minor INTEGER NOT NULL, due_on TEXT NOT NULL,
                bank TEXT, number TEXT,
                status TEXT NOT NULL CHECK (status IN ('waiting', 'cleared', 'bounced')),
                debt_entry_id TEXT, cleared_entry_id TEXT, reversed_entry_id TEXT,
                remind_days_before INTEGER NOT NULL, note TEXT, status_on TEXT,
                created_at TEXT NOT NULL, updated_at TEXT NOT NULL, device_id TEXT NOT NULL, deleted_at TEXT)
            """,
            "ALTER TABLE entries ADD COLUMN person_id TEXT",
            "ALTER TABLE entries ADD COLUMN due_on TEXT",
            "CREATE INDEX entries_book_person ON entries (book_id, person_id)",
            "CREATE INDEX people_book ON people (book_id)",
            "CREATE INDEX cheques_book_status_due ON cheques (book_id, status, due_on)",
        ),
        // v3: debt-ownership flag on cheques.
        // owns_debt_entry is backfilled for cheques whose debt entry was
        // created at the same time as the cheque.
        listOf(
            "ALTER TABLE cheques ADD COLUMN owns_debt_entry INTEGER NOT NULL DEFAULT 0",
            """
            UPDATE cheques SET owns_debt_entry = 1
            WHERE debt_entry_id IS NOT NULL
              AND EXISTS (SELECT 1 FROM entries e WHERE e.id = cheques.debt_entry_id AND e.created_at = cheques.created_at)
            """,
        ),
        // v4: move owned waiting/bounced cheques onto category ownership.
        //
        // A cheque takes its debt entry's category only when the entry is a
        // matching live credit sale/purchase, no other live cheque links the
        // same entry, and no later repayment or cheque entry for the same
        // person and currency follows the cheque's creation.
        listOf(
            // the cheque's category, which the statements below read and write (no database got past v4 without it)
            "ALTER TABLE cheques ADD COLUMN category_id TEXT",
            """
            UPDATE cheques SET category_id = (
                SELECT e.category_id FROM entries e
                WHERE e.id = cheques.debt_entry_id AND e.deleted_at IS NULL
                  AND e.kind IN ('credit_sale', 'credit_purchase') AND e.category_id <> ''
                  AND e.amount_minor = cheques.amount_minor AND e.currency = cheques.currency)
            WHERE owns_debt_entry = 1 AND deleted_at IS NULL AND status IN ('waiting', 'bounced')
              AND NOT EXISTS (
                SELECT 1 FROM cheques o
                WHERE o.debt_entry_id = cheques.debt_entry_id AND o.id <> cheques.id AND o.deleted_at IS NULL)
              AND NOT EXISTS (
                SELECT 1 FROM entries r
                WHERE r.book_id = cheques.book_id AND r.person_id = cheques.person_id AND r.currency = cheques.currency
                  AND r.kind IN ('debt_repaid_in', 'debt_repaid_out', 'cheque_cleared', 'cheque_reversed') AND r.deleted_at IS NULL
                  AND r.id NOT IN (COALESCE(cheques.cleared_entry_id, ''), COALESCE(cheques.reversed_entry_id, ''))
                  AND r.created_at >= cheques.created_at)
            """,
            """
            UPDATE entries SET deleted_at = strftime('%Y-%m-%dT%H:%M:%fZ', 'now'), updated_at = strftime('%Y-%m-%dT%H:%M:%fZ', 'now')
            WHERE deleted_at IS NULL
              AND id IN (SELECT debt_entry_id FROM cheques WHERE category_id IS NOT NULL AND owns_debt_entry = 1)
            """,
            // ownership is released only after the adopted entries are deleted,
            // since the delete above selects them through the ownership flag
            """
            UPDATE cheques SET debt_entry_id = NULL, owns_debt_entry = 0, updated_at = strftime('%Y-%m-%dT%H:%M:%fZ', 'now')
            WHERE category_id IS NOT NULL AND owns_debt_entry = 1
            """,
            // every remaining non-cleared cheque gives up its ownership claim
            """
            UPDATE cheques SET owns_debt_entry = 0, updated_at = strftime('%Y-%m-%dT%H:%M:%fZ', 'now')
            WHERE owns_debt_entry = 1 AND status <> 'cleared'
            """,
        ),
        // v5: append-only history of entry changes in its own table.
        listOf(
            """
            CREATE TABLE entry_history (
                id TEXT PRIMARY KEY, entry_id TEXT NOT NULL, book_id TEXT NOT NULL,
                change TEXT NOT NULL CHECK (change IN ('edited', 'deleted', 'restored')),
                kind TEXT NOT NULL, occurred_on TEXT NOT NULL, currency TEXT NOT NULL, amount_minor INTEGER NOT NULL,
                category_id TEXT NOT NULL, lines_json TEXT NOT NULL, note TEXT, person_id TEXT, due_on TEXT,
                entry_updated_at TEXT NOT NULL,
                created_at TEXT NOT NULL, device_id TEXT NOT NULL)
            """,
            "CREATE INDEX entry_history_entry ON entry_history (entry_id, created_at)",
        ),
        // v6: optional name on categories.
        listOf(
            "ALTER TABLE categories ADD COLUMN name TEXT",
        ),
    )

    /**
     * A missing settings row counts as 0, so a fresh database runs every version from v1 onward.
     */
    @Throws(PowerSyncException::class)
    suspend fun run(database: PowerSyncDatabase) {
        // Outside any write transaction.
        database.execute("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)")
        // One transaction: if anything in the range fails, the whole step rolls
        // back — including the version bump — so the next run retries from a
        // clean point.
        database.writeTransactionAsync { transaction ->
            val stored = transaction.getOptionalAsync(
                "SELECT value FROM settings WHERE key = ?",
                listOf(SCHEMA_VERSION_KEY),
            ) { it.getString("value") }
            // A stored value that is not a non-negative whole number is rejected
            // rather than treated as a fresh install.
            val current = stored?.let {
                // toIntOrNull gives null for "1.5", "abc" and values beyond Int range, and takeIf
                // drops negatives. Either way error() throws inside the transaction, which aborts
                // it before any statement runs.
                it.toIntOrNull()?.takeIf { version -> version >= 0 }
                    ?: error("database schema version '$it' is not a whole number")
            } ?: 0
            // A count above versions.size means the row was written with more versions than this
            // list has. Continuing would rewrite it with the smaller size, so the check stops
            // here.
            check(current <= versions.size) {
                "database schema version $current is newer than this app supports (${versions.size})"
            }
            // When current equals versions.size the range is empty (for example 7..6), nothing
            // runs, and the version row is rewritten with the same value. Ascending order matters
            // because later versions alter tables created by earlier ones, as v3 does to cheques
            // from v2.
            for (version in (current + 1)..versions.size) {
                // trimIndent strips the shared indentation and the blank first and last lines of
                // the raw strings. Version n maps to index n - 1.
                for (sql in versions[version - 1]) transaction.executeAsync(sql.trimIndent())
            }
            // Storing versions.size rather than the loop's last version is correct because the
            // loop has applied every list up to it. INSERT OR REPLACE covers both the first run
            // with no row and later runs, since key is the primary key.
            transaction.executeAsync(
                "INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)",
                listOf(SCHEMA_VERSION_KEY, versions.size.toString()),
            )
        }
    }
}
