/*
 * Turns DXF hatch-style records, given as lists of group-code pairs, into scene entities. addHatch
 * splits a record at its first group 75 into boundary paths, each beginning at group 92, and the
 * pattern data after them. hatchBoundary turns each path into point loops. addHatch then emits
 * either solid faces or pattern marks, followed by outline polylines. Every point is lifted
 * through the OCS at the group-30 elevation and then through the transform. addRecordFlush emits
 * one line from four shared Ref cells and clears them and two counters, so callers can build up
 * coordinates between flushes.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.hypot

object DxfSceneDecoder {
    private fun addHatch(scene: CadScene, rec: List<P>, layer: String, color: Int?, handle: String,
                         t: Transform, ocs: Ocs, style: CadEntityStyle) {
        // Group 91 gives the declared path count, and any 92 codes beyond it are dropped by take
        // below.
        val seedCount = vi(rec, 91, 0)
        if (seedCount <= 0) return
        // Path starts are searched only before the first 75, so a 92 inside the pattern data is
        // never read as a path; with no 75, the whole record is searched.
        val patternStart = rec.indexOfFirst { it.code == 75 }.let { if (it < 0) rec.size else it }
        val pathStarts = rec.subList(0, patternStart).mapIndexedNotNull { i, p ->
            i.takeIf { p.code == 92 }
        }.take(seedCount)
        if (pathStarts.isEmpty()) return
        val boundaries = pathStarts.indices.flatMap { boundaryIndex ->
            val start = pathStarts[boundaryIndex]
            // Each path runs up to the next path start, and the last one runs up to patternStart.
            val end = pathStarts.getOrElse(boundaryIndex + 1) { patternStart }
            hatchBoundary(rec.subList(start, end))
        }
        // Elevation is read only from the header before the first path, defaulting to 0.0.
        val elevation = vd(rec.subList(0, pathStarts.first()), 30, 0.0)
        fun world(p: Point2) = t.apply(ocs.point(p.x, p.y, elevation))
        val explicitLoops = boundaries.filter { it.closed && it.points.size >= 3 }
        val hatchStyle = vi(rec, 75, 0)
        val outerLoops = explicitLoops.filter { it.flags and 1 != 0 }
        // Group 75 picks which closed loops take part in the fill
        val loverings = when (hatchStyle) {
            // Style 1 keeps loops with flag bit 0x1 or 0x10 set, so flags 16 is kept and flags 2
            // is dropped; with no bit-1 loops at all, every closed loop is used.
            1 -> if (outerLoops.isEmpty()) explicitLoops else explicitLoops.filter { it.flags and 0x11 != 0 }
            2 -> outerLoops.ifEmpty { explicitLoops }
            else -> explicitLoops
        }
        val patternFaces = loverings.map { it.points }
        val isMPolygon = style.sourceType == "MPOLYGON"
        val rootRecord = rec.subList(0, pathStarts.first())
        // MPOLYGON reads solidity from group 71; other hatches need group 70 equal to 1 or a
        // pattern name of SOLID, matched without case.
        val solid = if (isMPolygon) vi(rootRecord, 71, 0) == 1 else
            vi(rootRecord, 70, 0) == 1 || v(rootRecord, 2).equals("SOLID", true)
        val fillColor = if (isMPolygon) {
            // Group 63 defaults to 256, so only ACI values 1 to 255 replace the entity color.
            vi(rootRecord, 63, 256).takeIf { it in 1..255 }.let { if (it != null) AciPalette.color(it) else color }
        } else color
        val filled: Boolean
        if (solid) {
            // A throwing face builder yields no faces, which leaves filled false and lets every
            // boundary be drawn as an outline below.
            val faces = runCatching { CadHatchGeometry.solidFaces(patternFaces, hatchStyle == 2) }.getOrDefault(emptyList())
            val meshStyle = style.copy(sourceType = "SOLID")
            faces.forEach { face ->
                scene.entities += CadEntity.Polyline(layer, fillColor, handle,
                    face.map { p -> ocs.point(p.x, p.y, elevation).let { t.apply(it) } }, true, meshStyle)
            }
            filled = faces.isNotEmpty()
        } else {
            val families = hatchPattern(rec.subList(patternStart, rec.size))
            val marks = CadHatchGeometry.patternMarks(patternFaces, families, 8192)
            val markStyle = style.copy(sourceType = "HATCH_PATTERN", lineType = "CONTINUOUS")
            for ((a, b) in marks) {
                // A mark with equal endpoints has no length, so it becomes a Point entity.
                if (a == b) {
                    scene.entities += CadEntity.Point(layer, fillColor, handle, world(a), markStyle)
                } else {
                    scene.entities += CadEntity.Line(layer, fillColor, handle, world(a), world(b), markStyle)
                }
            }
            filled = marks.isNotEmpty()
        }
        // Closed loops are outlined only when nothing was filled or the source is an MPOLYGON;
        // open boundaries are always drawn.
        boundaries.filter { !filled || !it.closed || isMPolygon }.forEach { boundary ->
            val entity = CadEntity.Polyline(layer, color, handle,
                boundary.points.map { p -> ocs.point(p.x, p.y, elevation).let { t.apply(it) } }, boundary.closed, style)
            scene.entities += entity
        }
    }

    private fun hatchBoundary(path: List<P>): List<HatchBoundary> {
        val flags = vi(path, 92, 0)
        val edgeStart = path.indexOfFirst { it.code == 93 }
        if (edgeStart < 0) return emptyList()
        val edgeCount = vi(path, 93, 0)
        if (edgeCount <= 0) return emptyList()
        val edges = path.subList(edgeStart + 1, path.size)
        // Flag bit 2 marks a polyline path, whose vertices come from the leading run of 10, 20 and
        // 42 codes.
        if (flags and 2 != 0) {
            val (vertices, bulges) = lwVertices(edges.takeWhile { it.code == 10 || it.code == 20 || it.code == 42 })
            if (vertices.size < 2 || vertices.any { !it.x.isFinite() || !it.y.isFinite() }) return emptyList()
            // Group 73 defaults to 1, and the path counts as closed only if every vertex matches
            // the group-93 edge count.
            val closed = vi(path.subList(0, edgeStart), 73, 1) != 0 && vertices.size == edgeCount
            val curved = expandBulges(vertices.take(edgeCount), bulges.take(edgeCount), closed)
            return listOf(HatchBoundary(flags, if (closed) trimClosingPoint(curved) else curved, closed))
        }

        val sourceEdgeStarts = edges.mapIndexedNotNull { i, p -> i.takeIf { p.code == 72 } }.take(edgeCount)
        // Edge data stops at the last group 97, or at the end if there is none.
        val boundaryTerminator = edges.indexOfLast { it.code == 97 }.takeIf { it >= 0 } ?: edges.size
        val boundaries = mutableListOf<HatchBoundary>()
        var current = mutableListOf<Point2>()
        fun finish() {
            if (current.size >= 2) {
                // At least four points are required, so a three-edge triangle, which gives four
                // points with equal ends, counts as closed.
                val closed = current.size >= 4 && sameHatchPoint(current.first(), current.last())
                boundaries += HatchBoundary(flags, if (closed) trimClosingPoint(current) else current, closed)
            }
            current = mutableListOf()
        }
        sourceEdgeStarts.forEachIndexed { index, start ->
            val end = sourceEdgeStarts.getOrElse(index + 1) { boundaryTerminator }.coerceAtMost(boundaryTerminator)
            val points = if (end > start) hatchEdge(edges.subList(start, end)) else emptyList()
            // An edge with missing or non-finite coordinates ends the loop being built.
            if (points.size < 2 || points.any { !it.x.isFinite() || !it.y.isFinite() }) {
                finish(); return@forEachIndexed
            }
            if (current.isNotEmpty() && !sameHatchPoint(current.last(), points.first())) {
                if (sameHatchPoint(current.last(), points.last())) {
                    // An edge whose end meets the chain is reversed, and drop(1) skips the shared
                    // point.
                    points.asReversed().drop(1).let(current::addAll); return@forEachIndexed
                } else finish()
            }
            current.addAll(if (current.isEmpty()) points else points.drop(1))
        }
        finish()
        return boundaries
    }

    /**
     * Points within a distance of 1e-7 are treated as the same point.
     */
    private fun sameHatchPoint(a: Point2, b: Point2) = hypot(a.x - b.x, a.y - b.y) <= 1e-7
    private fun trimClosingPoint(points: List<Point2>) =
        if (points.size > 1 && sameHatchPoint(points.first(), points.last())) points.dropLast(1) else points

    /**
     * Missing coordinates become NaN, so the finiteness checks in hatchBoundary reject them.
     */
    private fun hatchEdgePoint(data: List<P>, sx: Int, sy: Int) =
        Point2(vd(data, sx, Double.NaN), vd(data, sy, Double.NaN))

    private fun addRecordPt(t: Transform, rec: List<P>, sx: Int = 10, sy: Int = 20) =
        t.apply(Point2(vd(rec, sx, 0.0), vd(rec, sy, 0.0)))

    private fun addRecordFlush(x1: Ref.ObjectRef<Double?>, y1: Ref.ObjectRef<Double?>, x2: Ref.ObjectRef<Double?>,
                               y2: Ref.ObjectRef<Double?>, t: Transform, scene: CadScene, layer: String,
                               color: Int?, handle: String, style: CadEntityStyle,
                               startCount: Ref.DoubleRef, pointCount: Ref.DoubleRef) {
        val xa = x1.element; val ya = y1.element; val xb = x2.element; val yb = y2.element
        if (xa != null && ya != null && xb != null && yb != null) {
            val a = t.apply(Point2(xa, ya)); val b = t.apply(Point2(xb, yb))
            // NaN fails every comparison and infinity exceeds MAX_VALUE, so the line is emitted
            // only when both endpoints are finite.
            if (listOf(a.x, a.y, b.x, b.y).all { abs(it) <= Double.MAX_VALUE }) scene.entities +=
                CadEntity.Line(layer, color, handle, a, b, style)
        }
        // The cells and counters are cleared even when no line was emitted.
        x1.element = null; y1.element = null; startCount.element = 0.0
        x2.element = null; y2.element = null; pointCount.element = 0.0
    }
}
