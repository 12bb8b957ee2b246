/*
 * Starts the launcher activity under Robolectric with native graphics on a fixed phone-sized
 * screen. Through the Compose rule it checks the licence gate's texts, saves a screenshot, and
 * checks how the code field groups input and rejects a code. The rule gives each test a fresh
 * activity.
 */
package de.obvatec.feuerwehr.utmmaps.standalone

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as it starts: the launcher activity behind its licence gate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
internal class UtmMapsMainActivityTest {
    /**
     * JUnit needs the getter annotated to find the rule.
     */
    @get:Rule
    val rule = createAndroidComposeRule<UtmMapsMainActivity>()

    /** Also the README's start: writes what the app shows to target/utm-maps-start.png. */
    @Test
    fun startShowsLicenceGate() {
        rule.onNodeWithText("Lizenz erforderlich").assertExists()
        rule.onNodeWithText("Die Testphase ist beendet", substring = true).assertExists()
        // Relative to the working directory. It is made absolute for the printed path.
        val file = File("target/utm-maps-start.png").absoluteFile
        // Captures the whole root as a PNG at quality 100.
        file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    @Test
    fun codeEntryGroupsInputAndRejectsCodeThatDoesNotVerify() {
        // Shown uppercase with the space replaced by a hyphen between groups of five, and "i"
        // shown as "1".
        rule.onNodeWithText("Lizenzcode").performTextInput("abcde fghij")
        rule.onNodeWithText("ABCDE-FGH1J").assertExists()
        // Ten characters leave the button disabled.
        rule.onNodeWithText("Freischalten").assertIsNotEnabled()
        // Appends to the field, which is found by its displayed text. Here "l" shows as "1" and
        // "o" as "0".
        rule.onNodeWithText("ABCDE-FGH1J").performTextInput("klmno-pqrst")
        rule.onNodeWithText("ABCDE-FGH1J-K1MN0-PQRST").assertExists()
        // Twenty characters enable it.
        rule.onNodeWithText("Freischalten").assertIsEnabled().performClick()
        rule.onNodeWithText("Der Code ist ungültig. Bitte Eingabe prüfen.").assertExists()
        // A rejected code keeps the gate.
        rule.onNodeWithText("Lizenz erforderlich").assertExists()
    }
}
