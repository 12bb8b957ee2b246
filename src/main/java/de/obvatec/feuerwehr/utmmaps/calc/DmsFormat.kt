/*
 * Turns signed decimal latitude and longitude into a pair of German-formatted display strings, as
 * decimal degrees or as degrees, minutes and seconds. The sign becomes a hemisphere letter, with O
 * for east.
 */
package de.obvatec.feuerwehr.utmmaps.calc

import java.util.Locale
import kotlin.math.abs

fun formatDecimalDegrees(latitude: Double, longitude: Double): Pair<String, String> {
    fun part(dd: Double, isLat: Boolean): String {
        // Locale.GERMAN gives a decimal comma, so -50.7625 becomes "50,762500° S".
        return String.format(
            Locale.GERMAN,
            "%.6f° %s",
            abs(dd),
            if (isLat) {
                if (dd >= 0) "N" else "S"
            } else {
                if (dd >= 0) "O" else "W"
            },
        )
    }
    return part(latitude, true) to part(longitude, false)
}

fun formatDms(latitude: Double, longitude: Double): Pair<String, String> {
    fun part(dd: Double, isLat: Boolean): String {
        val neg = dd < 0
        // Counted in whole hundredths of a second, so a rounded 60,00″ carries into the minutes
        // (7.1 gives 7° 06′ 00,00″). For example, 50.7625 gives 50°, 45′ and 45,00″.
        val hundredths = Math.round(abs(dd) * 360_000.0)
        val deg = (hundredths / 360_000).toInt()
        val min = (hundredths / 6_000 % 60).toInt()
        val sec = hundredths % 6_000 / 100.0
        val dir = when (isLat) {
            true -> if (neg) "S" else "N"
            false -> if (neg) "W" else "O"
        }
        // %05.2f pads seconds to two integer digits, so 5.5 seconds prints as "05,50".
        return String.format(Locale.GERMAN, "%d° %02d′ %05.2f″ %s", deg, min, sec, dir)
    }
    return part(latitude, true) to part(longitude, false)
}
