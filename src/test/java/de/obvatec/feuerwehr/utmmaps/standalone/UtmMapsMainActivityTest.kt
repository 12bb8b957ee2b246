package de.obvatec.feuerwehr.utmmaps.standalone

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
internal class UtmMapsMainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<UtmMapsMainActivity>()

    @Test
    fun startShowsLicenceGate() {
        rule.onNodeWithText("Lizenz erforderlich").assertExists()
    }
}
