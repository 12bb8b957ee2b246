package de.obvatec.feuerwehr.einsatz.core.license

/**
 * Merkt sich den Lizenzstand für diese App-Sitzung, damit er nicht bei jeder
 * Navigation neu berechnet wird. Steht nur im Arbeitsspeicher und geht mit
 * dem Prozess verloren.
 */
object LicenseSession {

    private var cached: LicenseState? = null

    /** Ob der Lizenzhinweis in diesem Prozess schon angezeigt wurde. */
    var noticeShown = false

    /**
     * Returns the cached state until refresh runs; a redeemed code or a new day is not seen before
     * then.
     */
    @Synchronized
    fun state(manager: LicenseManager): LicenseState = cached ?: refresh(manager)

    @Synchronized
    fun refresh(manager: LicenseManager): LicenseState {
        val state = manager.state()
        cached = state
        return state
    }
}
