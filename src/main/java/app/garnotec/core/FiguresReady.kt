package app.garnotec.core

/** The month's figures. */
data class FiguresReady(val figures: MonthFigures) : FiguresResult
