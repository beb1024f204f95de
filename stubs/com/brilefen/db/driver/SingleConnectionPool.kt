// Stand-in for the BrileFen library's one-connection pool (com.brilefen.db.driver.SingleConnectionPool).
package com.brilefen.db.driver

import android.database.sqlite.SQLiteDatabase

class SingleConnectionPool(val connection: SQLiteDatabase)
