package de.obvatec.feuerwehr.utmmaps.ui

/** Merkt, welche Session und Position bereits in den Viewer injiziert wurden. */
class LeafletWebHolder(
    val bridge: UtmLeafletJsBridge,
) {
    var loadedSession: Int = Int.MIN_VALUE

    /**
     * NaN never equals any value, so any equality check against a real position fails.
     */
    var lastInjectedLat: Double = Double.NaN
    var lastInjectedLon: Double = Double.NaN
}
