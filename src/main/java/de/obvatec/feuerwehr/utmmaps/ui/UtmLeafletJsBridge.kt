package de.obvatec.feuerwehr.utmmaps.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** Wird vom Leaflet-Marker (JavaScript im WebView) per `@JavascriptInterface` aus dem Viewer gemeldet. */
class UtmLeafletJsBridge {
    @Volatile
    var onMarkerMoved: ((Double, Double) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Called from a WebView thread; unparseable strings are dropped silently.
     */
    @JavascriptInterface
    fun onMarkerMoved(latStr: String, lonStr: String) {
        val la = latStr.toDoubleOrNull() ?: return
        val lo = lonStr.toDoubleOrNull() ?: return
        // The callback runs on the main thread and is read when the task runs, not when JavaScript
        // calls.
        mainHandler.post { onMarkerMoved?.invoke(la, lo) }
    }
}
