/*
 * Pairs a route string with a display label and icon vector.
 */
package ci.mdt.mobile

import androidx.compose.ui.graphics.vector.ImageVector

internal data class BottomItem(val route: String, val label: String, val icon: ImageVector)
