package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.util.GeometryFixer
import org.locationtech.jts.operation.overlayng.OverlayNG
import org.locationtech.jts.operation.overlayng.OverlayNGRobust
import org.locationtech.jts.triangulate.polygon.PolygonTriangulator
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** JTS-backed polygon geometry for hatch fills and hatch pattern marks. */
object CadHatchGeometry {
    private val factory = GeometryFactory()

    /**
     * Solid fill faces of the rings: merged by union when islands are ignored, otherwise by symmetric
     * difference so that nested rings become holes. Faces with holes are triangulated.
     */
    fun solidFaces(rings: List<List<Point2>>, ignoreIslands: Boolean): List<List<Point2>> {
        // Zero or one ring is returned as given, without repair.
        if (rings.size <= 1) return rings
        // Overlay cost grows super-linearly with the input; past these bounds no faces are produced.
        if (rings.size > 256 || rings.sumOf { it.size } > 24_000) return emptyList()
        // JTS rings must be closed, so the first point is repeated. GeometryFixer makes
        // self-intersecting input valid before the overlay.
        val polygons = rings.map { ring -> GeometryFixer.fix(factory.createPolygon((ring + ring.first()).map { Coordinate(it.x, it.y) }.toTypedArray())) }
        val geometry = if (ignoreIslands) {
            OverlayNGRobust.union(polygons)
        } else {
            // Symmetric difference keeps regions covered an odd number of times, so a ring inside
            // another cuts a hole.
            polygons.reduce { a, b -> OverlayNGRobust.overlay(a, b, OverlayNG.SYMDIFFERENCE) }
        }
        val faces = ArrayList<List<Point2>>()
        fun collect(g: Geometry) {
            if (g.isEmpty) return
            when (g) {
                is Polygon -> if (g.numInteriorRing == 0) faces.add(g.exteriorRing.coordinates.dropLast(1).map { Point2(it.x, it.y) })
                else collect(PolygonTriangulator.triangulate(g))
                else -> for (i in 0 until g.numGeometries) { val part = g.getGeometryN(i); if (part !== g) collect(part) }
            }
        }
        collect(geometry)
        return faces
    }

    /**
     * Ring-clipped hatch family marks: each family's lines are clipped to the rings by even-odd pairing
     * of scanline crossings and chopped on the family's dash cycle. maxMarks is shared evenly between
     * the families.
     */
    fun patternMarks(rings: List<List<Point2>>, families: List<CadHatchFamily>, maxMarks: Int): List<Pair<Point2, Point2>> {
        // Fewer marks than families would give each family a budget of zero.
        if (rings.isEmpty() || families.isEmpty() || maxMarks < families.size) return emptyList()
        fun dot(a: Point2, b: Point2) = a.x * b.x + a.y * b.y
        // Bound on the scanlines per family; it drops to zero for rings with too many vertices, which
        // yields no marks at all.
        val totalVertices = rings.sumOf { it.size }
        // Example: 2000 vertices and 2 families give min(1024, 250) = 250.
        val maxCrossingsPerScanline = min(1024, 1_000_000 / totalVertices / families.size)
        if (maxCrossingsPerScanline == 0) return emptyList()
        val perFamily = maxMarks / families.size
        val marks = ArrayList<Pair<Point2, Point2>>()
        for (family in families) {
            val u = Point2(cos(family.angle), sin(family.angle))
            val n = Point2(-u.y, u.x)
            val rOffset = dot(n, family.offset)
            // An offset with no component across the lines gives zero line spacing; skip it, and skip
            // non-finite spacing.
            if (!rOffset.isFinite() || rOffset.absoluteValue < 1e-12) continue
            val sOffset = dot(u, family.offset)
            // Project the rings once per family into (along-line, across-line) coordinates relative to
            // the family base.
            val projected = rings.map { ring ->
                ring.map { p ->
                    val dx = (p.x - family.base.x).toDouble()
                    val dy = (p.y - family.base.y).toDouble()
                    Point2(u.x * dx + u.y * dy, n.x * dx + n.y * dy)
                }
            }
            var lineMin = projected.minOf { ring -> ring.minOf { it.y / rOffset } }
            var lineMax = projected.maxOf { ring -> ring.maxOf { it.y / rOffset } }
            // Bound the line indices before converting them to Long.
            if (!lineMin.isFinite() || !lineMax.isFinite() || lineMin.absoluteValue > 1e14 || lineMax.absoluteValue > 1e14) continue
            // Only whole line indices inside the projected extent are drawn.
            lineMin = ceil(lineMin)
            lineMax = floor(lineMax)
            if (lineMax < lineMin) continue
            // A proportionally coarser stride keeps the scanline count within the bound.
            val stride = ceil((lineMax - lineMin + 1.0) / maxCrossingsPerScanline).toLong()
            // Each family gets its own budget, and what a skipped or short family leaves unused is
            // not passed on.
            val familyEnd = marks.size + perFamily
            // Even-odd line fill through the projected rings. Crossings are where a ring edge straddles
            // the scanline (half-open, so a vertex is counted once); the sorted crossings pair up into
            // inside spans. Marks are appended up to the per-family budget.
            for (k in lineMin.toLong()..lineMax.toLong() step stride) {
                if (marks.size >= familyEnd) break
                val crossings = ArrayList<Double>()
                // Line k lies k spacings across from the base. Its dash origin k * sOffset
                // staggers consecutive lines along the offset.
                val scanY = k * rOffset
                for (ring in projected) {
                    var prev = ring.last()
                    for (edge in ring) {
                        // Half-open test, so an edge ending exactly on the scanline counts on one
                        // side only. The two ends always differ here, so the division below never
                        // divides by zero.
                        if ((prev.y > scanY) != (edge.y > scanY)) {
                            crossings.add(prev.x + (edge.x - prev.x) * ((scanY - prev.y) / (edge.y - prev.y)))
                        }
                        prev = edge
                    }
                }
                // Pair sorted crossings 0-1, 2-3, ...; a trailing unpaired crossing is dropped.
                if (crossings.size < 2) continue
                crossings.sort()
                // Stepping only to lastIndex keeps r + 1 in range.
                for (r in 0 until crossings.lastIndex step 2) {
                    if (marks.size >= familyEnd) break
                    val t0 = crossings[r]
                    val t1 = crossings[r + 1]
                    // This also rejects NaN bounds, and equal crossings give no span.
                    if (!(t1 > t0)) continue
                    // Chop the span t0..t1 on the family dash cycle.
                    dashSpan(t0, t1, k * sOffset, family.dashes, familyEnd - marks.size) { d0, d1 ->
                        if (marks.size < familyEnd && d0.isFinite() && d1.isFinite()) {
                            // Maps an along-line coordinate on this scanline back to world
                            // coordinates.
                            fun at(t: Double) = Point2(family.base.x + u.x * t + n.x * scanY, family.base.y + u.y * t + n.y * scanY)
                            marks.add(at(d0) to at(d1))
                        }
                    }
                }
            }
        }
        return marks
    }

    // Chop the span [a, b] on the repeating dash cycle anchored at origin: positive dashes emit their
    // overlap with the span, zero-length dashes emit a point inside the span, negative dashes are gaps.
    // A degenerate or non-finite cycle, or one that would emit more pieces than remaining allows,
    // emits the whole span instead.
    private fun dashSpan(a: Double, b: Double, origin: Double, dashes: List<Double>, remaining: Int, emit: (Double, Double) -> Unit) {
        val period = dashes.sumOf { it.absoluteValue }
        // The piece estimate is the whole cycles in the span, plus one partial cycle at each end,
        // times the dashes per cycle.
        if (period <= 1e-12 || !period.isFinite() || ((b - a) / period + 2.0) * dashes.size > remaining) {
            emit(a, b)
            return
        }
        // Start of the dash cycle at or below a. Kotlin's % keeps the dividend's sign, hence the
        // second wrap. With origin 0 and period 3, a = -1 gives d = -3 and a = 5 gives d = 3.
        var d = a - ((a - origin) % period + period) % period
        while (d < b) {
            var e = d
            for (dash in dashes) {
                val f = e + dash.absoluteValue
                if (dash == 0.0 && a <= e && e <= b) emit(e, e)
                if (dash > 0.0 && f > a && e < b) emit(max(a, e), min(b, f))
                e = f
            }
            val next = d + period
            // Far from zero, adding the period may no longer change d, so stop here instead of
            // looping forever.
            if (next <= d) break
            d = next
        }
    }
}
