package app.garnotec.core

/**
 * The shared chart y-axis: one scale for the whole series, with the marker
 * at half the span.
 *
 * span is the round number from [niceAxisMax] scaled to minor units.
 *
 * @param currency provides the exponent and is passed on to [niceAxisMax]
 * @param valuesMinor every value in the series
 */
fun axisScale(valuesMinor: List<Long>, currency: String): ChartAxis {
    val exponent = Currencies.find(currency)?.exponent ?: 2
    val maxVisible = valuesMinor.maxOfOrNull { magnitude(it) } ?: 0L
    val scaleMinor = niceAxisMax(maxVisible, currency)
    // One majorUnit = 10^exponent minor units.
    val unitMinor = List(exponent) { 10L }.fold(1L) { acc, x -> acc * x }
    // If the product would overflow Long, span falls back to half of Long.MAX_VALUE.
    val capped = scaleMinor > Long.MAX_VALUE / unitMinor
    val span = if (capped) Long.MAX_VALUE / 2 else scaleMinor * unitMinor
    val markerMinor = span / 2
    // Below zero the axis reaches -marker, or -span when the lowest value
    // goes past -marker.
    val minSigned = valuesMinor.minOrNull() ?: 0L
    // With span 1000 and marker 500, a minimum of -300 gives -500 and a minimum of -700 gives
    // -1000.
    val minVisible = if (minSigned >= 0) 0L else if (minSigned < -markerMinor) -span else -markerMinor
    return ChartAxis(topMinor = span, bottomMinor = minVisible, stepMinor = markerMinor)
}
