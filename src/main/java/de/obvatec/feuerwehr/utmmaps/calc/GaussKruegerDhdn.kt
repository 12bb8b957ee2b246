/*
 * Projects a WGS84 longitude and latitude onto one of four Gauß-Krüger zones, using proj4j on the
 * Bessel ellipsoid with one shared datum shift. forward chooses the zone from longitude alone and
 * builds a transform from the WGS84 system to that zone's system. It returns the projected metres
 * together with the zone number and central meridian. The coordinate systems are built lazily on
 * first use and then kept, while both factories are shared by every call.
 */
package de.obvatec.feuerwehr.utmmaps.calc

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

/**
 * Gauß-Krüger (DHDN) Projektionen EPSG:31466–31469 auf Bessel-Ellipsoid mit DHDN-Transformationsparametern.
 */
object GaussKruegerDhdn {

    data class GkResult(
        val zoneNumber: Int,
        /** Mittelmeridian der GK-Zone in Grad (z. B. 6, 9, 12, 15). */
        val centralMeridianDeg: Int,
        /** Rechtswert in Meter. */
        val easting: Double,
        /** Hochwert in Meter. */
        val northing: Double,
    )

    private val crsFactory = CRSFactory()
    private val ctFactory = CoordinateTransformFactory()

    private val wgs84: CoordinateReferenceSystem by lazy {
        crsFactory.createFromParameters(
            "WGS84",
            "+proj=longlat +datum=WGS84 +no_defs",
        )
    }

    private val bessel = "+ellps=bessel"
    /**
     * Appended to all four zone definitions, so every zone uses the same shift to WGS84.
     */
    private val towgs84Dhdn = "+towgs84=598.1,73.7,418.2,0.202,0.045,-2.455,6.7"

    private val proj31466: CoordinateReferenceSystem by lazy {
        // The false easting is the zone number times one million plus 500 000, so an easting's
        // leading digit shows its zone.
        crsFactory.createFromParameters(
            "GK2",
            "+proj=tmerc +lat_0=0 +lon_0=6 +k=1 +x_0=2500000 +y_0=0 $bessel $towgs84Dhdn +units=m +no_defs",
        )
    }

    private val proj31467: CoordinateReferenceSystem by lazy {
        crsFactory.createFromParameters(
            "GK3",
            "+proj=tmerc +lat_0=0 +lon_0=9 +k=1 +x_0=3500000 +y_0=0 $bessel $towgs84Dhdn +units=m +no_defs",
        )
    }

    private val proj31468: CoordinateReferenceSystem by lazy {
        crsFactory.createFromParameters(
            "GK4",
            "+proj=tmerc +lat_0=0 +lon_0=12 +k=1 +x_0=4500000 +y_0=0 $bessel $towgs84Dhdn +units=m +no_defs",
        )
    }

    private val proj31469: CoordinateReferenceSystem by lazy {
        crsFactory.createFromParameters(
            "GK5",
            "+proj=tmerc +lat_0=0 +lon_0=15 +k=1 +x_0=5500000 +y_0=0 $bessel $towgs84Dhdn +units=m +no_defs",
        )
    }

    /**
     * @param longitude Längengrad WGS84
     * @param latitude Breitengrad WGS84
     */
    fun forward(longitude: Double, latitude: Double): GkResult {
        // Zones meet 1.5° east of each central meridian. For example, longitude 8.0 is not below
        // 7.5 but is below 10.5, so it gets zone 3 with meridian 9. There is no outer bound: every
        // longitude below 7.5 goes to zone 2, and every longitude from 13.5 up goes to zone 5.
        val (targetCrs, zone, cm) = when {
            longitude < 7.5 -> Triple(proj31466, 2, 6)
            longitude < 10.5 -> Triple(proj31467, 3, 9)
            longitude < 13.5 -> Triple(proj31468, 4, 12)
            else -> Triple(proj31469, 5, 15)
        }
        // A new transform is created on each call from the cached source and target systems.
        val transform = ctFactory.createTransform(wgs84, targetCrs)
        val coordinate = ProjCoordinate(longitude, latitude)
        // Transformation erfolgt direkt im selben Koordinatenobjekt.
        transform.transform(coordinate, coordinate)
        return GkResult(
            zoneNumber = zone,
            centralMeridianDeg = cm,
            easting = coordinate.x,
            northing = coordinate.y,
        )
    }
}
