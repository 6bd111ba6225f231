/*
 * One vertex: a 2D point, z, bulge and integer flags.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

internal data class Vertex(val p: Point2, val z: Double, val bulge: Double, val flags: Int)
