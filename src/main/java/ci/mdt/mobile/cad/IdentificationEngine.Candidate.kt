/*
 * Bundles one text string with its priority, inside flag, point, height, rotation and layer as an
 * immutable value.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

private data class Candidate(
        val text: String, val d: Double, val priority: Int, val inside: Boolean,
        val p: Point2, val height: Double, val rotation: Double, val layer: String
    )
