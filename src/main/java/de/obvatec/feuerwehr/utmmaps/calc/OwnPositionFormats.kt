package de.obvatec.feuerwehr.utmmaps.calc

/**
 * Holds one position in every output format; UTM and Gauss-Krüger values are whole metres.
 */
data class OwnPositionFormats(
    val mgrsCoordinate: String,
    val wgs84LatLine: String,
    val wgs84LonLine: String,
    val wgs84DmsLat: String,
    val wgs84DmsLon: String,
    val utmZoneLabel: String,
    val utmEasting: Int,
    val utmNorthing: Int,
    val gkZoneNumber: Int,
    val gkCentralMeridianDeg: Int,
    val gkEasting: Int,
    val gkNorthing: Int,
)
