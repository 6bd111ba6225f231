package ci.mdt.mobile.templates

import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.Point2
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

// Groups ilot labels into placements and holds the geometry helpers for choosing centred
// positions, testing polygons and clipping segments against rectangles.
object TemplateV2ProductionEngine {

    private fun buildIlotPlacements(labels: List<IdentificationLabel>): List<IlotPlacement> {
        data class Seed(
            val text: String,
            val samples: MutableList<Point2>
        ) {
            fun center(): Point2 = Point2(samples.map { it.x }.average(), samples.map { it.y }.average())
        }

        val seeds = mutableListOf<Seed>()
        labels.filter { it.role.uppercase(Locale.ROOT).replace('Î', 'I') == "ILOT" }.forEach { label ->
            val value = cadRoleText(label.text, "ILOT")
            if (value.isBlank()) return@forEach
            // Labels with the same text close to an existing seed are merged into it
            val nearSeed = seeds.firstOrNull { seed ->
                seed.text.equals(value, true) &&
                    hypot(seed.center().x - label.point.x, seed.center().y - label.point.y) <= 35.0
            }
            if (nearSeed != null) nearSeed.samples += label.point else seeds += Seed(value, mutableListOf(label.point))
        }
        if (seeds.isEmpty()) return emptyList()

        val centers = seeds.map { it.center() }
        val lotPoints = labels
            .filter { it.role.uppercase(Locale.ROOT) == "LOT" && cadRoleText(it.text, "LOT").isNotBlank() }
            .map { it.point }
            .distinctBy { "%.3f,%.3f".format(Locale.US, it.x, it.y) }

        // Each lot is assigned to its nearest ilot center, together with that distance
        val lotsByIlot = MutableList(seeds.size) { mutableListOf<Pair<Point2, Double>>() }
        lotPoints.forEach { lot ->
            val index = centers.indices.minByOrNull { index ->
                hypot(lot.x - centers[index].x, lot.y - centers[index].y)
            } ?: return@forEach
            lotsByIlot[index].add(lot to hypot(lot.x - centers[index].x, lot.y - centers[index].y))
        }

        return seeds.indices.map { index ->
            val center = centers[index]
            val nearestOtherIlot = centers.indices
                .filter { it != index }
                .minOfOrNull { hypot(center.x - centers[it].x, center.y - centers[it].y) }
            val ranked = lotsByIlot[index].sortedBy { it.second }
            // Distances are sorted, so index size/2 is the median, the upper one for even counts:
            // 10,20,30,40 gives 30. With no lots it is 0.0, so the radius falls back to 45.
            val median = ranked.getOrNull(ranked.size / 2)?.second ?: 0.0
            // Example: a median of 30 gives 70.5. A neighbouring ilot at 80 then caps it to 54.4.
            // The result never drops below 45 and never exceeds 190.
            var maxRadius = maxOf(45.0, median * 2.35)
            if (nearestOtherIlot != null) maxRadius = minOf(maxRadius, maxOf(45.0, nearestOtherIlot * 0.68))
            maxRadius = minOf(maxRadius, 190.0)

            var candidates = ranked.filter { it.second <= maxRadius }.map { it.first }
            // Fewer than three points cannot form a hull, so retry within 120, or 72% of the
            // nearest ilot if that is smaller. Keep only the 10 closest.
            if (candidates.size < 3) {
                val fallbackRadius = minOf(120.0, nearestOtherIlot?.times(0.72) ?: 120.0)
                candidates = ranked.filter { it.second <= fallbackRadius }.take(10).map { it.first }
            }

            val hull = convexHull(candidates)
            val rawMass = when {
                hull.size >= 3 -> bestInteriorPoint(hull)
                candidates.size >= 2 -> Point2(candidates.map { it.x }.average(), candidates.map { it.y }.average())
                candidates.size == 1 -> candidates.first()
                else -> center
            }
            // The computed position may move away from the label center only by a bounded shift
            val maxShift = minOf(150.0, nearestOtherIlot?.times(0.58) ?: 150.0).coerceAtLeast(35.0)
            val shift = hypot(rawMass.x - center.x, rawMass.y - center.y)
            val computed = when {
                // The shift > 1e-9 check guards the division. Scaling keeps the direction: a shift
                // of 200 with maxShift 150 gives a ratio of 0.75.
                shift > maxShift && shift > 1e-9 -> {
                    val ratio = maxShift / shift
                    Point2(center.x + (rawMass.x - center.x) * ratio, center.y + (rawMass.y - center.y) * ratio)
                }
                else -> rawMass
            }
            IlotPlacement(seeds[index].text, center, computed, hull)
        }
    }

    private fun chooseCenteredIlotPosition(
        preferred: Point2,
        frame: Bounds,
        radius: Double,
        allowedPolygon: List<Point2>?,
        textCenters: List<Point2>,
        step: Double
    ): Point2 {
        val candidates = listOf(
            0.0 to 0.0,
            0.0 to step, step to 0.0, -step to 0.0, 0.0 to -step,
            step to step, -step to step, step to -step, -step to -step
        ).map { (dx, dy) -> Point2(preferred.x + dx, preferred.y + dy) }
        // The unshifted point comes first, and maxByOrNull keeps the first maximum, so preferred
        // wins ties.
        return candidates.maxByOrNull { candidate ->
            centeredScore(frame, radius, allowedPolygon, textCenters, preferred, candidate)
        } ?: preferred
    }

    private fun centeredScore(
        frame: Bounds,
        radius: Double,
        allowedPolygon: List<Point2>?,
        textCenters: List<Point2>,
        preferred: Point2,
        candidate: Point2
    ): Double {
        val safeMargin = minOf(candidate.x - frame.minX, frame.maxX - candidate.x, candidate.y - frame.minY, frame.maxY - candidate.y) - radius
        // Leaving the frame or the allowed polygon is penalised far below any valid score
        if (safeMargin < 0.0) return safeMargin - 1_000_000_000.0
        val boundaryScore = if (allowedPolygon != null && allowedPolygon.size >= 3) {
            if (!pointInPolygon(candidate, allowedPolygon)) return -100_000_000.0
            polygonBoundaryDistance(candidate, allowedPolygon)
        } else {
            99.0
        }
        val textClearance = textCenters.minOfOrNull { hypot(candidate.x - it.x, candidate.y - it.y) - (radius + 0.22) } ?: 99.0
        val centerDistance = hypot(candidate.x - preferred.x, candidate.y - preferred.y)
        // Text clearance is capped at 0.45, so space beyond that earns nothing, while each unit
        // away from preferred costs 1.8.
        return minOf(safeMargin, boundaryScore * 0.75) + min(0.45, textClearance) * 0.35 - centerDistance * 1.8
    }

    private fun pointsBounds(points: List<Point2>): Bounds = Bounds(
        points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y }
    )

    private fun pointInPolygon(point: Point2, polygon: List<Point2>): Boolean {
        if (polygon.size < 3) return false
        var inside = false
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            // This is ray casting. The strict > comparison counts a vertex on the ray for only one
            // of its two edges.
            if ((a.y > point.y) != (b.y > point.y)) {
                val denominator = if (abs(b.y - a.y) > 1e-15) b.y - a.y else 1e-15
                val xCross = (b.x - a.x) * (point.y - a.y) / denominator + a.x
                if (point.x < xCross) inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun contains(outer: Bounds, point: Point2): Boolean {
        return point.x >= outer.minX && point.x <= outer.maxX && point.y >= outer.minY && point.y <= outer.maxY
    }

    private fun pointSegmentDistance(p: Point2, a: Point2, b: Point2): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len = dx * dx + dy * dy
        if (len <= 1e-18) return hypot(p.x - a.x, p.y - a.y)
        // Clamping t keeps the nearest point on the segment rather than its extension.
        val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / len).coerceIn(0.0, 1.0)
        return hypot(p.x - (a.x + dx * t), p.y - (a.y + dy * t))
    }

    private fun subtractProtectedSegments(a: Point2, b: Point2, protected: List<Bounds>): List<Pair<Point2, Point2>> {
        var parts = listOf(a to b)
        protected.forEach { zone ->
            parts = parts.flatMap { (p, q) -> subtractRect(p, q, zone) }
        }
        return parts.filter { hypot(it.second.x - it.first.x, it.second.y - it.first.y) > 1e-8 }
    }

    private fun subtractRect(a: Point2, b: Point2, r: Bounds): List<Pair<Point2, Point2>> {
        val interval = clipInterval(a, b, r) ?: return listOf(a to b)
        val t0 = interval.first
        val t1 = interval.second
        // If the rectangle covers the whole segment, nothing remains.
        if (t0 <= 0.0 && t1 >= 1.0) return emptyList()
        val out = mutableListOf<Pair<Point2, Point2>>()
        // These tolerances skip near-zero leftover pieces at either end.
        if (t0 > 1e-9) out += a to pointAt(a, b, t0)
        if (t1 < 0.999999999) out += pointAt(a, b, t1) to b
        return out
    }

    private fun pointAt(a: Point2, b: Point2, t: Double): Point2 {
        return Point2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
    }

}
