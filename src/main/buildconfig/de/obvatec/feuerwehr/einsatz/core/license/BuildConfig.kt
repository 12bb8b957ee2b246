package de.obvatec.feuerwehr.einsatz.core.license

/** Vom Build erzeugt: der Schlüssel der Lizenzcodes aus der Build-Eigenschaft license.secret, leer ohne sie. */
object BuildConfig {
    const val LICENSE_SECRET = "${license.secret}"
}
