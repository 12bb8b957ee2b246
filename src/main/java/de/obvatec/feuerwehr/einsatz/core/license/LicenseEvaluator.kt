package de.obvatec.feuerwehr.einsatz.core.license

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Reine Entscheidungslogik, ohne Android.
 * [LicenseManager] liefert die Uhr und den gespeicherten Code.
 */
object LicenseEvaluator {
    /** Testzeit in Tagen ab dem Installationsdatum. */
    const val TRIAL_DAYS = 14L

    /** Schwelle in Tagen für Hinweise auf das nahende Ablaufen. */
    const val WARN_DAYS = 14L

    fun evaluate(
        app: LicenseApp,
        storedCode: String?,
        secret: String,
        today: LocalDate,
        installDate: LocalDate,
    ): LicenseState {
        // Ein hinterlegter Code wird bei jedem Aufruf neu geprüft: gilt er nicht
        // für diese App, bleibt er wirkungslos. Lizenzen für alle Apps gelten überall.
        val license = storedCode
            ?.let { LicenseCode.parse(it, secret) }
            ?.takeIf { it.coversApp(app) }
        // An expired code or a code for another app falls through to the trial check, so it never
        // ends a running trial.
        if (license != null && !license.isExpired(today)) {
            // +1 counts today: an expiry of today gives 1, tomorrow gives 2.
            val daysLeft = license.expiry?.let { ChronoUnit.DAYS.between(today, it) + 1 }
            return LicenseState.Licensed(license, daysLeft)
        }

        // Clamped at zero, so an install date after today cannot give more than TRIAL_DAYS.
        val used = ChronoUnit.DAYS.between(installDate, today).coerceAtLeast(0)
        val trialLeft = TRIAL_DAYS - used
        // Example: 13 days used leaves 1; 14 locks. Locked carries null when the code was invalid
        // or for another app.
        return if (trialLeft > 0) LicenseState.Trial(trialLeft) else LicenseState.Locked(license)
    }

    /**
     * Prüft eingetragenen Code ohne ihn zu speichern, liefert denselben Grund wie
     * [LicenseManager.redeem].
     */
    fun check(app: LicenseApp, input: String, secret: String, today: LocalDate): RedeemResult {
        // Order matters: an expired code for another app reports WRONG_APP, not EXPIRED.
        val license = LicenseCode.parse(input, secret) ?: return RedeemResult.INVALID
        if (!license.coversApp(app)) return RedeemResult.WRONG_APP
        if (license.isExpired(today)) return RedeemResult.EXPIRED
        return RedeemResult.OK
    }

    /**
     * Wirksames "Heute" aus Systemzeit und dem Höchstwert, den die App je gesehen
     * hat. Wer die Uhr zurückstellt, bringt das Ablaufdatum so nicht mehr zurück.
     */
    fun effectiveNow(nowMillis: Long, lastSeenMillis: Long): Long =
        maxOf(nowMillis, lastSeenMillis)
}
