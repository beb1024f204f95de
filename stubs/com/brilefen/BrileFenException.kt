// Stand-in for the BrileFen library's exception (com.brilefen.BrileFenException): a failed SQL statement.
package com.brilefen

class BrileFenException(message: String?, cause: Throwable? = null) : Exception(message, cause)
