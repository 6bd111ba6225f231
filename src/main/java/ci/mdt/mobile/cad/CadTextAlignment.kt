/*
 * Holds a horizontal and a vertical alignment code, plus an optional local first point.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

data class CadTextAlignment(
    val horizontal: Int,
    val vertical: Int,
    val firstPointLocal: Point2? = null
)
