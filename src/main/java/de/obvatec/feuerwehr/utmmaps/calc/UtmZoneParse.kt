/*
 * Parses a typed UTM zone such as "32U" into zone number, hemisphere and band, returning a failed
 * Result with a short code on bad input instead of throwing.
 */
package de.obvatec.feuerwehr.utmmaps.calc

private val NORTH_BANDS = "NPQRSTUVWX".toSet()
private val SOUTH_BANDS = "CDEFGHJKLM".toSet()

fun parseUtmZone(raw: String): Result<ParsedUtmZone> {
    val s = raw.trim().uppercase().replace(" ", "")
    val m = Regex("^(\\d{1,2})([A-Z])$").matchEntire(s)
        ?: return Result.failure(IllegalArgumentException("zone_format"))
    val zone = m.groupValues[1].toInt()
    if (zone !in 1..60) return Result.failure(IllegalArgumentException("zone_range"))
    val band = m.groupValues[2].first()
    // Bands N to X are northern and C to M southern; I, O and any other letter fail with
    // "zone_band".
    val northern = when (band) {
        in NORTH_BANDS -> true
        in SOUTH_BANDS -> false
        else -> return Result.failure(IllegalArgumentException("zone_band"))
    }
    return Result.success(ParsedUtmZone(zone, northern, band))
}
