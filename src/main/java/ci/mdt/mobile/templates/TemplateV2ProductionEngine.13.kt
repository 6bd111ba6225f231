package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Point2
import kotlin.math.max

object TemplateV2ProductionEngine {
    private data class Bounds(
        val minX: Double,
        val minY: Double,
        val maxX: Double,
        val maxY: Double
    ) {
        /**
         * Floored at 1e-9 so a point-sized or inverted box still has a positive extent; minX =
         * maxX = 3 gives 1e-9, not 0.
         */
        val width: Double get() = max(1e-9, maxX - minX)
        val height: Double get() = max(1e-9, maxY - minY)
        val cx: Double get() = (minX + maxX) / 2.0
        val cy: Double get() = (minY + maxY) / 2.0
    }

    private enum class DtTextAlign {
        LEFT, CENTER
    }

    private data class IlotPlacement(
        val text: String,
        val original: Point2,
        val anchor: Point2,
        val supportHull: List<Point2>
    )

    private data class Mapper(
        val src: Bounds,
        val srcCenter: Point2,
        val dst: Bounds,
        val scale: Double,
        val dstCx: Double,
        val dstCy: Double
    ) {
        // Scales the offset from the source center and places it around the destination center.
        fun point(p: Point2): Point2 {
            return Point2(
                dstCx + (p.x - srcCenter.x) * scale,
                dstCy + (p.y - srcCenter.y) * scale
            )
        }

        /**
         * Lengths get the scale but no center shift. With srcCenter (10,10), scale 2 and
         * destination center (50,50), point (12,10) maps to (54,50) and radius 2 becomes 4.
         */
        fun radius(r: Double): Double = r * scale
    }

    private data class PreparedPlPhoto(
        val width: Int,
        val height: Int
    )
}
