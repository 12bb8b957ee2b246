package de.obvatec.feuerwehr.einsatz.core.license

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LicenseRulesTest {
    private val today = LocalDate.of(2026, 12, 16)

    private fun state(installDate: LocalDate, code: String? = null) =
        LicenseEvaluator.evaluate(LicenseApp.UTM, code, "geheim", today, installDate)

    @Test
    fun trialCountsFromInstallDateThenLocks() {
        assertEquals(LicenseState.Trial(14), state(today))
        assertEquals(LicenseState.Trial(1), state(today.minusDays(13)))
        assertEquals(LicenseState.Locked(null), state(today.minusDays(14)))
        // An install date in the future gives no extra days.
        assertEquals(LicenseState.Trial(14), state(today.plusDays(30)))
        // A stored code that does not verify leaves the trial running, and locks after it.
        assertEquals(LicenseState.Trial(5), state(today.minusDays(9), "ABCDE-FGHJK-MNPQR-STVWX"))
        assertEquals(LicenseState.Locked(null), state(today.minusDays(30), "ABCDE-FGHJK-MNPQR-STVWX"))
    }

    @Test
    fun effectiveNowNeverGoesBack() {
        assertEquals(2_000L, LicenseEvaluator.effectiveNow(nowMillis = 1_000L, lastSeenMillis = 2_000L))
        assertEquals(3_000L, LicenseEvaluator.effectiveNow(nowMillis = 3_000L, lastSeenMillis = 2_000L))
    }

    @Test
    fun codesThatDoNotVerifyAreRejected() {
        assertNull(LicenseCode.parse("ABCDE-FGHJK-MNPQR-STVW", "geheim")) // 19 characters
        assertNull(LicenseCode.parse("ABCDE-FGHJK-MNPQR-STVWU", "geheim")) // U is not in the alphabet
        assertNull(LicenseCode.parse("00000-00000-00000-0000Z", "geheim")) // padding bits set
        assertNull(LicenseCode.parse("00000-00000-00000-00000", "")) // no secret
        assertEquals(RedeemResult.INVALID, LicenseEvaluator.check(LicenseApp.UTM, "ABCDE-FGHJK-MNPQR-STVWX", "geheim", today))
    }
}
