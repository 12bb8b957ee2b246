package de.obvatec.feuerwehr.einsatz.core.license

import java.time.LocalDate

/**
 * Was in einem Lizenzcode zu lesen ist. Ob die Lizenz heute noch gilt,
 * entscheidet der Evaluator.
 */
data class LicenseData(
    val code: String,
    val type: LicenseType,
    /** Für welche App die Lizenz gilt ([LicenseApp.id] bzw. [ALL_APPS] für alle). */
    val appId: Int,
    /** Letzter gültiger Tag, inklusiv. Null heißt unbegrenzt. */
    val expiry: LocalDate?,
) {

    /**
     * Id 0 matches every app; any other id must equal this app's id exactly.
     */
    fun coversApp(app: LicenseApp): Boolean = appId == ALL_APPS || appId == app.id

    /** Nach dem Ablaufdatum ist vorbei. Der Tag selbst gehört noch der Lizenz. */
    fun isExpired(today: LocalDate): Boolean = expiry != null && today.isAfter(expiry)

    companion object {
        /** Lizenz, die für jede App gilt. */
        const val ALL_APPS = 0
    }
}
