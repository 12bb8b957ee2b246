/*
 * Value type for a UTM zone: number, hemisphere and band letter.
 */
package de.obvatec.feuerwehr.utmmaps.calc

data class ParsedUtmZone(val zoneNumber: Int, val northernHemisphere: Boolean, val bandLetter: Char)
