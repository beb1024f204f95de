// Stand-in for the PowerSync library's one-connection pool (com.powersync.db.driver.SingleConnectionPool).
package com.powersync.db.driver

import android.database.sqlite.SQLiteDatabase

class SingleConnectionPool(val connection: SQLiteDatabase)
