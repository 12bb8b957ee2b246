/*
 * Robolectric tests that drive the map screen only through its visible labels, with the real
 * composable inside the shared theme on a plain ComponentActivity. Each test gets a fresh
 * composition from compose. The helpers replace field text, scroll to and click a node, wait for
 * recomposition and check for substring matches. The WebView is found by walking the view tree,
 * and moveMarker calls the registered bridge just as page script would, so the tests can check
 * injection and the readout without a real browser.
 */
package de.obvatec.feuerwehr.utmmaps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import de.obvatec.feuerwehr.einsatz.core.ui.FeuerwehrEinsatzHubTheme
import de.obvatec.feuerwehr.utmmaps.geocode.SearchServer
import de.obvatec.feuerwehr.utmmaps.ui.UtmLeafletJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The feature screen as the activity composes it, behind the gate: here without it. */
@RunWith(RobolectricTestRunner::class)
class UtmMapsFeatureRootTest {
    /**
     * ComponentActivity must be in the manifest Robolectric reads; the build helper adds it to the
     * merged manifest.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Counts exit callbacks; the exit test expects one from the button and one from back.
     */
    private var exits = 0
    /**
     * Must match the labels in CoordinateInput exactly, or onNodeWithText finds nothing.
     */
    private val PREFIX = "Präfix (z. B. 32UMV)"
    private val ZONE = "Zone (z. B. 32U)"

    @Before
    fun compose() {
        rule.setContent { FeuerwehrEinsatzHubTheme { UtmMapsFeatureRoot(onExitToLauncher = { exits++; rule.activity.finish() }) } }
    }

    /**
     * Replaces the whole field, so typing "4" after "456" leaves just 4.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun click(text: String) {
        // The screen scrolls, so lower buttons are scrolled into view before the click.
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }
    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    private fun webView(): WebView {
        // Depth-first search from the decor view, returning the first WebView found.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    private fun moveMarker(lat: String, lon: String) {
        (shadowOf(webView()).getJavascriptInterface("UtmBridge") as UtmLeafletJsBridge).onMarkerMoved(lat, lon)
        // Runs work queued on the main looper before waiting for compose to settle.
        ShadowLooper.idleMainLooper()
        rule.waitForIdle()
    }

    @Test
    fun mgrsInputShowsPreviewThenPoint() {
        type(PREFIX, "32UMV")
        type("Ostwert", "123")
        type("Nordwert", "456")
        // Three digits per axis: the test expects them padded in the MGRS string and an accuracy
        // of 100 m.
        shows("MGRS: 32UMV1230045600")
        shows("Genauigkeit: ±100 m")
        // Three east digits and one north digit: the smaller count makes the input very coarse.
        type("Nordwert", "4")
        shows("Sehr grobe Angabe")
        type("Nordwert", "456")
        click("Auf Karte zeigen")
        shows("UTM: 32U E 412300 N 5445600")
    }

    @Test
    fun everyInputFailureKeyShowsAMessage() {
        // One case per failure key; each must produce its text while the form is not blank.
        val mgrs = listOf(
            listOf("32", "1", "1") to "Präfix ungültig",
            listOf("32UMV", "", "1") to "Bitte den Ostwert eingeben",
            listOf("32UMV", "1", "") to "Bitte den Nordwert eingeben",
            listOf("32UMV", "123456", "1") to "Der Ostwert hat mehr als 5 Ziffern",
            listOf("32UMV", "1", "123456") to "Der Nordwert hat mehr als 5 Ziffern",
            listOf("32XMV", "1", "1") to "MGRS-Koordinate ist ungültig",
        )
        val utm = listOf(
            listOf("32", "1", "1") to "Zone bitte als Zahl mit Breitenband",
            listOf("61U", "1", "1") to "zwischen 1 und 60",
            listOf("32A", "1", "1") to "Unbekanntes Breitenband",
            listOf("32U", "", "1") to "Bitte den Ostwert eingeben",
            listOf("32U", "000", "1") to "Der Ostwert muss größer als 0 sein",
        )
        for ((mode, cases) in listOf("MGRS / UTM-Ref" to mgrs, "UTM" to utm)) {
            // Field text carries over between modes, so every case sets all three fields.
            click(mode)
            for ((input, message) in cases) {
                type(if (mode == "UTM") ZONE else PREFIX, input[0])
                type("Ostwert", input[1])
                type("Nordwert", input[2])
                shows(message)
            }
        }
    }

    @Test
    fun utmInputAddsImplicitNorthingPrefixAndShowsPoint() {
        click("UTM")
        type(ZONE, "32U")
        type("Ostwert", "3645001")
        type("Nordwert", "123")
        // The 7-digit easting is cut to its first 6 digits, and 123 under zone 32U becomes
        // 5612300.
        shows("Ost: 364500 m  Nord: 5612300 m")
        shows("Ostwert hat mehr als 6 Ziffern")
        click("Auf Karte zeigen")
        shows("UTM: 32U E 364500 N 5612300")
    }

    @Test
    fun mapLoadsViewerInjectsPointAndFollowsDraggedMarker() {
        val web = shadowOf(webView())
        // The viewer is loaded on the first composition, before any point exists.
        assertEquals("file:///android_asset/leaflet/viewer.html", web.lastLoadedUrl)
        type(PREFIX, "32UMV")
        type("Ostwert", "123")
        type("Nordwert", "456")
        click("Auf Karte zeigen")
        val injected = web.lastEvaluatedJavascript
        // The accuracy of the three-digit input, 100 m, is the last argument.
        assertTrue(injected, injected.startsWith("showPosition(") && injected.endsWith(", 100.0)"))
        moveMarker("48.137", "11.575")
        // The readout uses a decimal comma.
        shows("WGS84: 48,137000° N, 11,575000° O")
        // The page already shows the dragged point: nothing is injected again.
        assertEquals(injected, web.lastEvaluatedJavascript)
    }

    @Test
    fun readoutShowsEveryFormat() {
        // A dragged marker alone creates a position, without accuracy.
        moveMarker("50.7625", "7.1")
        shows("WGS84: 50,762500° N, 7,100000° O")
        shows("WGS84 (GMS): 50° 45′ 45,00″ N, 7° 06′ 00,00″ O")
        shows("MGRS: 32U")
        shows("UTM: 32U E ")
        shows("Gauß-Krüger: Zone 2 (Meridian 6°) R 25")
    }

    @Test
    fun addressSearchShowsFirstHit() {
        SearchServer(body = """[{"lat":"50.7374","lon":"7.0982"}]""").use {
            type("Adresse oder Ort", "Bonn")
            click("Suchen")
            // The search runs in a coroutine, so the test polls up to 5 seconds for the readout.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("WGS84: 50,737400° N", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        shows("WGS84 (GMS): 50° 44′ 14,64″ N, 7° 05′ 53,52″ O")
    }

    @Test
    fun ownPositionShowsFixWithAccuracy() {
        // Only fine location is granted, since one permission is enough.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = rule.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.137; longitude = 11.575; accuracy = 8f },
        )
        click("Eigene Position")
        shows("WGS84: 48,137000° N, 11,575000° O")
        shows("Genauigkeit: ±8 m")
    }

    @Test
    fun deniedLocationPermissionShowsMessage() {
        click("Eigene Position")
        // Answers the last request with every permission denied, which reaches the launcher
        // callback.
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        rule.waitForIdle()
        shows("Ohne Standortfreigabe")
    }

    @Test
    fun exitButtonAndBackLeaveTheFeature() {
        click("Beenden")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // The button and back each call the exit callback once.
        assertEquals(2, exits)
        assertTrue(rule.activity.isFinishing)
    }
}
