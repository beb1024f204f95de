package app.garnotec.core

/** The conversion could not produce figures, and says why. */
data class FiguresFailed(val error: ConversionResult) : FiguresResult
