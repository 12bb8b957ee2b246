/*
 * Wraps content in the default Material 3 theme, with no custom colors or typography.
 */
package de.obvatec.feuerwehr.einsatz.core.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Gemeinsames Material-3-Theme der Feuerwehr-Apps. */
@Composable
fun FeuerwehrEinsatzHubTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
