/*
 * Holds a selected outline's points with optional label, colour and source layer and handle, plus
 * UTM zone, hemisphere and axis-swap settings.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

data class SectionKmlSelection(
    val points: List<Point2>,
    val label: String = "",
    val color: Int? = null,
    val sourceLayer: String = "",
    val sourceHandle: String = "",
    val utmZone: Int = 0,
    val northern: Boolean = true,
    val swapXYForGeoref: Boolean = false
)
