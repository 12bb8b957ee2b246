package de.obvatec.feuerwehr.einsatz.core.license

/** Ergebnis der Prüfung beim Einlösen eines Lizenzcodes ([LicenseManager.redeem]/[LicenseEvaluator.check]). */
enum class RedeemResult { OK, INVALID, WRONG_APP, EXPIRED }
