/*
 * Shows the UTM map inside the shared theme, passing it as the content of a license gate for
 * LicenseApp.UTM.
 */
package de.obvatec.feuerwehr.utmmaps.standalone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import de.obvatec.feuerwehr.einsatz.core.license.LicenseApp
import de.obvatec.feuerwehr.einsatz.core.license.LicenseGate
import de.obvatec.feuerwehr.einsatz.core.ui.FeuerwehrEinsatzHubTheme
import de.obvatec.feuerwehr.utmmaps.UtmMapsFeatureRoot

/**
 * Startet die UTM-/MGRS-Karte hinter dem Lizenz-Gate.
 */
internal class UtmMapsMainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // enableEdgeToEdge runs before super.onCreate, so the window is set up edge-to-edge before
        // the activity is created.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            FeuerwehrEinsatzHubTheme {
                LicenseGate(app = LicenseApp.UTM) {
                    // Leaving the map finishes this activity rather than navigating inside it.
                    UtmMapsFeatureRoot(onExitToLauncher = { finish() })
                }
            }
        }
    }
}
