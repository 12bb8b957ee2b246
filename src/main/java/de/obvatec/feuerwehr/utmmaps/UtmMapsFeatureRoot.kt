package de.obvatec.feuerwehr.utmmaps

import androidx.compose.runtime.Composable

@Composable
fun UtmMapsFeatureRoot(onExitToLauncher: () -> Unit) {
}
