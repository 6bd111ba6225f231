/*
 * Holds one composable lambda, built once inside a singleton object and reused, that draws the
 * zoom-out-map icon with a French description.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsCadPreviewScreenKt {
    internal val zoomExtentsIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.ZoomOutMap, "Zoom étendu")
        }
}
