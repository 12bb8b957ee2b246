/*
 * Turns one WGS84 latitude and longitude into every position format the record holds: decimal and
 * DMS text, MGRS, UTM and Gauss-Krüger values. The UTM zone and hemisphere are chosen from the
 * position itself and passed to the forward projection, so the zone label and the easting and
 * northing describe the same zone.
 */
package de.obvatec.feuerwehr.utmmaps.calc

import mil.nga.mgrs.MGRS
import kotlin.math.roundToInt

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

fun buildOwnPositionFormats(latitude: Double, longitude: Double): OwnPositionFormats {
    val (latLine, lonLine) = formatDecimalDegrees(latitude, longitude)
    val (dmsLat, dmsLon) = formatDms(latitude, longitude)
    val zone = utmZoneNumberFromLongitude(longitude)
    val northern = isNorthernHemisphere(latitude)
    val band = latitudeBandLetter(latitude)
    /**
     * Longitude goes first, matching the PROJ x/y order, and the pair comes back as (easting,
     * northing).
     */
    val (e, n) = UtmToWgs84.forwardWgs84ToUtm(zone, northern, longitude, latitude)
    val gk = GaussKruegerDhdn.forward(longitude, latitude)
    val mgrs = MGRS.from(longitude, latitude).coordinate()
    /**
     * Metric values are rounded to whole metres, e.g. an easting of 412345.6 becomes 412346.
     */
    return OwnPositionFormats(
        mgrsCoordinate = mgrs,
        wgs84LatLine = latLine,
        wgs84LonLine = lonLine,
        wgs84DmsLat = dmsLat,
        wgs84DmsLon = dmsLon,
        utmZoneLabel = "$zone$band",
        utmEasting = e.roundToInt(),
        utmNorthing = n.roundToInt(),
        gkZoneNumber = gk.zoneNumber,
        gkCentralMeridianDeg = gk.centralMeridianDeg,
        gkEasting = gk.easting.roundToInt(),
        gkNorthing = gk.northing.roundToInt(),
    )
}
