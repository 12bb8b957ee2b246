/*
 * Runs the geocoder against SearchServer, a local HTTP server on a free port that publishes its
 * URL through the utmmaps.geocoder.endpoint property. The server records the last query and
 * answers with whatever status and body a test sets. Each test instance gets its own server, and
 * @After closes it, which also clears the property.
 */
package de.obvatec.feuerwehr.utmmaps.geocode

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** A search server on 127.0.0.1 that answers every request with [status] and [body]; the geocoder points at it. */
class SearchServer(var status: Int = 200, var body: String = "[]") : AutoCloseable {
    /**
     * Raw query, still URL-encoded.
     */
    var lastQuery: String? = null
    /**
     * Port 0 lets the system choose a free port. init reads that port back, which works because
     * initializers run in order.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/search") { exchange ->
            lastQuery = exchange.requestURI.rawQuery
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        System.setProperty("utmmaps.geocoder.endpoint", "http://127.0.0.1:${server.address.port}/search")
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("utmmaps.geocoder.endpoint")
    }
}

class NominatimGeocoderTest {
    private val server = SearchServer()

    @After
    fun stop() = server.close()

    /**
     * The failure's message, or null on success.
     */
    private fun failure(query: String) = runBlocking { NominatimGeocoder.searchFirstLatLon(query) }.exceptionOrNull()?.message

    @Test
    fun firstHitGivesItsPoint() = runBlocking {
        server.body = """[{"lat":"50.7374","lon":"7.0982"},{"lat":"1","lon":"2"}]"""
        // Surrounding spaces are trimmed and only the first hit counts.
        assertEquals(50.7374 to 7.0982, NominatimGeocoder.searchFirstLatLon(" Bonn Markt ").getOrThrow())
        // Spaces go out as "+", with limit=1.
        assertEquals("q=Bonn+Markt&format=json&limit=1&addressdetails=0", server.lastQuery)
    }

    @Test
    fun failuresGiveTheirKeys() {
        assertEquals("empty", failure("  "))
        // The default body "[]" means no hit.
        assertEquals("no_results", failure("Nirgendwo"))
        server.body = """[{"lat":"fünfzig","lon":"7.1"}]"""
        assertEquals("parse", failure("Bonn"))
        server.status = 500
        // The status outranks the body, which still holds a hit.
        assertEquals("HTTP 500", failure("Bonn"))
    }
}
