package de.obvatec.feuerwehr.utmmaps.calc

import java.util.Locale
import kotlin.math.abs

fun formatDecimalDegrees(latitude: Double, longitude: Double): Pair<String, String> {
    fun part(dd: Double, isLat: Boolean): String {
        val a = abs(dd)
        return String.format(
            Locale.GERMAN,
            "%.6f° %s",
            a,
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
        // The sign is taken before abs(), so zero and positive values map to N or O (east).
        val neg = dd < 0
        val ad = abs(dd)
        val deg = ad.toInt()
        val minF = (ad - deg) * 60.0
        val min = minF.toInt()
        // Whole degrees and minutes are truncated and the remainder carried down. For example,
        // 50.7625 gives 50°, 45.75′ → 45′, and 45.0″.
        val sec = (minF - min) * 60.0
        val dir = when (isLat) {
            true -> if (neg) "S" else "N"
            false -> if (neg) "W" else "O"
        }
        // Locale.GERMAN prints seconds with a decimal comma, e.g. "45,00".
        return String.format(Locale.GERMAN, "%d° %02d′ %05.2f″ %s", deg, min, sec, dir)
    }
    return part(latitude, true) to part(longitude, false)
}
