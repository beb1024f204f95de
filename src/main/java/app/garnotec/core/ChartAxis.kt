package app.garnotec.core

/** A chart scale: top and bottom amounts (minor units) plus the gridline step. */
data class ChartAxis(
    val topMinor: Long,
    val bottomMinor: Long,
    val stepMinor: Long,
)
