/*
 * Turns an accuracy radius in meters into a ± label, using kilometers from 1000 m.
 */
package de.obvatec.feuerwehr.utmmaps.ui

import java.util.Locale

/** Lesbare Genauigkeit (z. B. GPS-Radius). */
internal fun formatAccuracyRadiusForDisplay(meters: Double): String {
    return when {
        // Kilometers are truncated, so 1500.0 gives ±1 km; whole meters give ±5 m, others one
        // German decimal, ±12,3 m.
        meters >= 1000.0 -> "±${(meters / 1000).toInt()} km"
        meters >= 1.0 && meters == meters.toLong().toDouble() -> "±${meters.toInt()} m"
        else -> "±${String.format(Locale.GERMAN, "%.1f", meters)} m"
    }
}
