package app.garnotec.core

import java.math.BigDecimal

/** A currency's rate together with its minor-unit scale. */
internal data class ResolvedCurrency(
    val rate: BigDecimal,
    val scale: BigDecimal,
)
