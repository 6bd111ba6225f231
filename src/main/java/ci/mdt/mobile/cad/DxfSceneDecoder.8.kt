/*
 * Supporting types for turning DXF data into 2D geometry. They cover a byte-counting input stream,
 * 3D vector math, an object coordinate system that maps local coordinates to the XY plane, a
 * composable 2D affine transform for placed blocks, and group-code pairs read through a reader
 * that can push one pair back. No state is shared between these types.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import java.io.FilterInputStream
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object DxfSceneDecoder {

    /** Counts the bytes read or skipped from the wrapped stream. */
    private class CountingInputStream(input: InputStream) : FilterInputStream(input) {
        var count: Long = 0
            private set

        /**
         * End of stream returns -1, so only non-negative results add a byte to the count.
         */
        override fun read(): Int = super.read().also { if (it >= 0) count += 1L }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) count += it.toLong() }

        /**
         * The skip may cover fewer than n bytes, so only the amount actually skipped is added.
         */
        override fun skip(n: Long): Long = super.skip(n).also { if (it > 0) count += it }
    }

    private data class V3(val x: Double, val y: Double, val z: Double) {
        /**
         * Nested hypot computes the length without overflowing or underflowing the squared terms.
         */
        fun norm(): Double = hypot(hypot(x, y), z)
        /**
         * A length that is tiny, infinite or NaN cannot be divided by, so the unit Z axis is
         * returned instead.
         */
        fun normalized(): V3 =
            norm().let { n ->
                if (n > 1e-15 && n.isFinite()) {
                    V3(x / n, y / n, z / n)
                } else {
                    V3(0.0, 0.0, 1.0)
                }
            }

        fun cross(o: V3): V3 = V3(
            y * o.z - z * o.y,
            z * o.x - x * o.z,
            x * o.y - y * o.x,
        )
    }

    /** Object coordinate system given by its axes. */
    private data class Ocs(val xAxis: V3, val yAxis: V3, val normal: V3) {
        /**
         * Computes x·xAxis + y·yAxis + z·normal and keeps only its x and y components. With the
         * default axes, point(2.0, 3.0) gives (2.0, 3.0).
         */
        fun point(x: Double, y: Double, z: Double = 0.0): Point2 = Point2(
            xAxis.x * x + yAxis.x * y + normal.x * z,
            xAxis.y * x + yAxis.y * y + normal.y * z,
        )

        /**
         * Uses the same formula as point, with no origin term in either.
         */
        fun vector(x: Double, y: Double, z: Double = 0.0): Point2 = Point2(
            xAxis.x * x + yAxis.x * y + normal.x * z,
            xAxis.y * x + yAxis.y * y + normal.y * z,
        )

        /**
         * The normal counts as +Z when its x and y parts are within 1e-12 of zero.
         */
        fun isDefault(): Boolean =
            abs(normal.x) < 1e-12 && abs(normal.y) < 1e-12 &&
                normal.z > 0.999999999
    }

    /** Polyline vertex as read; y and bulge may be set later. */
    private data class LwRaw(val x: Double, var y: Double? = null, var bulge: Double = 0.0)

    private data class HatchBoundary(val flags: Int, val points: List<Point2>, val closed: Boolean)

    /** 2D affine transform; the default is the identity. */
    private data class Transform(
        val a: Double = 1.0,
        val b: Double = 0.0,
        val c: Double = 0.0,
        val d: Double = 1.0,
        val tx: Double = 0.0,
        val ty: Double = 0.0,
    ) {
        /**
         * (a, b) is the image of the x unit vector and (c, d) that of the y unit vector. A 90°
         * rotation (0, 1, -1, 0) maps (1, 0) to (0, 1).
         */
        fun apply(p: Point2): Point2 = Point2(a * p.x + c * p.y + tx, b * p.x + d * p.y + ty)
        fun vector(v: Point2): Point2 = Point2(a * v.x + c * v.y, b * v.x + d * v.y)
        fun scaleX(): Double = hypot(a, b)
        fun scaleY(): Double = hypot(c, d)
        fun rotationDeg(): Double = Math.toDegrees(atan2(b, a))
        fun determinant(): Double = a * d - b * c
        /**
         * Returns the average scale only if both axis lengths match and the axes are perpendicular
         * within tolerance. For example (2, 0, 0, 2) gives 2.0, while (2, 0, 0, 3) gives null.
         */
        fun uniformScaleOrNull(): Double? {
            val x = scaleX(); val y = scaleY(); val dot = a * c + b * d
            val tolerance = maxOf(1e-9, maxOf(x, y) * 1e-9)
            return if (x.isFinite() && y.isFinite() && abs(x - y) <= tolerance && abs(dot) <= tolerance * maxOf(1.0, x)) (x + y) / 2.0 else null
        }
        /**
         * The result applies n first and then this transform.
         */
        fun mul(n: Transform): Transform = Transform(
            a * n.a + c * n.b, b * n.a + d * n.b,
            a * n.c + c * n.d, b * n.c + d * n.d,
            a * n.tx + c * n.ty + tx, b * n.tx + d * n.ty + ty,
        )

        /**
         * Read right to left, a point minus base is scaled, offset by arrayOffset, rotated, moved
         * to ins, then mapped by this. With ins (10, 0), scale 1, 90° and base (1, 0), the point
         * (2, 0) goes to (10, 1).
         */
        fun combine(ins: Point2, xs: Double, ys: Double, rDeg: Double, base: Point2, arrayOffset: Point2 = Point2(0.0, 0.0)): Transform {
            val rr = Math.toRadians(rDeg); val cosR = cos(rr); val sinR = sin(rr)
            return mul(
                Transform(tx = ins.x, ty = ins.y)
                    .mul(Transform(cosR, sinR, -sinR, cosR))
                    .mul(Transform(tx = arrayOffset.x, ty = arrayOffset.y))
                    .mul(Transform(a = xs, d = ys))
                    .mul(Transform(tx = -base.x, ty = -base.y)),
            )
        }
    }

    /** A DXF group code and its value. */
    private data class P(val code: Int, val value: String)

    private interface PairReader : AutoCloseable {
        val pairCount: Long

        fun next(): P?

        /** Puts a pair back so that the next call returns it again. */
        fun push(pair: P)
    }
}
