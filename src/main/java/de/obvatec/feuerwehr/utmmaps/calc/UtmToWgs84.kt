/*
 * Converts between UTM metres and WGS84 degrees with proj4j, in both directions. The geographic
 * WGS84 reference system is built once and shared. Each call builds a UTM system for the given
 * zone, adding +south for the southern hemisphere, then creates a transform and projects one
 * coordinate in place.
 */
package de.obvatec.feuerwehr.utmmaps.calc

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

object UtmToWgs84 {
    private val crsFactory = CRSFactory()
    private val ctFactory = CoordinateTransformFactory()

    /**
     * Created on first use and reused by both conversions.
     */
    private val wgs84: CoordinateReferenceSystem by lazy {
        crsFactory.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs")
    }

    /**
     * Returns the pair **(latitude, longitude)** (y=lat, x=lon).
     */
    fun convert(
        zoneNumber: Int,
        northernHemisphere: Boolean,
        eastingMeters: Double,
        northingMeters: Double,
    ): Pair<Double, Double> {
        // Without +south, southern northings would lack the 10,000,000 m false northing and land
        // in the wrong place.
        val southSuffix = if (northernHemisphere) "" else " +south"
        val utm = crsFactory.createFromParameters(
            "UTM$zoneNumber",
            "+proj=utm +zone=$zoneNumber +datum=WGS84 +units=m +no_defs$southSuffix",
        )
        val t: CoordinateTransform = ctFactory.createTransform(utm, wgs84)
        val src = ProjCoordinate(eastingMeters, northingMeters)
        // The transform writes its result back into src.
        t.transform(src, src)
        // PROJ gives x as longitude and y as latitude, so they are swapped to return (latitude,
        // longitude).
        return src.y to src.x
    }

    fun forwardWgs84ToUtm(
        zoneNumber: Int,
        northernHemisphere: Boolean,
        longitude: Double,
        latitude: Double,
    ): Pair<Double, Double> {
        val southSuffix = if (northernHemisphere) "" else " +south"
        val utm = crsFactory.createFromParameters(
            "UTM$zoneNumber",
            "+proj=utm +zone=$zoneNumber +datum=WGS84 +units=m +no_defs$southSuffix",
        )
        val t: CoordinateTransform = ctFactory.createTransform(wgs84, utm)
        // PROJ: x = longitude, y = latitude (WGS84)
        val src = ProjCoordinate(longitude, latitude)
        t.transform(src, src)
        // Returned unswapped as (easting, northing) in metres.
        return src.x to src.y
    }
}
