/*
 * Holds a measured polygon's vertices, area, perimeter, vertex count and source entity details.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

data class CadPolygonMeasureResult(
    val points: List<Point2>,
    val area: Double,
    val perimeter: Double,
    val vertexCount: Int,
    val entityType: String,
    val layer: String,
    val linetype: String,
    val handle: String = "",
)
