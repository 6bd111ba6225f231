/*
 * Converts DXF group-code records into flat point geometry for a CAD scene. Hatch boundary edges
 * become sampled point lists, and hatch pattern line families are parsed. Mesh faces become
 * polylines, and lightweight polyline vertices are kept with their bulges. Splines are sampled by
 * rational B-spline evaluation. Several readers share pairedPoints for pairing x and y
 * coordinates, and hatch spline edges reuse sampleSpline with different degree and weight codes.
 * Unparsable values are skipped or replaced by defaults instead of throwing, and counts are capped
 * so that large input stays bounded.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object DxfSceneDecoder {

    /** Samples one hatch boundary edge: 1 = line, 2 = circular arc, 3 = elliptic arc, 4 = spline. */
    private fun hatchEdge(edge: List<P>): List<Point2> {
        fun point(xCode: Int, yCode: Int) = Point2(vd(edge, xCode, 0.0), vd(edge, yCode, 0.0))

        return when (vi(edge, 72, 0)) {
            1 -> listOf(point(10, 20), point(11, 21))
            2, 3 -> {
                val center = point(10, 20)
                val elliptic = vi(edge, 72, 0) == 3
                // A circular arc stores its radius; an elliptic arc stores the major axis endpoint.
                val major = if (elliptic) point(11, 21) else Point2(vd(edge, 40, 0.0), 0.0)
                val ratio = if (elliptic) vd(edge, 40, 1.0) else 1.0
                val start = vd(edge, 50, 0.0)
                val end = vd(edge, 51, 360.0)
                if (!start.isFinite() || !end.isFinite() || hypot(major.x, major.y) <= 0.0 ||
                    !ratio.isFinite() || ratio <= 0.0
                ) {
                    return emptyList()
                }
                // A zero in code 73 flips the sign of every sampled angle, so the arc is traced
                // clockwise from the negated start angle.
                val direction = if (vi(edge, 73, 1) != 0) 1.0 else -1.0
                // The sweep is normalised into 0 until 360 even when the end is below the start.
                // For example, start 350 and end 10 gives ((-340 % 360) + 360) % 360 = 20 degrees.
                var sweep = ((end - start) % 360.0 + 360.0) % 360.0
                // Equal start and end angles are read as a full turn, not as an empty arc.
                if (sweep == 0.0) sweep = 360.0
                // The code takes about one step per 3 degrees, bounded to 8..120. A 20 degree
                // sweep needs ceil(6.67) = 7, which is raised to 8, and a full circle gives 120.
                val steps = ceil(sweep / 3.0).toInt().coerceIn(8, 120)
                (0..steps).map { step ->
                    val angle = Math.toRadians((step * sweep / steps + start) * direction)
                    val c = cos(angle)
                    val s = sin(angle) * ratio
                    // The point is the center plus major times cos plus the perpendicular of
                    // major, scaled by ratio, times sin. For a circular arc major is (r, 0), so
                    // this reduces to center + r(cos, sin).
                    Point2(center.x + major.x * c - major.y * s, center.y + major.y * c + major.x * s)
                }
            }
            4 -> sampleSpline(edge, true)
            else -> emptyList()
        }
    }

    /** Reads the pattern line families; each family starts at a code 53 pair and ends before the seed points (98). */
    private fun hatchPattern(data: List<P>): List<CadHatchFamily> {
        // The family count is capped at 128, and a zero or missing count means no pattern lines.
        val lineCount = vi(data, 78, 0).coerceIn(0, 128)
        if (lineCount == 0) return emptyList()
        // Family search stops at the first code 98, so 53 values after the seed points are never
        // read as line starts.
        val end = data.indexOfFirst { it.code == 98 }.let { if (it < 0) data.size else it }
        // Only the first lineCount starts are used, and any extra code 53 pairs fall inside the
        // last family's range.
        val starts = (0 until end).filter { data[it].code == 53 }.take(lineCount)
        return starts.mapIndexedNotNull { index, from ->
            val to = starts.getOrElse(index + 1) { end }
            val line = data.subList(from, to)
            val angle = vd(line, 53, Double.NaN)
            val origin = Point2(vd(line, 43, 0.0), vd(line, 44, 0.0))
            val offset = Point2(vd(line, 45, 0.0), vd(line, 46, 0.0))
            // A family with no code 53 angle keeps the NaN default and is dropped here, along with
            // any non-finite origin or offset.
            if (!listOf(angle, origin.x, origin.y, offset.x, offset.y).all { it.isFinite() }) {
                return@mapIndexedNotNull null
            }
            val dashCount = vi(line, 79, 0).coerceIn(0, 1024)
            // The dash list can be shorter than code 79 says, because unparsable or non-finite
            // entries are removed after the count is applied.
            val dashes = vals(line, 49).take(dashCount).mapNotNull { value ->
                value.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
            }
            CadHatchFamily(Math.toRadians(angle), origin, offset, dashes)
        }
    }

    /** Adds one polyline per mesh face; the face list follows code 93 as a count and that many vertex indices. */
    private fun addMeshEdges(
        scene: CadScene,
        rec: List<P>,
        layer: String?,
        color: Int?,
        handle: String?,
        t: Transform,
        style: CadEntityStyle,
    ) {
        val vertices = pairedPoints(rec, 10, 20)
        if (vertices.size < 2) return
        // Face data is read only after the first code 93, and a record without one yields no
        // faces.
        val start = rec.indexOfFirst { it.code == 93 }
        if (start < 0) return
        val indices = ArrayList<Int>()
        for (i in start + 1 until rec.size) {
            val p = rec[i]
            // Reading stops at code 94 or 95, or at the next code 90 once more than five million
            // indices are held.
            if (p.code == 94 || p.code == 95 || p.code == 90 && indices.size > 5_000_000) break
            if (p.code == 90) {
                p.value.trim().toIntOrNull()?.let { indices.add(it) }
            }
        }
        var added = 0
        var cursor = 0
        // The index list is a run of a count followed by that many vertex indices. For example,
        // [3, 0, 1, 2, 2, 4, 5] gives a triangle and then a two-point edge.
        while (cursor < indices.size) {
            val count = indices[cursor++]
            // A bad count or a truncated face stops all further parsing, and faces added so far
            // stay in the scene.
            if (count !in 2..10000 || cursor + count > indices.size) return
            val face = ArrayList<Point2>(count)
            repeat(count) {
                val index = indices[cursor++]
                // Out-of-range indices are skipped, so a face can end up with fewer points than
                // its count.
                if (index in vertices.indices) face.add(t.apply(vertices[index]))
            }
            if (face.size >= 2) {
                // Faces with three or more points are closed, and two-point faces stay open
                // segments.
                scene.entities.add(CadEntity.Polyline(layer, color, handle, face, face.size >= 3, style))
                added++
            }
            if (added > 2_000_000) return
        }
    }

    /**
     * Collects vertices in order: each code 10 starts a new vertex, and the 20 and 42 values that
     * follow fill its y and bulge. Unlike pairedPoints, it keeps vertices with bad coordinates as
     * NaN, so points and bulges stay index-aligned. A 20 or 42 value that comes before any 10 is
     * ignored.
     */
    private fun lwVertices(rec: List<P>): Pair<List<Point2>, List<Double>> {
        val raws = ArrayList<LwRaw>()
        var current: LwRaw? = null
        for (p in rec) {
            when (p.code) {
                10 -> {
                    current = LwRaw(p.value.trim().toDoubleOrNull() ?: Double.NaN)
                    raws.add(current)
                }
                20 -> current?.y = p.value.trim().toDoubleOrNull()
                42 -> current?.bulge = p.value.trim().toDoubleOrNull() ?: 0.0
            }
        }
        val points = ArrayList<Point2>(raws.size)
        val bulges = ArrayList<Double>(raws.size)
        for (raw in raws) {
            points.add(Point2(raw.x, raw.y ?: Double.NaN))
            bulges.add(raw.bulge)
        }
        return points to bulges
    }

    /** Pairs each x value with the next y value; a y without a preceding x is dropped. */
    private fun pairedPoints(rec: List<P>, xCode: Int, yCode: Int): List<Point2> {
        val points = ArrayList<Point2>()
        var x: Double? = null
        for (p in rec) {
            when (p.code) {
                xCode -> x = p.value.trim().toDoubleOrNull()
                yCode -> {
                    val y = p.value.trim().toDoubleOrNull()
                    if (x != null && y != null && x.isFinite() && y.isFinite()) {
                        points.add(Point2(x, y))
                    }
                    // Clearing x means each x is used at most once. A second y in a row is
                    // dropped, and an x that is never followed by a y is overwritten.
                    x = null
                }
            }
        }
        return points
    }

    /** Samples a rational B-spline; falls back to the fit points, then the control points. */
    private fun sampleSpline(rec: List<P>, hatchEdge: Boolean = false): List<Point2> {
        val control = pairedPoints(rec, 10, 20)
        val fit = pairedPoints(rec, 11, 21)
        // Hatch spline edges store degree under 94 and weights under 42, whereas standalone
        // splines use 71 and 41. The degree is kept within 1..12.
        val degree = vi(rec, if (hatchEdge) 94 else 71, 3).coerceIn(1, 12)
        val knots = vals(rec, 40).mapNotNull { it.trim().toDoubleOrNull() }
        val weightValues = vals(rec, if (hatchEdge) 42 else 41).mapNotNull { it.trim().toDoubleOrNull() }
        // Evaluation needs n + p + 1 knots. For example, 4 control points at degree 3 need 8
        // knots, or the code falls back.
        if (control.size >= degree + 1 && knots.size >= control.size + degree + 1) {
            val weights = DoubleArray(control.size) { i ->
                weightValues.getOrNull(i)?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
            }
            // The valid parameter range is knots[p] to knots[n]. With 4 points at degree 3 that is
            // knots[3] to knots[4].
            val low = knots.getOrNull(degree) ?: return control
            val high = knots.getOrNull(control.size) ?: return control

            // Cox-de Boor evaluation at parameter t.
            fun eval(t: Double): Point2? {
                val n = control.size
                var basis = DoubleArray(n)
                // The half-open spans [a, b) never contain the end parameter, so the basis there
                // is set directly to the last control point.
                if (abs(t - high) <= 1e-12) {
                    basis[n - 1] = 1.0
                } else {
                    for (i in 0 until n) {
                        val a = knots.getOrNull(i) ?: continue
                        val b = knots.getOrNull(i + 1) ?: continue
                        if (t >= a && t < b) basis[i] = 1.0
                    }
                }
                // Each pass raises the basis degree by one. Zero-length knot spans contribute
                // nothing instead of dividing by zero.
                for (k in 1..degree) {
                    val next = DoubleArray(n)
                    for (i in 0 until n) {
                        val left = (knots.getOrNull(i + k) ?: 0.0) - (knots.getOrNull(i) ?: 0.0)
                        val right = (knots.getOrNull(i + k + 1) ?: 0.0) - (knots.getOrNull(i + 1) ?: 0.0)
                        next[i] = (if (abs(left) > 1e-15) (t - knots[i]) / left * basis[i] else 0.0) +
                            (if (i + 1 < n && abs(right) > 1e-15) (knots[i + k + 1] - t) / right * basis[i + 1] else 0.0)
                    }
                    basis = next
                }
                var x = 0.0
                var y = 0.0
                var sum = 0.0
                for (i in 0 until n) {
                    val w = basis[i] * weights[i]
                    x += control[i].x * w
                    y += control[i].y * w
                    sum += w
                }
                // A weighted sum near zero gives no point, and that sample is skipped.
                return if (abs(sum) > 1e-15) Point2(x / sum, y / sum) else null
            }

            if (low.isFinite() && high.isFinite() && high > low) {
                // The code takes ten samples per control point, bounded to 24..320.
                val samples = (control.size * 10).coerceIn(24, 320)
                val out = ArrayList<Point2>(samples + 1)
                for (i in 0..samples) {
                    // The last sample uses high exactly, so rounding cannot leave the curve short
                    // of its end.
                    val t = if (i == samples) high else (high - low) * i / samples + low
                    eval(t)?.let { out.add(it) }
                }
                if (out.size >= 2) return out
            }
        }
        // Fit points are used when there are at least two of them. Otherwise the raw control
        // points are returned, which can be empty or a single point.
        return if (fit.size < 2) control else fit
    }
}
