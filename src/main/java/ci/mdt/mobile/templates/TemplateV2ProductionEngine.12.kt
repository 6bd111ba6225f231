package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Point2
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

// Geometry helpers (bounds, clipping, triangulation) and the writers that build DXF entity text.
object TemplateV2ProductionEngine {

    private fun boundsCenter(points: List<Point2>): Point2 {
        // An empty list throws NoSuchElementException from minOf.
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val centerX = (minX + maxX) / 2.0
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        return Point2(centerX, (minY + maxY) / 2.0)
    }

    private fun expandedBounds(points: List<Point2>, padFactor: Double, minPad: Double = 1.0): Bounds {
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // The larger extent times padFactor, but never below minPad. With a 200×50 extent and a
        // factor of 0.1 the pad is 20. With a 5×5 extent it is 0.5, so minPad 1 wins.
        val pad = max(minPad, max(maxX - minX, maxY - minY).coerceAtLeast(1e-6) * padFactor)
        return Bounds(minX - pad, minY - pad, maxX + pad, maxY + pad)
    }

    // Liang-Barsky clipping of segment a-b to the bounds; null when the segment lies outside.
    private fun clipLine(a: Point2, b: Point2, r: Bounds): Pair<Point2, Point2>? {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val p = doubleArrayOf(-dx, dx, -dy, dy)
        val q = doubleArrayOf(a.x - r.minX, r.maxX - a.x, a.y - r.minY, r.maxY - a.y)
        var tExit = 1.0
        var tEnter = 0.0
        for (i in 0 until 4) {
            // A near-zero p means the segment runs parallel to this edge. It is rejected only when
            // it starts on the outside of that edge.
            if (abs(p[i]) < 1e-15) {
                if (q[i] < 0.0) return null
            } else {
                val t = q[i] / p[i]
                // A negative p marks where the segment enters the box and a positive p where it
                // leaves. An entry after the exit means the segment misses the box.
                if (p[i] < 0.0) {
                    if (t > tExit) return null
                    if (t > tEnter) tEnter = t
                } else {
                    if (t < tEnter) return null
                    if (t < tExit) tExit = t
                }
            }
        }
        return Point2(a.x + tEnter * dx, a.y + tEnter * dy) to Point2(a.x + dx * tExit, a.y + tExit * dy)
    }

    // Ear-clipping triangulation; falls back to a fan from the first vertex when no ear is found.
    private fun triangulatePolygon(poly0: List<Point2>): List<List<Point2>> {
        val poly = poly0.toMutableList()
        if (poly.size > 1 && hypot(poly.first().x - poly.last().x, poly.first().y - poly.last().y) < 1e-9) {
            poly.removeAt(poly.lastIndex)
        }
        if (poly.size < 3) return emptyList()

        fun signedArea(points: List<Point2>): Double {
            var area = 0.0
            for (i in points.indices) {
                val p = points[i]
                val q = points[(i + 1) % points.size]
                area += p.x * q.y - q.x * p.y
            }
            return area / 2.0
        }

        fun cross(o: Point2, a: Point2, b: Point2): Double =
            (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

        fun inside(p: Point2, a: Point2, b: Point2, c: Point2): Boolean {
            val c1 = cross(a, b, p)
            val c2 = cross(b, c, p)
            val c3 = cross(c, a, p)
            return c1 >= -1e-9 && c2 >= -1e-9 && c3 >= -1e-9
        }

        // Forcing counter-clockwise order makes a convex ear's cross product positive, which the
        // test below relies on.
        if (signedArea(poly) < 0.0) poly.reverse()
        val indices = poly.indices.toMutableList()
        val triangles = ArrayList<List<Point2>>()
        var guard = 0
        outer@ while (indices.size > 3) {
            // Caps the passes at n² so degenerate input cannot loop forever.
            if (guard++ >= poly.size * poly.size) break
            for (k in 0 until indices.size) {
                val prev = indices[(k - 1 + indices.size) % indices.size]
                val cur = indices[k]
                val next = indices[(k + 1) % indices.size]
                val a = poly[prev]
                val b = poly[cur]
                val c = poly[next]
                if (cross(a, b, c) <= 1e-10) continue
                // inside() accepts points within 1e-9 of an edge, so a vertex lying on a candidate
                // ear's boundary also blocks that ear.
                if (indices.any { it != prev && it != cur && it != next && inside(poly[it], a, b, c) }) continue
                triangles.add(listOf(a, b, c))
                indices.removeAt(k)
                continue@outer
            }
            // No ear was found in a full pass, so cutting stops here.
            break
        }
        if (indices.size == 3) {
            triangles.add(listOf(poly[indices[0]], poly[indices[1]], poly[indices[2]]))
        }
        // The fan from vertex 0 is used only when no ear was cut at all.
        if (triangles.isEmpty() && poly.size >= 3) {
            for (i in 1 until poly.lastIndex) {
                triangles.add(listOf(poly[0], poly[i], poly[i + 1]))
            }
        }
        return triangles
    }

    private fun dxfSolidHatch(
        layer: String,
        poly0: List<Point2>,
        color: Int? = null,
        transparency: Int? = null,
        hatchStyle: Int = 1
    ): String = buildString {
        val poly = poly0.toMutableList()
        // Drops a repeated closing vertex. The boundary is written with its closed flag, and the
        // vertex count in group 93 must match the points written.
        if (poly.size > 1 && hypot(poly.first().x - poly.last().x, poly.first().y - poly.last().y) < 1e-9) {
            poly.removeAt(poly.lastIndex)
        }
        // Fewer than 3 distinct vertices produce an empty string.
        if (poly.size >= 3) {
            append("0\nHATCH\n100\nAcDbEntity\n8\n$layer\n")
            color?.let { append("62\n$it\n") }
            transparency?.let { append("440\n$it\n") }
            append("100\nAcDbHatch\n10\n0\n20\n0\n30\n0\n210\n0\n220\n0\n230\n1\n2\nSOLID\n70\n1\n71\n0\n91\n1\n92\n3\n72\n0\n73\n1\n")
            append("93\n${poly.size}\n")
            for (point in poly) {
                append("10\n${fmt(point.x)}\n20\n${fmt(point.y)}\n")
            }
            append("97\n0\n")
            append("75\n${hatchStyle.coerceIn(0, 2)}\n76\n1\n")
            append("98\n0\n")
        }
    }

    private fun dxfLine(
        layer: String,
        a: Point2,
        b: Point2,
        color: Int? = null,
        lineWeight: Int? = null,
        linetype: String? = null,
        trueColor: Int? = null,
        linetypeScale: Double? = null
    ): String = buildString {
        append("0\nLINE\n100\nAcDbEntity\n8\n$layer\n")
        color?.let { append("62\n$it\n") }
        trueColor?.let { append("420\n$it\n") }
        // A lineweight of zero or below is left out rather than written.
        lineWeight?.takeIf { it > 0 }?.let { append("370\n$it\n") }
        linetype?.let { append("6\n$it\n") }
        linetypeScale?.takeIf { it.isFinite() && it > 0.0 }?.let { append("48\n${fmt(it)}\n") }
        append("100\nAcDbLine\n10\n${fmt(a.x)}\n20\n${fmt(a.y)}\n30\n0\n11\n${fmt(b.x)}\n21\n${fmt(b.y)}\n31\n0\n")
    }

    private fun dxfPolyline(
        layer: String,
        pts: List<Point2>,
        closed: Boolean,
        color: Int? = null,
        lineWeight: Int? = null,
        linetype: String? = null,
        trueColor: Int? = null
    ): String = buildString {
        // A single point or an empty list produces an empty string.
        if (pts.size >= 2) {
            append("0\nLWPOLYLINE\n100\nAcDbEntity\n8\n$layer\n")
            color?.let { append("62\n$it\n") }
            trueColor?.let { append("420\n$it\n") }
            lineWeight?.takeIf { it > 0 }?.let { append("370\n$it\n") }
            linetype?.let { append("6\n$it\n") }
            append("100\nAcDbPolyline\n90\n${pts.size}\n70\n${if (closed) 1 else 0}\n")
            for (point in pts) {
                append("10\n${fmt(point.x)}\n20\n${fmt(point.y)}\n")
            }
        }
    }

    private fun dxfCircle(
        layer: String,
        c: Point2,
        r: Double,
        color: Int? = null,
        lineWeight: Int? = null
    ): String = buildString {
        append("0\nCIRCLE\n100\nAcDbEntity\n8\n$layer\n")
        color?.let { append("62\n$it\n") }
        lineWeight?.takeIf { it > 0 }?.let { append("370\n$it\n") }
        // The radius is floored at 1e-6, so a zero or negative radius still yields a circle.
        append("100\nAcDbCircle\n10\n${fmt(c.x)}\n20\n${fmt(c.y)}\n30\n0\n40\n${fmt(max(1e-6, r))}\n")
    }

    private fun dxfText(
        layer: String,
        p: Point2,
        text: String,
        height: Double,
        color: Int? = null,
        trueColor: Int? = null,
        dx: Double = 0.0,
        dy: Double = 0.0,
        style: String? = null,
        rotation: Double = 0.0,
        centered: Boolean = false,
        alignmentPoint: Point2? = null
    ): String = buildString {
        val x = p.x + dx
        val y = p.y + dy
        append("0\nTEXT\n100\nAcDbEntity\n8\n$layer\n")
        color?.let { append("62\n$it\n") }
        trueColor?.let { append("420\n$it\n") }
        append("100\nAcDbText\n10\n${fmt(x)}\n20\n${fmt(y)}\n30\n0\n40\n${fmt(height)}\n")
        // A raw newline in the value would split it into a separate DXF line and break the
        // code/value pairing.
        append("1\n${escapeDxf(text)}\n")
        if (abs(rotation) > 1e-9) {
            append("50\n${fmt(rotation)}\n")
        }
        style?.let { append("7\n$it\n") }
        if (centered) {
            // Centered text needs an alignment point, which defaults to the insertion point.
            val align = alignmentPoint ?: Point2(x, y)
            append("72\n1\n11\n${fmt(align.x)}\n21\n${fmt(align.y)}\n31\n0\n100\nAcDbText\n73\n2\n")
        }
    }

    // Greedy word wrap on single spaces; a word longer than max stays on its own line.
    private fun wrap(s: String, max: Int): List<String> {
        if (s.isBlank()) return emptyList()
        // For example, wrap("aa bb cc", 5) gives ["aa bb", "cc"].
        if (s.length <= max) return listOf(s)
        val words = s.split(' ')
        val lines = ArrayList<String>()
        var current = ""
        for (word in words) {
            if (current.isNotBlank() && current.length + 1 + word.length > max) {
                lines.add(current)
                current = word
            } else if (current.isNotBlank()) {
                current = "$current $word"
            } else {
                current = word
            }
        }
        if (current.isNotBlank()) lines.add(current)
        return lines
    }

    /**
     * CRLF is replaced first so that it becomes one newline, not two.
     */
    private fun String.normaliseDxf(): String = replace("\r\n", "\n").replace("\r", "\n")

    private fun escapeDxf(s: String): String = s.replace("\n", " ").replace("\r", "")

    /**
     * Locale.US guarantees a '.' decimal separator whatever the device locale is. For example,
     * 1.23456 becomes "1.235".
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%.3f", v)

    // Maps any angle into [-90, 90] so that text never reads upside down.
    private fun readableRotation(degrees: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again lands in [0,
        // 360). For example, -30 gives 330, and the next line turns that into -30. 200 becomes
        // -160, then 20 after flipping by 180.
        var d = (degrees % 360.0 + 360.0) % 360.0
        if (d > 180.0) d -= 360.0
        if (d > 90.0) d -= 180.0
        return if (d < -90.0) d + 180.0 else d
    }
}
