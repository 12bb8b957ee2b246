package de.obvatec.feuerwehr.utmmaps.calc

/** Grobe UTM-Zonennummer (ohne GZD-Sonderregeln für Norwegen/Svalbard). */
fun utmZoneNumberFromLongitude(longitude: Double): Int {
    // Example: 7.1° gives 187.1 / 6 ≈ 31.2, so zone 32; exactly 180° gives 61, hence the clamp.
    val zone = ((longitude + 180.0) / 6.0).toInt() + 1
    return zone.coerceIn(1, 60)
}

/** Breitenband-Buchstabe (C–X, ohne I/O). */
fun latitudeBandLetter(latitude: Double): Char {
    val bands = "CDEFGHJKLMNPQRSTUVWX"
    val idx = ((latitude + 80.0) / 8.0).toInt().coerceIn(0, bands.length - 1)
    return bands[idx]
}

/** Nördliche Halbkugel (Breite ≥ 0). */
fun isNorthernHemisphere(latitude: Double): Boolean = latitude >= 0.0
