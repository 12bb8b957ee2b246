/*
 * Pins the calc rules down with fixed examples: how typed UTM easting and northing text becomes an
 * AxisValue, how decimal and DMS degrees are written, where Gauss-Krüger zones split, that UTM
 * forward and inverse conversion agree, and which accuracy radius a digit count gives and how it
 * is shown.
 */
package de.obvatec.feuerwehr.utmmaps.calc

import de.obvatec.feuerwehr.utmmaps.calc.UtmAxisProcess.AxisValue
import de.obvatec.feuerwehr.utmmaps.ui.formatAccuracyRadiusForDisplay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalcRulesTest {
    /**
     * Default zone for north(). The other zones used below get no implicit prefix.
     */
    private val zone32 = ParsedUtmZone(32, true, 'U')

    /**
     * getOrThrow makes a failed result fail the test with its own exception.
     */
    private fun north(raw: String, zone: ParsedUtmZone? = zone32) = UtmAxisProcess.processNorthing(raw, zone).getOrThrow()

    @Test
    fun utmAxesPadCutAndAddImplicitPrefix() {
        // Two digits are padded with zeros to six places. "123 4567" loses its space and is cut to
        // six digits, with the flag true only in the cut cases.
        assertEquals(AxisValue(320000, 2, false), UtmAxisProcess.processEasting("32").getOrThrow())
        assertEquals(AxisValue(123456, 6, true), UtmAxisProcess.processEasting("123 4567").getOrThrow())
        assertEquals(AxisValue(1234567, 7, true), north("12345678", null))
        // "123" becomes 56 + 123 padded to seven digits, keeping precision 3.
        assertEquals(AxisValue(5612300, 3, false), north("123"))
        // 3,500,000 to 4,200,000: short inputs get "56", four digits stay as typed.
        assertEquals(AxisValue(5638000, 2, false), north("38"))
        assertEquals(AxisValue(3850000, 4, false), north("3850"))
        // Unlike "38", "45" gets no prefix.
        assertEquals(AxisValue(4500000, 2, false), north("45"))
        assertEquals(AxisValue(1230000, 3, false), north("123", ParsedUtmZone(34, true, 'U')))
        // Zone 32 parsed from "32 m" gets no prefix either, so the zone number alone does not
        // decide it.
        assertEquals(AxisValue(1230000, 3, false), north("123", parseUtmZone("32 m").getOrThrow()))
        assertEquals("non_positive", UtmAxisProcess.processEasting("0 00").exceptionOrNull()?.message)
        // Spaces, commas and dots are dropped, leaving nothing.
        assertEquals("empty", UtmAxisProcess.processNorthing(" ,. ").exceptionOrNull()?.message)
    }

    @Test
    fun decimalAndDmsFormats() {
        // Six decimals with a decimal comma. East is written "O", and negative values turn into S
        // and W.
        assertEquals("50,762500° N" to "7,100000° O", formatDecimalDegrees(50.7625, 7.1))
        assertEquals("33,900000° S" to "18,400000° W", formatDecimalDegrees(-33.9, -18.4))
        // 0.7625° × 60 = 45.75′, giving 45′ and 0.75 × 60 = 45″. 0.1° gives 06′.
        assertEquals("50° 45′ 45,00″ N" to "7° 06′ 00,00″ O", formatDms(50.7625, 7.1))
        assertEquals("0° 30′ 00,00″ S" to "0° 00′ 00,00″ O", formatDms(-0.5, 0.0))
    }

    @Test
    fun gaussKruegerZoneSplitsHalfwayBetweenMeridians() {
        // Each case fits longitude / 3 rounded with halves up: 7.49 → 2, 7.5 → 3.
        for ((longitude, zone) in listOf(7.49 to 2, 7.5 to 3, 10.5 to 4, 13.5 to 5)) {
            assertEquals(zone, GaussKruegerDhdn.forward(longitude, 50.0).zoneNumber)
        }
        // The easting's millions digit is the zone number.
        assertEquals(2, (GaussKruegerDhdn.forward(7.1, 50.7625).easting / 1_000_000).toInt())
    }

    @Test
    fun utmConversionRoundTrips() {
        for ((lat, lon, zone) in listOf(Triple(50.7625, 7.1, 32), Triple(-33.9, 18.4, 34))) {
            val (e, n) = UtmToWgs84.forwardWgs84ToUtm(zone, lat >= 0, lon, lat)
            val (backLat, backLon) = UtmToWgs84.convert(zone, lat >= 0, e, n)
            assertEquals(lat, backLat, 1e-8)
            assertEquals(lon, backLon, 1e-8)
        }
    }

    @Test
    fun accuracyRadiusAndItsDisplay() {
        // Digit counts 0 and 1 both give 10 km. Each further digit divides by ten.
        assertEquals(listOf(10000.0, 10000.0, 1000.0, 100.0, 10.0, 1.0, 0.1), (0..6).map(::accuracyRadiusMeters))
        assertTrue(isVeryCoarse(2))
        assertFalse(isVeryCoarse(3))
        // From 1000 m the value is shown in whole kilometres, so 1999 m is "±1 km". Below that,
        // metres drop a zero fraction.
        assertEquals(
            listOf("±1 km", "±1 km", "±5 m", "±8,5 m", "±0,5 m"),
            listOf(1999.0, 1000.0, 5.0, 8.5, 0.5).map(::formatAccuracyRadiusForDisplay),
        )
    }
}
