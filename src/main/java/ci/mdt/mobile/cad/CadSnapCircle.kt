/*
 * Immutable value pairing a Point2 and Double, with sourceId defaulting to -1.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

data class CadSnapCircle(
    val c: Point2,
    val r: Double,
    val sourceId: Int = -1
)
