// Stand-in for the PowerSync library's declared schema (com.powersync.db.schema.Schema); the app
// declares no tables here (its own migrations make them), so nothing reads it.
package com.powersync.db.schema

class Table(val name: String)

class Schema(val tables: List<Table>)
