package de.obvatec.feuerwehr.einsatz.core.license

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Speichert den Code und die zuletzt gesehene Zeit. Die Uhr steht nie unter
 * der bisher höchsten gesehenen Zeit: stellt man sie zurück, kehrt keine
 * abgelaufene Zeit zurück.
 */
class LicenseManager(context: Context, private val app: LicenseApp) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val secret = BuildConfig.LICENSE_SECRET

    /**
     * today() is called before installDate() and may store a new last-seen time as a side effect.
     */
    fun state(): LicenseState =
        LicenseEvaluator.evaluate(app, prefs.getString(KEY_CODE, null), secret, today(), installDate())

    /** Prüft und speichert einen eingegebenen Code. Liefert den Grund, falls er nicht angenommen wird. */
    fun redeem(input: String): RedeemResult {
        val result = LicenseEvaluator.check(app, input, secret, today())
        if (result == RedeemResult.OK) {
            // Stored in grouped form; state() parses it again on every call.
            prefs.edit().putString(KEY_CODE, LicenseCode.format(LicenseCode.normalize(input))).apply()
        }
        return result
    }

    /** Systemzeit, nie kleiner als letzter Zugriff. Speichert neue Spitzenwerte sofort. */
    private fun today(): LocalDate {
        // 0 when nothing is stored yet, so the first call takes the system time.
        val last = prefs.getLong(KEY_LAST_SEEN, 0L)
        val now = LicenseEvaluator.effectiveNow(System.currentTimeMillis(), last)
        // Written only on a new peak; apply() saves asynchronously.
        if (now > last) prefs.edit().putLong(KEY_LAST_SEEN, now).apply()
        return now.toDate()
    }

    /** Installationsdatum, nur der Anhalt für die Testzeit. Nichts, das etwas entsperrt. */
    private fun installDate(): LocalDate {
        // Any failure falls back to 0, the epoch, so far more than TRIAL_DAYS count as used and
        // the trial is over.
        val millis = runCatching {
            appContext.packageManager
                .getPackageInfo(appContext.packageName, PackageManager.PackageInfoFlags.of(0))
                .firstInstallTime
        }.getOrDefault(0L)
        return millis.toDate()
    }

    /**
     * Uses the device time zone, so days change at local midnight.
     */
    private fun Long.toDate(): LocalDate =
        Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()

    private companion object {
        const val PREFS = "license"
        const val KEY_CODE = "code"
        const val KEY_LAST_SEEN = "last_seen"
    }
}
