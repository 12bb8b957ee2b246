package de.obvatec.feuerwehr.einsatz.core.license

/** Welche Laufzeit ein Code freischaltet. */
enum class LicenseType(val id: Int, val displayName: String) {
    /**
     * Ids fill 2 payload bits; only UNLIMITED may carry day 4095.
     */
    MONTHS_3(0, "3 Monate"),
    MONTHS_6(1, "6 Monate"),
    UNLIMITED(2, "Unbegrenzt"),
}
