/*
 * Turns pages of scanned or typed X/Y rows into cleaned point lists, checks them, and builds
 * survey geometry from them. points() parses each row, skips unreadable or non-finite values, and
 * merges repeats. blockingMessage() runs those checks page by page and returns the first French
 * error text, or null. geometry() requires that check to pass, then builds numbered bornes for a
 * single page and sketch entities for several pages or for drawing.
 */
package ci.mdt.mobile.scan

import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SketchEntity
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

object CoordinateScanBatch {
    data class Geometry(val bornes: List<Borne>, val sketch: List<SketchEntity>)

    fun points(page: CoordinateScanPage): List<Point2> {
        val result = mutableListOf<Point2>()
        page.rows.forEach { row ->
            val x = CoordinateNumber.read(row.x)?.value?.toDoubleOrNull() ?: return@forEach
            val y = CoordinateNumber.read(row.y)?.value?.toDoubleOrNull() ?: return@forEach
            if (!x.isFinite() || !y.isFinite()) return@forEach
            val point = Point2(x, y)
            // A point is kept only if it lies more than 1e-7 from the last kept point. For an
            // empty list the comparison gives null, so the first point is always added. For
            // example, rows (0,0),(0,0),(1,0) give two points.
            if (result.lastOrNull()?.let { value -> hypot(value.x - x, value.y - y) <= 1e-7 } != true) result.add(point)
        }
        /**
         * A closed ring such as (0,0),(1,0),(0,1),(0,0) loses its last point, so area and vertex
         * counts see three vertices.
         */
        if (result.size > 1 && hypot(result.first().x - result.last().x, result.first().y - result.last().y) <= 1e-7) result.removeAt(result.lastIndex)
        return result
    }

    fun area(points: List<Point2>): Double {
        if (points.size < 3) return 0.0
        val origin = points.first()
        var twiceArea = 0.0
        // This is the shoelace sum taken relative to the first point, which keeps the products
        // small for large coordinates. For example, (0,0),(2,0),(0,2) gives a twiceArea of 4 and
        // an area of 2.
        points.indices.forEach { index -> val a = points[index]; val b = points[(index + 1) % points.size]; twiceArea += (a.x - origin.x) * (b.y - origin.y) - (b.x - origin.x) * (a.y - origin.y) }
        return abs(twiceArea) / 2.0
    }

    fun blockingMessage(pages: List<CoordinateScanPage>, forDrawing: Boolean = true): String? {
        if (pages.isEmpty()) return "Ajoutez au moins une image ou des coordonnées."
        pages.forEachIndexed { index, page ->
            val prefix = "Image ${index + 1} (${page.title}) : "
            page.error?.let { return prefix + it + " Relisez l’image, corrigez les coordonnées ou retirez cette fiche." }
            CoordinateScanRows.blockingMessage(page.rows, page.expectedCountText.toIntOrNull())?.let { return prefix + it }
            val points = points(page)
            val minimum = if (forDrawing) 3 else 2
            if (points.size < minimum) return prefix + if (forDrawing) "au moins 3 sommets distincts X/Y sont nécessaires." else "au moins 2 points distincts X/Y sont nécessaires."
            // Pages with exactly two points, allowed when not drawing, skip the flatness check.
            if (points.size >= 3) {
                val extent = max(points.maxOf { it.x } - points.minOf { it.x }, points.maxOf { it.y } - points.minOf { it.y })
                val area = area(points)
                // The tolerance grows with the square of the larger bounding-box side. An extent
                // of 1000 gives 1e-4, and small extents fall back to 1e-8, so collinear contours
                // are rejected.
                if (area <= max(1e-8, extent * extent * 1e-10)) return prefix + "le contour est aligné ou de surface nulle."
            }
        }
        return null
    }

    fun geometry(pages: List<CoordinateScanPage>, utmHint: Pair<Int, Boolean>? = null, forDrawing: Boolean = true): Geometry {
        // This throws IllegalArgumentException carrying the same message.
        require(blockingMessage(pages, forDrawing) == null) { blockingMessage(pages, forDrawing).orEmpty() }
        // Bornes are numbered from 1. Without a hint they get 0 and true.
        val bornes = if (pages.size == 1) points(pages.single()).mapIndexed { index, point -> Borne(index + 1, point.x, point.y, utmHint?.first ?: 0, utmHint?.second ?: true) } else emptyList()
        // A single page that is not for drawing yields no sketch.
        val sketch = if (pages.size != 1 || forDrawing) pages.flatMap { page ->
            val pagePoints = points(page)
            val polygon = SketchEntity("SCAN_COORD_${page.id}", if (pagePoints.size >= 3) "POLYGON" else "POLYLINE", pagePoints)
            // With several pages, each vertex also gets a POINT and a TEXT label B1, B2 and so on.
            if (pages.size == 1) listOf(polygon) else listOf(polygon) + pagePoints.flatMapIndexed { index, point ->
                listOf(
                    SketchEntity("SCAN_POINT_${page.id}_$index", "POINT", listOf(point)),
                    SketchEntity("SCAN_LABEL_${page.id}_$index", "TEXT", listOf(point), 0.0, "B${index + 1}")
                )
            }
        } else emptyList()
        return Geometry(bornes, sketch)
    }
}
