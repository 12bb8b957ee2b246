package de.obvatec.feuerwehr.utmmaps.calc

/** Ziffern: E max. 6, N max. 7. */
object UtmAxisProcess {

    /** Bis 7 Ziffern (Meter). */
    const val NORTH_MAX_DIGITS: Int = 7

    /** Bis 6 Ziffern (Meter); max. 999999. */
    const val EAST_MAX_DIGITS: Int = 6

    /**
     * Liegt der rechts mit Nullen aufgefüllte Wert unter dieser Grenze, wird das Präfix „56“ ergänzt.
     */
    private const val NORTH_IMPLICIT_PREFIX_THRESHOLD: Int = 3_500_000

    /**
     * Obergrenze (exklusiv) des aufgefüllten Werts, bis zu der Eingaben mit höchstens 3 Ziffern
     * ebenfalls das Präfix „56“ erhalten.
     */
    private const val NORTH_SHORT_AMBIGUOUS_NAIVE_MAX_EXCLUSIVE: Int = 4_200_000

    /**
     * Entfernt alle Nicht-Ziffern (Leerzeichen, Komma, Punkt usw.) aus der Eingabe.
     */
    fun digitsOnly(raw: String): String {
        return raw.trim().filter { it.isDigit() }
    }

    fun processEasting(raw: String): Result<AxisValue> {
        val d = digitsOnly(raw)
        if (d.isEmpty()) return Result.failure(IllegalArgumentException("empty"))
        // Digits are read from the left. "32" pads to 320000, and a seventh digit is dropped, not
        // rounded.
        val warnTooLong = d.length > EAST_MAX_DIGITS
        val padded = when {
            d.length >= EAST_MAX_DIGITS -> d.take(EAST_MAX_DIGITS)
            else -> d.padEnd(EAST_MAX_DIGITS, '0')
        }
        val value = padded.toIntOrNull() ?: return Result.failure(IllegalArgumentException("parse"))
        // All-zero input such as "000" fails here instead of giving 0.
        if (value <= 0) return Result.failure(IllegalArgumentException("non_positive"))
        // Precision counts the typed digits, capped at six.
        return Result.success(AxisValue(value, minOf(d.length, EAST_MAX_DIGITS), warnTooLong))
    }

    /**
     * @param zone Optional; ermöglicht bei Zonen 31–33 auf der Nordhalbkugel das Ergänzen der
     * fehlenden führenden Ziffern „56“.
     */
    fun processNorthing(raw: String, zone: ParsedUtmZone? = null): Result<AxisValue> {
        val d = digitsOnly(raw)
        if (d.isEmpty()) return Result.failure(IllegalArgumentException("empty"))
        val warnTooLong = d.length > NORTH_MAX_DIGITS
        // The prefix only changes the value. Precision below still uses the typed digit count.
        val effective = northingDigitsWithImplicitPrefix(d, zone)
        val padded = when {
            effective.length >= NORTH_MAX_DIGITS -> effective.take(NORTH_MAX_DIGITS)
            else -> effective.padEnd(NORTH_MAX_DIGITS, '0')
        }
        val value = padded.toIntOrNull() ?: return Result.failure(IllegalArgumentException("parse"))
        if (value <= 0) return Result.failure(IllegalArgumentException("non_positive"))
        return Result.success(AxisValue(value, minOf(d.length, NORTH_MAX_DIGITS), warnTooLong))
    }

    /**
     * Zone 32N examples: "123" pads to 1230000, which is below 3500000, so it becomes "56123"
     * (5612300). "38" pads to 3800000, has at most 3 digits and is below 4200000, so it becomes
     * 5638000. "45" pads to 4500000 and stays unchanged.
     */
    private fun northingDigitsWithImplicitPrefix(d: String, zone: ParsedUtmZone?): String {
        if (zone == null || !zone.northernHemisphere) return d
        if (zone.zoneNumber !in 31..33) return d
        if (d.startsWith("56")) return d
        // Six or more digits are taken as a complete northing.
        if (d.length >= 6) return d
        val naive = d.padEnd(NORTH_MAX_DIGITS, '0').toIntOrNull() ?: return d
        if (naive < NORTH_IMPLICIT_PREFIX_THRESHOLD) return "56$d"
        // Kurze Eingaben (max. 3 Ziffern) im mehrdeutigen Bereich erhalten ebenfalls das Präfix
        if (d.length <= 3 &&
            naive >= NORTH_IMPLICIT_PREFIX_THRESHOLD &&
            naive < NORTH_SHORT_AMBIGUOUS_NAIVE_MAX_EXCLUSIVE
        ) {
            return "56$d"
        }
        return d
    }

    data class AxisValue(
        val meters: Int,
        val precisionDigits: Int,
        val tooManyDigits: Boolean,
    )
}
