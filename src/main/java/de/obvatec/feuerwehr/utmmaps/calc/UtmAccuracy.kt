/*
 * Maps the digits entered per axis to an accuracy radius in metres.
 */
package de.obvatec.feuerwehr.utmmaps.calc

/**
 * Each extra digit divides the radius by ten, and counts below one count as one, e.g. 3 gives 100
 * m and 6 or more gives 0.1 m.
 */
fun accuracyRadiusMeters(minPrecisionDigits: Int): Double = when (minPrecisionDigits.coerceAtLeast(1)) {
    1 -> 10000.0
    2 -> 1000.0
    3 -> 100.0
    4 -> 10.0
    5 -> 1.0
    else -> 0.1
}

fun isVeryCoarse(minPrecisionDigits: Int): Boolean = minPrecisionDigits <= 2
