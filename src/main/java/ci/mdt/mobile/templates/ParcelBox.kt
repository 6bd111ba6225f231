/*
 * Axis-aligned rectangle spanning (x0, y0) to (x1, y1), offering its size, its center, a
 * containment test with a margin, scaled mapping of points from another box, and a JTS geometry.
 */
package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Point2
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry

data class ParcelBox(
    val x0: Double,
    val y0: Double,
    val x1: Double,
    val y1: Double,
) {
    val w get() = x1 - x0
    val h get() = y1 - y0
    val center get() = Point2((x0 + x1) / 2, (y0 + y1) / 2)

    /**
     * A positive margin shrinks every side inward, and points exactly on an edge count as inside.
     */
    fun contains(p: Point2, margin: Double = 0.0) =
        (p.x >= x0 + margin && p.x <= x1 - margin &&
                p.y >= y0 + margin && p.y <= y1 - margin)

    /** Mappe un point de `source` dans cette boîte. */
    fun project(p: Point2, source: ParcelBox, factor: Double) =
        Point2(x0 + (p.x - source.x0) * factor, y0 + (p.y - source.y0) * factor)

    /**
     * Envelope takes both x bounds first, then both y bounds.
     */
    fun geometry(): Geometry = ParcelDocuments.geometry.toGeometry(Envelope(x0, x1, y0, y1))
}
