/*
 * Finds the closed face of line work that contains a tapped point, searching a square window
 * around it that grows from minRadius up to maxRadius. In each round it gathers the visible entity
 * indexes in the window. It turns lines and open polylines into segments, skipping hidden layers
 * and hatch-pattern geometry, and passes the segments with the snap tolerance to
 * CadLotTopology.findContainingFace. The first face found is returned, and null means no face
 * within maxRadius, eleven rounds used up, or thread interruption.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

class CadLotSearch(
    private val scene: CadScene,
    private val tap: Point2,
    private val minRadius: Double,
    private val maxRadius: Double,
    private val snapTolerance: Double,
    private val hiddenLayers: Set<String>,
) {
    fun find(): List<Point2>? {
        var radius = minRadius
        // Élargit la zone de recherche jusqu'à trouver une face contenant le point touché
        repeat(11) {
            // Interruption is checked once per round and once per entity, so a cancelled
            // background search returns null quickly.
            if (Thread.currentThread().isInterrupted) return null
            val indexes = scene.queryVisibleEntityIndexes(
                tap.x - radius,
                tap.y - radius,
                tap.x + radius,
                tap.y + radius,
            )
            // The initial capacity guess is capped at 60000, and the list still grows past that if
            // needed.
            val segments = ArrayList<CadLotTopology.Segment>(
                minOf(indexes.size * 2, 60000),
            )
            indexes.forEach { index ->
                    if (Thread.currentThread().isInterrupted) return null
                    val entity = scene.entities.getOrNull(index) ?: return@forEach
                    if (entity.layer in hiddenLayers) return@forEach
                    if (entity.style.sourceType == "HATCH_PATTERN") return@forEach
                    when (entity) {
                        is CadEntity.Line -> segments.add(CadLotTopology.Segment(entity.a, entity.b))
                        is CadEntity.Polyline -> if (!entity.closed) {
                            // Each pair of consecutive vertices becomes one segment, so four
                            // points give three. Closed polylines are skipped entirely.
                            for (i in 0 until entity.points.lastIndex) {
                                segments.add(CadLotTopology.Segment(entity.points[i], entity.points[i + 1]))
                            }
                        }
                        else -> Unit
                    }
                }
            CadLotTopology.findContainingFace(segments, tap, snapTolerance)?.let { return it }
            // The round run at maxRadius is the last one.
            if (radius >= maxRadius) return null
            // The radius grows by 1.85 and is clamped at maxRadius, so with minRadius 10 and
            // maxRadius 50 the rounds use 10, 18.5, 34.225 and then 50.
            radius = minOf(maxRadius, radius * 1.85)
        }
        return null
    }

}
