/*
 * Composes the map screen from three sources of a point: typed MGRS or UTM coordinates, an address
 * search and the device location. Each source turns its point into a ShownPosition and hands it to
 * the root, which holds it as the one shown state. That state feeds a Leaflet page in a WebView,
 * which receives it as injected JavaScript, and a readout of the point in every format. Dragging
 * the marker on the page comes back through the bridge and replaces the state with a point without
 * accuracy. Input errors appear under the input itself, while search and location errors go to a
 * shared message line that the next position clears.
 */
package de.obvatec.feuerwehr.utmmaps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import de.obvatec.feuerwehr.utmmaps.calc.MgrsGridInput
import de.obvatec.feuerwehr.utmmaps.calc.UtmAxisProcess
import de.obvatec.feuerwehr.utmmaps.calc.UtmToWgs84
import de.obvatec.feuerwehr.utmmaps.calc.accuracyRadiusMeters
import de.obvatec.feuerwehr.utmmaps.calc.buildOwnPositionFormats
import de.obvatec.feuerwehr.utmmaps.calc.isVeryCoarse
import de.obvatec.feuerwehr.utmmaps.calc.parseUtmZone
import de.obvatec.feuerwehr.utmmaps.geocode.NominatimGeocoder
import de.obvatec.feuerwehr.utmmaps.ui.CoordinateInputMode
import de.obvatec.feuerwehr.utmmaps.ui.CoordinatePreview
import de.obvatec.feuerwehr.utmmaps.ui.LeafletWebHolder
import de.obvatec.feuerwehr.utmmaps.ui.UtmLeafletJsBridge
import de.obvatec.feuerwehr.utmmaps.ui.formatAccuracyRadiusForDisplay
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONException

/** Leaflet-Viewer, als Asset der App ausgeliefert. */
private const val VIEWER_URL = "file:///android_asset/leaflet/viewer.html"

/**
 * Both are requested together, and either grant is enough, so a user who allows only coarse
 * location still gets a position.
 */
private val LOCATION_PERMISSIONS =
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Angezeigte Position; [accuracyMeters] ist der Radius um den Punkt, null wenn unbekannt. */
private data class ShownPosition(val latitude: Double, val longitude: Double, val accuracyMeters: Double?)

/**
 * UTM-/MGRS-Karte: Koordinateneingabe mit Live-Vorschau, Adresssuche und eigene Position
 * führen zur angezeigten Position auf der Leaflet-Karte und in allen Koordinatenformaten.
 *
 * @param onExitToLauncher Verlassen der Karte (Beenden-Button oder System-Zurück).
 */
@Composable
fun UtmMapsFeatureRoot(onExitToLauncher: () -> Unit) {
    // System back does exactly what the Beenden button does.
    BackHandler(onBack = onExitToLauncher)
    // The single position that map and readout follow. It stays null until the first point, so
    // before that there is neither a readout nor an injection.
    var shown by remember { mutableStateOf<ShownPosition?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // A new position clears any search or location error, so no stale message sits next to it.
    val show: (ShownPosition) -> Unit = {
        shown = it
        message = null
    }
    // A failure keeps the last shown position on the map and in the readout.
    val fail: (String) -> Unit = { message = it }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "UTM & Karte",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onExitToLauncher) { Text("Beenden") }
            }
            // Typed coordinates reach the shared state only through its button, not on every
            // keystroke.
            CoordinateInput(onShow = show)
            AddressSearch(onFound = show, onError = fail)
            OwnPosition(onFix = show, onError = fail)
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Ein verschobener Marker ist ein gesetzter Punkt: die Genauigkeit der Eingabe gilt nicht mehr.
            LeafletMap(shown = shown, onMarkerMoved = { lat, lon -> shown = ShownPosition(lat, lon, null) })
            // The readout appears only once a position exists.
            shown?.let { PositionReadout(it) }
        }
    }
}

/** Eingabe als MGRS/UTM-Ref oder als UTM-Werte, mit Vorschau während der Eingabe. */
@Composable
private fun CoordinateInput(onShow: (ShownPosition) -> Unit) {
    // Both modes share the three fields: switching keeps the typed text, and head is read as MGRS
    // prefix or as UTM zone depending on mode.
    var mode by remember { mutableStateOf(CoordinateInputMode.MgrsUtmRef) }
    var head by remember { mutableStateOf("") }
    var east by remember { mutableStateOf("") }
    var north by remember { mutableStateOf("") }
    val mgrs = mode == CoordinateInputMode.MgrsUtmRef

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CoordinateInputMode.entries.forEach { m ->
            FilterChip(
                selected = mode == m,
                onClick = { mode = m },
                label = { Text(if (m == CoordinateInputMode.MgrsUtmRef) "MGRS / UTM-Ref" else "UTM") },
            )
        }
    }
    OutlinedTextField(
        value = head,
        onValueChange = { head = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (mgrs) "Präfix (z. B. 32UMV)" else "Zone (z. B. 32U)") },
        singleLine = true,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AxisField("Ostwert", east, { east = it }, Modifier.weight(1f))
        AxisField("Nordwert", north, { north = it }, Modifier.weight(1f))
    }

    // Re-evaluated whenever the mode or any field changes, so the preview follows each keystroke
    // and a mode switch re-reads the same text.
    val result = remember(mode, head, east, north) {
        if (mgrs) evaluateMgrs(head, east, north) else evaluateUtm(head, east, north)
    }
    // Hides the error on a fresh or cleared form; the button stays disabled there because the
    // result is still a failure.
    val untouched = head.isBlank() && east.isBlank() && north.isBlank()
    // The first part of the pair drives the preview; the position in the second part waits for the
    // button.
    result.onSuccess { (preview, _) ->
        when (preview) {
            is CoordinatePreview.MgrsPreview -> {
                Text("MGRS: ${preview.mgrsString}")
                Text("Genauigkeit: ${preview.accuracyFormatted}")
                // If the grid yields 3 east and 1 north digits, the smaller count 1 gives a 10000
                // m radius and isVeryCoarse(1) is true; with 3 and 3 digits it is 100 m and not
                // coarse.
                if (isVeryCoarse(preview.minPrecision)) {
                    Text(
                        "Sehr grobe Angabe – für einen genaueren Punkt mehr Ziffern eingeben.",
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }
            }
            is CoordinatePreview.UtmPreview -> {
                Text("Ost: ${preview.eastMeters} m  Nord: ${preview.northMeters} m")
                Text("Genauigkeit: ${preview.accuracyFormatted}")
                // The flag means extra digits were dropped, as when an easting typed as 3645001
                // counts as 364500.
                if (preview.eastTooLong) {
                    Text("Ostwert hat mehr als ${UtmAxisProcess.EAST_MAX_DIGITS} Ziffern: nur die ersten ${UtmAxisProcess.EAST_MAX_DIGITS} zählen.", color = MaterialTheme.colorScheme.tertiary)
                }
                if (preview.northTooLong) {
                    Text("Nordwert hat mehr als ${UtmAxisProcess.NORTH_MAX_DIGITS} Ziffern: nur die ersten ${UtmAxisProcess.NORTH_MAX_DIGITS} zählen.", color = MaterialTheme.colorScheme.tertiary)
                }
            }
        }
    }.onFailure {
        if (!untouched) Text(inputFailureText(it), color = MaterialTheme.colorScheme.error)
    }
    // Reuses the remembered result instead of parsing again. The button is enabled only on
    // success, so a click always delivers a position.
    Button(onClick = { result.onSuccess { onShow(it.second) } }, enabled = result.isSuccess) {
        Text("Auf Karte zeigen")
    }
}

/**
 * KeyboardType.Number only chooses the soft keyboard; pasted or other text still reaches the
 * parsers unchanged.
 */
@Composable
private fun AxisField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/** Genauigkeit aus der kleineren der beiden Ziffernzahlen. */
private fun evaluateMgrs(prefix: String, east: String, north: String) =
    MgrsGridInput.parse(prefix, east, north).map { p ->
        val digits = minOf(p.eastDigitsInGrid, p.northDigitsInGrid)
        // For example, 3 east and 5 north digits give a minimum of 3 and a radius of 100.0 m,
        // shown in the preview and kept as the position's accuracy.
        val radius = accuracyRadiusMeters(digits)
        CoordinatePreview.MgrsPreview(p.mgrsString, formatAccuracyRadiusForDisplay(radius), digits) to
            ShownPosition(p.latitude, p.longitude, radius)
    }

/** Die Zone geht in den Nordwert ein (ergänztes „56“ in den Zonen 31–33 Nord). */
private fun evaluateUtm(zoneRaw: String, east: String, north: String) = runCatching {
    // getOrThrow rethrows the stored zone failure unwrapped, so its message is the key that
    // inputFailureText looks up.
    val zone = parseUtmZone(zoneRaw).getOrThrow()
    // Axis failures are wrapped so the shared keys empty, parse and non_positive can name the
    // axis: an easting of 000 gives non_positive and the message about the Ostwert.
    val e = UtmAxisProcess.processEasting(east).getOrElse { throw AxisFailure("Ostwert", it) }
    val n = UtmAxisProcess.processNorthing(north, zone).getOrElse { throw AxisFailure("Nordwert", it) }
    // The coarser axis sets the accuracy: if the easting has 6 precision digits and the northing
    // 3, the result is 3, which means 100 m.
    val digits = minOf(e.precisionDigits, n.precisionDigits)
    val radius = accuracyRadiusMeters(digits)
    val (lat, lon) = UtmToWgs84.convert(zone.zoneNumber, zone.northernHemisphere, e.meters.toDouble(), n.meters.toDouble())
    CoordinatePreview.UtmPreview(
        e.meters, n.meters, formatAccuracyRadiusForDisplay(radius), digits, e.tooManyDigits, n.tooManyDigits,
    ) to ShownPosition(lat, lon, radius)
}

/** Fehlerschlüssel einer UTM-Achse, mit dem Namen der Achse für die Meldung. */
private class AxisFailure(val axis: String, cause: Throwable) : Exception(cause.message)

/** Lesbare Meldung zu den Fehlerschlüsseln der Eingabe. */
private fun inputFailureText(e: Throwable): String {
    /**
     * Empty for every failure that is not an AxisFailure, whose keys need no axis name.
     */
    val axis = (e as? AxisFailure)?.axis.orEmpty()
    /**
     * A failure without a message has key null and falls through to the last branch, shown as
     * "(null)".
     */
    return when (val key = e.message) {
        "mgrs_prefix" -> "Präfix ungültig: Zone mit Breitenband und 100-km-Quadrat (z. B. 32UMV)."
        "east_empty" -> "Bitte den Ostwert eingeben."
        "north_empty" -> "Bitte den Nordwert eingeben."
        "east_long" -> "Der Ostwert hat mehr als ${MgrsGridInput.MAX_COORD_DIGITS} Ziffern."
        "north_long" -> "Der Nordwert hat mehr als ${MgrsGridInput.MAX_COORD_DIGITS} Ziffern."
        "mgrs_parse" -> "Diese MGRS-Koordinate ist ungültig."
        "zone_format" -> "Zone bitte als Zahl mit Breitenband eingeben (z. B. 32U)."
        "zone_range" -> "Die Zonennummer muss zwischen 1 und 60 liegen."
        "zone_band" -> "Unbekanntes Breitenband: erlaubt sind C bis X ohne I und O."
        "empty" -> "Bitte den $axis eingeben."
        "parse" -> "Der $axis ist keine gültige Zahl."
        "non_positive" -> "Der $axis muss größer als 0 sein."
        else -> "Eingabe ungültig ($key)."
    }
}

/** Ortssuche: der erste Treffer wird die angezeigte Position. */
@Composable
private fun AddressSearch(onFound: (ShownPosition) -> Unit, onError: (String) -> Unit) {
    var query by remember { mutableStateOf("") }
    // The scope is tied to this composable, so a search still running when it leaves the
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.weight(1f),
            label = { Text("Adresse oder Ort") },
            singleLine = true,
        )
        Button(onClick = {
            scope.launch {
                // Network errors keep their type so searchFailureText can report the connection,
                // and a malformed reply becomes the key parse; other exceptions are not caught
                // here.
                val result = try {
                    NominatimGeocoder.searchFirstLatLon(query)
                } catch (e: IOException) {
                    Result.failure(e)
                } catch (e: JSONException) {
                    Result.failure(IllegalStateException("parse"))
                }
                // The found point carries no accuracy, so the readout shows none and the map
                // receives 0.0.
                result.fold({ (lat, lon) -> onFound(ShownPosition(lat, lon, null)) }, { onError(searchFailureText(it)) })
            }
        }) { Text("Suchen") }
    }
}

private fun searchFailureText(e: Throwable): String {
    // A missing message becomes an empty key and lands in the last branch.
    val key = e.message.orEmpty()
    return when {
        // Checked before the keys, so any IOException reports the connection, whatever its
        // message.
        e is IOException -> "Keine Verbindung zum Suchdienst."
        key == "empty" -> "Bitte einen Ort oder eine Adresse eingeben."
        key == "no_results" -> "Kein Treffer gefunden."
        key == "parse" -> "Die Antwort des Suchdienstes ist nicht lesbar."
        else -> "Der Suchdienst meldet einen Fehler ($key)."
    }
}

/** Eigene Position über den LocationManager: letzter bekannter Fix, sonst eine neue Messung. */
@Composable
private fun OwnPosition(onFix: (ShownPosition) -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    // Tries the last known fix of GPS, then of network. Only without one does it ask for a current
    // fix, from the first enabled provider, or from GPS if none is enabled.
    val locate = {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        val use = { location: Location? ->
            if (location == null) {
                onError("Keine Position verfügbar. Ist die Ortung eingeschaltet?")
            } else {
                // Accuracy is kept only when the fix has one, so a fix without it shows no
                // accuracy line and sends 0.0 to the map.
                onFix(ShownPosition(location.latitude, location.longitude, location.accuracy.toDouble().takeIf { location.hasAccuracy() }))
            }
        }
        val last = providers.firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        if (last != null) {
            use(last)
        } else {
            val provider = providers.firstOrNull { manager.isProviderEnabled(it) } ?: LocationManager.GPS_PROVIDER
            // A null result from this request goes to the same callback and shows the error text;
            // mainExecutor delivers it on the main thread, where the state changes.
            manager.getCurrentLocation(provider, null, context.mainExecutor, use)
        }
    }
    // The result maps each requested permission to whether it was granted; if none was granted,
    // the error is shown instead.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) locate() else onError("Ohne Standortfreigabe ist die eigene Position nicht verfügbar.")
    }
    // Asks only when neither permission is already granted; otherwise it locates at once.
    OutlinedButton(onClick = {
        val allowed = LOCATION_PERMISSIONS.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (allowed) locate() else launcher.launch(LOCATION_PERMISSIONS)
    }) { Text("Eigene Position") }
}

/**
 * Leaflet-Viewer im WebView. Die Seite wird je WebView einmal geladen; eine Position wird nur
 * injiziert, wenn sie sich geändert hat. Ein gezogener Marker meldet sich über die Bridge.
 */
@Composable
private fun LeafletMap(shown: ShownPosition?, onMarkerMoved: (Double, Double) -> Unit) {
    // The WebView client and the bridge callback are created once, so they read the latest
    // position and callback through these states instead of capturing the first ones.
    val current by rememberUpdatedState(shown)
    val moved by rememberUpdatedState(onMarkerMoved)
    // One holder per composition keeps the bridge, the last injected point and the loaded session
    // across recompositions.
    val holder = remember {
        // The last injected point is set before moved runs, so the recomposition that follows
        // finds it equal in inject and skips it.
        LeafletWebHolder(UtmLeafletJsBridge()).also { h ->
            h.bridge.onMarkerMoved = { lat, lon ->
                // Die Seite zeigt den Punkt schon: nicht erneut injizieren.
                h.lastInjectedLat = lat
                h.lastInjectedLon = lon
                moved(lat, lon)
            }
        }
    }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // Exposed to page script under the name UtmBridge; the test looks the interface up
                // by that name.
                addJavascriptInterface(holder.bridge, "UtmBridge")
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        // Eine frisch geladene Seite hat noch keinen Marker.
                        holder.lastInjectedLat = Double.NaN
                        // NaN never equals a latitude, so inject does not skip, and the current
                        // point is drawn on the freshly loaded page, including a point injected
                        // before loading finished.
                        current?.let { inject(view, holder, it) }
                    }
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp),
        update = { view ->
            val session = System.identityHashCode(view)
            if (holder.loadedSession != session) {
                // identityHashCode of the view marks a WebView instance: the viewer is loaded once
                // per instance, not on every update.
                holder.loadedSession = session
                view.loadUrl(VIEWER_URL)
            }
            shown?.let { inject(view, holder, it) }
        },
    )
}

private fun inject(view: WebView, holder: LeafletWebHolder, p: ShownPosition) {
    // Repeated updates with the same coordinates send no script, as with every recomposition after
    // a single click.
    if (p.latitude == holder.lastInjectedLat && p.longitude == holder.lastInjectedLon) return
    holder.lastInjectedLat = p.latitude
    holder.lastInjectedLon = p.longitude
    // A missing accuracy goes to the page as 0.0; with a 3-digit MGRS input the call ends in ",
    // 100.0)".
    view.evaluateJavascript("showPosition(${p.latitude}, ${p.longitude}, ${p.accuracyMeters ?: 0.0})", null)
}

/** Die angezeigte Position in allen Formaten. */
@Composable
private fun PositionReadout(p: ShownPosition) {
    // Formats are recomputed only when the coordinates change, not when only the accuracy does.
    val f = remember(p.latitude, p.longitude) { buildOwnPositionFormats(p.latitude, p.longitude) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Position", style = MaterialTheme.typography.titleMedium)
        Text("MGRS: ${f.mgrsCoordinate}")
        Text("WGS84: ${f.wgs84LatLine}, ${f.wgs84LonLine}")
        Text("WGS84 (GMS): ${f.wgs84DmsLat}, ${f.wgs84DmsLon}")
        Text("UTM: ${f.utmZoneLabel} E ${f.utmEasting} N ${f.utmNorthing}")
        Text("Gauß-Krüger: Zone ${f.gkZoneNumber} (Meridian ${f.gkCentralMeridianDeg}°) R ${f.gkEasting} H ${f.gkNorthing}")
        // Omitted for dragged and searched points, which carry no accuracy.
        p.accuracyMeters?.let { Text("Genauigkeit: ${formatAccuracyRadiusForDisplay(it)}") }
    }
}
