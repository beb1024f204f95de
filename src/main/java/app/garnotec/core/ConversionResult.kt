package app.garnotec.core

/** Outcome of a base-currency conversion: the total, or why there is none. */
sealed interface ConversionResult {
    data class InvalidRate(val currency: String) : ConversionResult

    data class MissingRate(val currency: String) : ConversionResult

    /**
     * Only Ok carries a number; comingUp treats every other variant as failure.
     */
    data class Ok(val minor: Long) : ConversionResult

    data object Overflow : ConversionResult
}
