/*
 * Chooses between the two coordinate entry modes, MgrsUtmRef and Utm.
 */
package de.obvatec.feuerwehr.utmmaps.ui

enum class CoordinateInputMode {
    MgrsUtmRef,
    Utm,
}
