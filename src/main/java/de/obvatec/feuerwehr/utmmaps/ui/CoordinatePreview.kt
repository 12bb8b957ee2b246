/*
 * Preview is either an MGRS string or whole-meter UTM east/north with over-long flags; both carry
 * formatted accuracy and a minimum precision.
 */
package de.obvatec.feuerwehr.utmmaps.ui

sealed class CoordinatePreview {
    data class MgrsPreview(
        val mgrsString: String,
        val accuracyFormatted: String,
        val minPrecision: Int,
    ) : CoordinatePreview()

    data class UtmPreview(
        val eastMeters: Int,
        val northMeters: Int,
        val accuracyFormatted: String,
        val minPrecision: Int,
        val eastTooLong: Boolean,
        val northTooLong: Boolean,
    ) : CoordinatePreview()
}
