package de.obvatec.feuerwehr.einsatz.core.license

/** Was der geprüfte Lizenzstand für die App bedeutet. */
sealed interface LicenseState {
    /**
     * Eine Lizenz läuft. Ohne Ablaufdatum gilt sie unbegrenzt, dann ist [daysLeft]
     * null. [daysLeft] zählt den heute angefangenen Tag mit.
     */
    data class Licensed(val license: LicenseData, val daysLeft: Long?) : LicenseState

    /** Keine gültige Lizenz und die Testzeit ist um; [expiredLicense] ist eine abgelaufene Lizenz, falls vorhanden. */
    data class Locked(val expiredLicense: LicenseData?) : LicenseState

    /** Noch im Testzeitraum. [daysLeft] zählt den heutigen Tag mit. */
    data class Trial(val daysLeft: Long) : LicenseState
}
