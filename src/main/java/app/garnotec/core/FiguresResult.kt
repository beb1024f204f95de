package app.garnotec.core

/** The result of computing a month's figures: either the figures, or a reason they can not be shown. */
sealed interface FiguresResult
