/*
 * Geocodes a free-text place query to the latitude and longitude of the first match from a
 * Nominatim-style search endpoint, running the blocking HTTP call on the IO dispatcher. Blank
 * input, a non-200 status, an empty JSON array and a non-numeric coordinate each become a failed
 * Result with a short message, while network and JSON exceptions are not caught here.
 */
package de.obvatec.feuerwehr.utmmaps.geocode

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * OpenStreetMap Nominatim — sucht die Koordinaten (lat, lon) des ersten Treffers.
 */
object NominatimGeocoder {

    private const val USER_AGENT =
        "FeuerwehrEinsatz-UTM/1.0 (Android; Kontakt https://contact.example)"

    /** Die System-Eigenschaft utmmaps.geocoder.endpoint setzt einen anderen Suchdienst. */
    private val ENDPOINT: String
        get() = System.getProperty("utmmaps.geocoder.endpoint", "https://nominatim.openstreetmap.org/search")

    suspend fun searchFirstLatLon(query: String): Result<Pair<Double, Double>> = withContext(Dispatchers.IO) {
        val q = query.trim()
        if (q.isEmpty()) {
            return@withContext Result.failure(IllegalArgumentException("empty"))
        }
        // URLEncoder uses form encoding, so a space is sent as a plus sign and a character such as
        // ß as percent-escaped UTF-8 bytes.
        val enc = URLEncoder.encode(q, Charsets.UTF_8.name())
        // limit=1 asks for at most one match, which fits the single element read at index 0 below.
        val url = URL("$ENDPOINT?q=$enc&format=json&limit=1&addressdetails=0")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", "de,en")
        }
        try {
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                return@withContext Result.failure(IllegalStateException("HTTP $code"))
            }
            val body = BufferedReader(conn.inputStream.reader(Charsets.UTF_8)).use { it.readText() }
            val arr = JSONArray(body)
            if (arr.length() == 0) {
                return@withContext Result.failure(IllegalStateException("no_results"))
            }
            val o = arr.getJSONObject(0)
            // Coordinates are read as strings and then converted, so a non-numeric value gives a
            // "parse" failure instead of an exception.
            val lat = o.getString("lat").toDoubleOrNull() ?: return@withContext Result.failure(IllegalStateException("parse"))
            val lon = o.getString("lon").toDoubleOrNull() ?: return@withContext Result.failure(IllegalStateException("parse"))
            Result.success(lat to lon)
        } finally {
            // Also runs after the early returns for a non-200 status and for an empty result
            // array.
            conn.disconnect()
        }
    }
}
