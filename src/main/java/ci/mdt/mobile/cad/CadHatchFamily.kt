/*
 * Groups an angle, a base point, an offset and dash lengths as one immutable value.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

data class CadHatchFamily(
    val angle: Double,
    val base: Point2,
    val offset: Point2,
    val dashes: List<Double>
)
