/*
 * Holds a snapped point with its label, world distance and mode, where the mode defaults to
 * ENDPOINT.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

data class CadSnapResult(
    val point: Point2,
    val label: String,
    val distanceWorld: Double,
    val mode: CadSnapMode = CadSnapMode.ENDPOINT
)
