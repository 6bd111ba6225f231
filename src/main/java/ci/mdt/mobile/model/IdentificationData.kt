/*
 * Models one identification map: a square frame of side frameSize centred on center, holding one
 * or more lots as polygons, plus the geometry derived from them for drawing. The lot-based
 * properties read effectiveLots, which uses lots or, when that is empty, one lot built from the
 * single-lot fields. A polygon gap measure (edge crossing test, then point-to-edge distances)
 * drives both the grouping of nearby lots into locator circles and the two-lot gap. Derived values
 * are recomputed on every access, with nothing cached.
 */
package ci.mdt.mobile.model

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

data class IdentificationData(
    val lot: List<Point2>,
    val center: Point2,
    val frameSize: Double = 1000.0,
    val circleRadius: Double,
    val contextPaths: List<List<Point2>> = emptyList(),
    val contextColors: List<Int> = emptyList(),
    val labels: List<IdentificationLabel> = emptyList(),
    val lotColor: Int? = null,
    val utmZone: Int = 0,
    val northern: Boolean = true,
    val swapXYForGeoref: Boolean = false,
    val sourceName: String = "",
    val lotLabel: String = "",
    val ilotLabel: String = "",
    val showLocatorCircles: Boolean = true,
    val lots: List<IdentificationLot> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * With the default frameSize and center (500, 500), the frame spans 0 to 1000 on both axes.
     */
    val minX: Double get() = center.x - frameSize / 2.0
    val maxX: Double get() = center.x + frameSize / 2.0
    val minY: Double get() = center.y - frameSize / 2.0
    val maxY: Double get() = center.y + frameSize / 2.0

    val effectiveLots: List<IdentificationLot> get() =
        lots.ifEmpty { listOf(IdentificationLot(lot, lotLabel, ilotLabel, lotColor)) }

    private fun boundsCenter(points: List<Point2>): Point2 {
        // Uses the bounding-box midpoint, not the vertex average; an empty list falls back to the
        // frame centre.
        if (points.isEmpty()) return center
        return Point2((points.minOf { it.x } + points.maxOf { it.x }) / 2.0,
            (points.minOf { it.y } + points.maxOf { it.y }) / 2.0)
    }

    private fun pointSegmentDistance(p: Point2, a: Point2, b: Point2): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        // Coinciding endpoints make the segment a point, which also avoids dividing by zero.
        if (len2 <= 1e-12) return hypot(p.x - a.x, p.y - a.y)
        // t is the clamped projection; for a=(0,0), b=(10,0), p=(15,3), t=1 and the distance is
        // hypot(5,3).
        val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(p.x - (a.x + dx * t), p.y - (a.y + dy * t))
    }

    /**
     * Positive when c lies left of a→b, negative when right, near zero when collinear.
     */
    private fun orient(a: Point2, b: Point2, c: Point2): Double =
        (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)

    private fun onSegment(p: Point2, a: Point2, b: Point2): Boolean =
        abs(orient(a, b, p)) <= 1e-8 && p.x >= minOf(a.x, b.x) - 1e-8 && p.x <= maxOf(a.x, b.x) + 1e-8 &&
            p.y >= minOf(a.y, b.y) - 1e-8 && p.y <= maxOf(a.y, b.y) + 1e-8

    private fun segmentsIntersect(a1: Point2, a2: Point2, b1: Point2, b2: Point2): Boolean {
        val d1 = orient(a1, a2, b1)
        val d2 = orient(a1, a2, b2)
        val d3 = orient(b1, b2, a1)
        val d4 = orient(b1, b2, a2)
        // A proper crossing needs strictly opposite sides both ways; touching or collinear overlap
        // is caught below within 1e-8.
        if ((d1 > 0 && d2 < 0 || d1 < 0 && d2 > 0) && (d3 > 0 && d4 < 0 || d3 < 0 && d4 > 0)) return true
        return onSegment(b1, a1, a2) || onSegment(b2, a1, a2) || onSegment(a1, b1, b2) || onSegment(a2, b1, b2)
    }

    /**
     * Both lists are treated as closed rings by the wrap-around index. Crossing edges give 0; a
     * polygon wholly inside another without edge contact gets a positive gap.
     */
    private fun lotGap(a: List<Point2>, b: List<Point2>): Double {
        if (a.isEmpty() || b.isEmpty()) return Double.POSITIVE_INFINITY
        if (a.size >= 2 && b.size >= 2) {
            for (i in a.indices) {
                val a1 = a[i]
                val a2 = a[(i + 1) % a.size]
                for (j in b.indices) {
                    if (segmentsIntersect(a1, a2, b[j], b[(j + 1) % b.size])) return 0.0
                }
            }
        }
        fun scan(src: List<Point2>, dst: List<Point2>, current: Double): Double {
            var best = current
            // A one-point list has no edges, so it can only serve as src.
            if (dst.size < 2) return best
            for (p in src) {
                for (i in dst.indices) best = min(best, pointSegmentDistance(p, dst[i], dst[(i + 1) % dst.size]))
            }
            return best
        }
        var best = Double.POSITIVE_INFINITY
        best = scan(a, b, best)
        best = scan(b, a, best)
        return best
    }

    private fun circleAround(points: List<Point2>, minRadius: Double = circleRadius): IdentificationCircle {
        val c = boundsCenter(points)
        val radius = points.maxOfOrNull { hypot(it.x - c.x, it.y - c.y) } ?: 0.0
        // The margin is 12% with a floor of 6: radius 100 gives 112, then raised to minRadius if
        // that is larger.
        val margin = max(6.0, radius * 0.12)
        return IdentificationCircle(c, max(minRadius, radius + margin))
    }

    // Lots lying less than 100 apart are grouped and share one locator circle.
    val locatorCircles: List<IdentificationCircle>
        get() {
            if (!showLocatorCircles) return emptyList()
            val items = effectiveLots
                .filter { it.points.size >= 3 }
            if (items.isEmpty()) return emptyList()

            // Holds the indices not yet put in any group.
            val visited = items.indices.toMutableSet()

            val groups = mutableListOf<List<IdentificationLot>>()
            while (visited.isNotEmpty()) {
                val start = visited.first()
                visited.remove(start)
                val stack = mutableListOf(start)
                var changed = true
                // Passes repeat until no ungrouped lot is under 100 from any member, so grouping
                // chains: gaps A–B 50 and B–C 80 join A, B, C even when A–C is 300.
                while (changed) {
                    changed = false
                    val others = visited.toList()
                    for (i in others) {
                        if (stack.any { j -> lotGap(items[j].points, items[i].points) < 100.0 }) {
                            stack += i
                            visited.remove(i)
                            changed = true
                        }
                    }
                }
                groups += stack.map { items[it] }
            }

            return groups.map { g -> circleAround(g.flatMap { it.points }) }
        }

    val twoLotGapMeters: Double?
        get() = effectiveLots.takeIf { it.size == 2 }
            ?.let { lotGap(it[0].points, it[1].points) }

    val useHatchedLots: Boolean get() = effectiveLots.size > 2
    val showCircle: Boolean get() = locatorCircles.isNotEmpty()

    fun framePoints(): List<Point2> = listOf(
        Point2(minX, minY), Point2(maxX, minY), Point2(maxX, maxY), Point2(minX, maxY)
    )
}
