/*
 * Checks a grid reference entered as three fields (prefix, easting digits and northing digits) and
 * resolves it to latitude and longitude with the mil.nga.mgrs library. parse normalises the prefix
 * and keeps only the digits of each coordinate. It then right-pads both to five digits and joins
 * them into one MGRS string. Every failure is returned as an IllegalArgumentException whose
 * message is a short key.
 */
package de.obvatec.feuerwehr.utmmaps.calc

import mil.nga.mgrs.MGRS

/** MGRS-Präfix: Zone mit Breitenband (z. B. `32U`) bzw. UPS-Buchstaben, mit 100-km-Quadrat (z. B. `32UMV`). */
val MGRS_PREFIX =
    Regex("""^(?:\d{2}[C-X]|[ABYZ][A-Z]|[ABYZ])([A-HJ-NP-Z]{2})$""")

object MgrsGridInput {

    const val MAX_COORD_DIGITS = 5

    data class ParsedMgrs(
        val mgrsString: String,
        val eastDigitsInGrid: Int,
        val northDigitsInGrid: Int,
        val latitude: Double,
        val longitude: Double,
    )

    fun parse(prefixRaw: String, eastRaw: String, northRaw: String): Result<ParsedMgrs> {
        /**
         * " 32u mv " becomes "32UMV" before matching.
         */
        val prefix = prefixRaw.trim().uppercase().replace(" ", "")
        if (!MGRS_PREFIX.matches(prefix)) {
            return Result.failure(IllegalArgumentException("mgrs_prefix"))
        }
        /**
         * Non-digit characters are dropped, so "12 34" counts as four digits.
         */
        val eDigits = eastRaw.filter { it.isDigit() }
        val nDigits = northRaw.filter { it.isDigit() }
        /**
         * Empty fields are checked before length, and east before north, so only the first problem
         * is reported.
         */
        if (eDigits.isEmpty()) {
            return Result.failure(IllegalArgumentException("east_empty"))
        }
        if (nDigits.isEmpty()) {
            return Result.failure(IllegalArgumentException("north_empty"))
        }
        if (eDigits.length > MAX_COORD_DIGITS) {
            return Result.failure(IllegalArgumentException("east_long"))
        }
        if (nDigits.length > MAX_COORD_DIGITS) {
            return Result.failure(IllegalArgumentException("north_long"))
        }
        /**
         * Padding on the right treats the digits as leading precision. "123" becomes "12300",
         * which is 12 300 m into the square, while the entered digit counts are kept in
         * ParsedMgrs.
         */
        val eFull = eDigits.padEnd(MAX_COORD_DIGITS, '0')
        val nFull = nDigits.padEnd(MAX_COORD_DIGITS, '0')
        val mgrsString = prefix + eFull + nFull
        return try {
            val pt = MGRS.parse(mgrsString).toPoint()
            Result.success(
                ParsedMgrs(
                    mgrsString = mgrsString,
                    eastDigitsInGrid = eDigits.length,
                    northDigitsInGrid = nDigits.length,
                    latitude = pt.latitude,
                    longitude = pt.longitude,
                ),
            )
        } catch (e: Exception) {
            // Any exception from parsing or conversion becomes "mgrs_parse", and the original
            // cause is not attached.
            Result.failure(IllegalArgumentException("mgrs_parse"))
        }
    }
}
