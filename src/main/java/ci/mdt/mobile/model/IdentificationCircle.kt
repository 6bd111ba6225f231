/*
 * Describes a circle as a Point2 center plus a radius.
 */
package ci.mdt.mobile.model

data class IdentificationCircle(
    val center: Point2,
    val radius: Double,
)
