/*
 * Gates the app's content behind its license status. LicenseGate builds a LicenseManager for the
 * app and reads the session state once. It then shows either a blocking lock screen, or the
 * content plus an optional start notice dialog. Both paths share one redeem callback, which calls
 * the manager and, only on RedeemResult.OK, refreshes the state held in LicenseGate so that
 * recomposition removes the lock screen or updates the notice. CodeEntry is the common input in
 * both places: it limits the code to 20 normalized characters and reports failures inline, while a
 * session-wide noticeShown flag keeps a closed notice from reopening.
 */
package de.obvatec.feuerwehr.einsatz.core.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter

/** Restlaufzeit in Tagen, bis zu der der Start-Hinweis erscheint. */
private const val NOTICE_DAYS = 14

/**
 * Day, month and four-digit year separated by dots; applied to expiry dates in both the lock
 * screen and the start notice.
 */
private val DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Shown below the code entry on the lock screen only.
 */
private const val CONTACT =
    "Lizenzcodes erhalten Sie über lizenz@vertrieb.example."

/**
 * Lizenztor der App.
 *
 * Prüft den Lizenzzustand (Testphase, gültige oder abgelaufene Lizenz).
 * Ist die App gesperrt, ersetzt ein blockierender Sperr-Bildschirm den
 * Inhalt; nach erfolgreicher Eingabe wird der Inhalt angezeigt.
 *
 * @param hideNotice true = keine Lizenz-/Testphasen-UI, der Inhalt wird immer angezeigt.
 * @param content Inhalt der App, der angezeigt wird, sofern die App nicht gesperrt ist.
 */
@Composable
fun LicenseGate(
    app: LicenseApp,
    hideNotice: Boolean = false,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The manager is rebuilt only when app changes, and it keeps the context read at that
    // composition.
    val manager = remember(app) { LicenseManager(context, app) }
    // Read once on first composition and not keyed, so later license changes reach the UI only
    // through the refresh in redeem below.
    var state by remember { mutableStateOf(LicenseSession.state(manager)) }

    /** Nimmt den Code entgegen und übernimmt einen Erfolg in den Zustand. */
    val redeem: (String) -> RedeemResult = remember(manager) {
        { code: String ->
            val result = manager.redeem(code)
            // Only a successful redeem touches state; failed results are just passed back so
            // CodeEntry can show the matching message.
            if (result == RedeemResult.OK) {
                state = LicenseSession.refresh(manager)
            }
            result
        }
    }
    // Null for the Trial and Licensed states, so only a locked state can lead to the lock screen.
    val locked = state as? LicenseState.Locked

    // With hideNotice true the content is shown even while locked, and no notice dialog appears
    // either.
    if (locked != null && !hideNotice) {
        LockScreen(app = app, locked = locked, onRedeem = redeem)
        // Returning here keeps content out of the composition entirely while locked; once redeem
        // refreshes state to a non-locked value, recomposition skips this branch and shows
        // content.
        return
    }

    content()

    if (!hideNotice) {
        // Composed after content so the dialog sits above it; StartNotice itself decides whether
        // anything is shown.
        StartNotice(state = state, onRedeem = redeem)
    }
}

/** Blockierender Sperr-Bildschirm mit eingebetteter Code-Eingabe. */
@Composable
private fun LockScreen(
    app: LicenseApp,
    locked: LicenseState.Locked,
    onRedeem: (String) -> RedeemResult,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Insets and IME padding are applied before scrolling, so the code field can be scrolled
        // into view above the keyboard on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps text and field width at 420 dp on wide screens, while the outer column still
            // fills the screen.
            Column(
                modifier = Modifier.widthIn(max = 420.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = app.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Lizenz erforderlich",
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = when (val ended = locked.expiredLicense?.expiry) {
                        null -> "Die Testphase ist beendet. Bitte geben Sie Ihren Lizenzcode " +
                            "ein, um die App weiter zu nutzen."
                        else -> "Ihre Lizenz ist am ${ended.format(DATE_FORMAT)} abgelaufen. " +
                            "Bitte geben Sie einen neuen Lizenzcode ein."
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
                // No success action is needed here, because a successful redeem refreshes state in
                // LicenseGate, which then stops composing this screen.
                CodeEntry(onRedeem = onRedeem, onSuccess = {})
                Spacer(Modifier.height(24.dp))
                Text(
                    text = CONTACT,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Start-Hinweis: erscheint bei laufender Testphase und bei bald ablaufender
 * Lizenz. Schließt sich per Button; die Eingabe eines gültigen Codes erfolgt
 * nach Aufruf einer zweiten Ansicht im Dialog.
 */
@Composable
private fun StartNotice(
    state: LicenseState,
    onRedeem: (String) -> RedeemResult,
) {
    // Each branch either builds the title and message pair or returns early; an early return from
    // this composable simply shows no dialog.
    val content: Pair<String, String> = when (state) {
        is LicenseState.Trial -> "Testphase" to
            "Die App läuft noch ${days(state.daysLeft)} in der Testphase. Danach ist ein " +
            "Lizenzcode erforderlich."
        is LicenseState.Licensed -> {
            val remaining = state.daysLeft
            // No notice for a license without a remaining-day count or with more than NOTICE_DAYS
            // left; for example, 15 days gives none and 14 gives the warning.
            if (remaining == null || remaining > NOTICE_DAYS) return
            "Lizenz läuft bald ab" to
                "Ihre Lizenz gilt noch ${days(remaining)} (bis " +
                "${state.license.expiry?.format(DATE_FORMAT)}). Sie können schon jetzt einen " +
                "neuen Code eingeben."
        }
        is LicenseState.Locked -> return
    }

    // Seeded from the session flag so that a notice closed earlier in the session stays closed
    // when this composable is recreated.
    var dismissed by remember { mutableStateOf(LicenseSession.noticeShown) }
    var entering by remember { mutableStateOf(false) }

    if (dismissed) return
    // Sets the session flag as well as the local state, so the notice stays closed in this
    // composition and in later ones.
    val close: () -> Unit = {
        LicenseSession.noticeShown = true
        dismissed = true
    }

    // Clicking the code button swaps the message dialog for one holding CodeEntry; a valid code
    // calls close, while failures keep the dialog open with the error shown.
    if (entering) {
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Lizenz eingeben") },
            text = {
                CodeEntry(onRedeem = onRedeem, onSuccess = close)
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = close) { Text("Abbrechen") } },
        )
    } else {
        AlertDialog(
            onDismissRequest = close,
            title = { Text(content.first) },
            text = { Text(content.second) },
            confirmButton = {
                TextButton(onClick = { entering = true }) { Text("Lizenzcode eingeben") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Später") } },
        )
    }
}

/**
 * Singular only for exactly one; 0 gives "0 Tage" and 2 gives "2 Tage".
 */
private fun days(count: Long): String = if (count == 1L) "1 Tag" else "$count Tage"

/**
 * Eingabefeld für Lizenzcodes mit formatierter Eingabe und Freischalten-Button.
 * Ruft [onSuccess] erst bei erfolgreicher Freischaltung auf.
 */
@Composable
private fun CodeEntry(
    onRedeem: (String) -> RedeemResult,
    onSuccess: () -> Unit,
) {
    // Holds the cursor position as well as the text, so the reformatted value can set the cursor
    // explicitly.
    var input by remember { mutableStateOf(TextFieldValue("")) }
    var error by remember { mutableStateOf<String?>(null) }

    // Remembered per callback pair; it reads input through its state delegate, so each call sees
    // the latest typed text rather than the text at creation.
    val submit = remember(onRedeem, onSuccess) {
        {
            val result = onRedeem(input.text)
            // The when covers every result; OK maps to null, which also clears an earlier error.
            error = when (result) {
                RedeemResult.OK -> null
                RedeemResult.INVALID -> "Der Code ist ungültig. Bitte Eingabe prüfen."
                RedeemResult.WRONG_APP -> "Dieser Code gilt für eine andere App."
                RedeemResult.EXPIRED -> "Dieser Code ist bereits abgelaufen."
            }
            // onSuccess runs only when the mapped error is null, which happens only for OK.
            if (error == null) onSuccess()
        }
    }
    // Measured on the normalized text rather than the displayed formatted text; the button and the
    // Done key stay inactive until exactly 20 characters are present, and onValueChange never lets
    // more through.
    val complete = LicenseCode.normalize(input.text).length == 20

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every change puts the cursor at the end, so an edit in the middle of the code moves the
        // cursor there; any edit also clears the previous error.
        OutlinedTextField(
            value = input,
            onValueChange = { newValue ->
                // Eingabe normalisieren, auf 20 Zeichen kürzen und neu formatieren.
                val body = LicenseCode.normalize(newValue.text).take(20)
                val formatted = LicenseCode.format(body)
                input = TextFieldValue(formatted, TextRange(formatted.length))
                error = null
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.titleMedium.copy(
                fontFamily = FontFamily.Monospace,
            ),
            label = { Text("Lizenzcode") },
            placeholder = { Text("XXXXX-XXXXX-XXXXX-XXXXX") },
            singleLine = true,
            isError = error != null,
            supportingText = error?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { if (complete) submit() }),
        )
        Spacer(Modifier.height(12.dp))
        // Runs the same submit as the Done key and is enabled under the same completeness check.
        Button(
            onClick = submit,
            enabled = complete,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Freischalten")
        }
    }
}
