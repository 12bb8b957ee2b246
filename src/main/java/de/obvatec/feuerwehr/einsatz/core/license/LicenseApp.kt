package de.obvatec.feuerwehr.einsatz.core.license

/**
 * Die Apps, für die es Lizenzen gibt. Die ID steckt im Lizenzcode — sie
 * darf sich also nie ändern.
 */
enum class LicenseApp(val id: Int, val displayName: String) {
    /**
     * Ids fill 4 payload bits, so at most 15; id 0 means all apps.
     */
    ADR(1, "ADR-Gefahrenklassen"),
    HYDRANTEN(2, "HydrantenKompass"),
    SCHAUMMITTEL(3, "Schaummittel"),
    UTM(4, "UTM & Karte"),
    ATEMSCHUTZ(5, "Atemschutz"),
    EINSATZ(6, "Feuerwehr Einsatz"),
}
