/*
 * Gets the quick metadata pair for a section contour by delegating straight to
 * fastSectionMetadata.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.model.Point2

internal suspend fun toggleSectionContourMetadata(
    active: CadScene,
    points: List<Point2>,
    layer: String,
    handle: String,
): Pair<String, Int> = fastSectionMetadata(active, points, layer, handle)
