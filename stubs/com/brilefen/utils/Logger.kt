// Stand-in for the BrileFen library's logger helper (com.brilefen.utils.generateLogger).
package com.brilefen.utils

import co.touchlab.kermit.Logger

/** The given logger, or kermit's default one tagged "BrileFen". */
fun generateLogger(logger: Logger?): Logger = logger ?: Logger.withTag("BrileFen")
