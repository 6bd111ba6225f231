/*
 * Immutable sketch item keyed by id, with empty or zero defaults.
 */
package ci.mdt.mobile.model

data class SketchEntity(
    val id: String,
    val type: String,
    val points: List<Point2> = emptyList(),
    val radius: Double = 0.0,
    val text: String = ""
)
