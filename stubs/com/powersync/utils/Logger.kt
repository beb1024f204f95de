// Stand-in for the PowerSync library's logger helper (com.powersync.utils.generateLogger).
package com.powersync.utils

import co.touchlab.kermit.Logger

/** The given logger, or kermit's default one tagged "PowerSync". */
fun generateLogger(logger: Logger?): Logger = logger ?: Logger.withTag("PowerSync")
