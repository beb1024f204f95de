// Stand-in for the BrileFen library's declared schema (com.brilefen.db.schema.Schema); the app
// declares no tables here (its own migrations make them), so nothing reads it.
package com.brilefen.db.schema

class Table(val name: String)

class Schema(val tables: List<Table>)
