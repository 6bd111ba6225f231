/*
 * Computes survey figures for a closed polygon of Borne points: shoelace area, side lengths,
 * bearings in grads from the Y axis, and vertex angles in grads. Side i runs from point i to point
 * i+1 and wraps to the first point. contenance formats a square-metre area as hectares, ares and
 * centiares.
 */
package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Borne
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

object Topometry {
    fun calculate(input: List<Borne>): TopometryResult {
        // At least three points are needed to close a polygon.
        require(input.size >= 3)
        val n = input.size
        val distances = MutableList(n) { 0.0 }; val gisements = MutableList(n) { 0.0 }; val angles = MutableList(n) { 0.0 }
        var signedTwiceArea = 0.0
        for (i in 0 until n) {
            val a = input[i]; val b = input[(i + 1) % n]
            // Shoelace sum; it is positive when the points run counter-clockwise.
            signedTwiceArea += a.x * b.y - b.x * a.y
            // For example, dx=1 and dy=0 give distance 1 and atan2(1,0)=π/2, which is 100 grads;
            // adding 400 before the modulo keeps negative bearings within 0..400.
            val dx = b.x - a.x; val dy = b.y - a.y
            distances[i] = hypot(dx, dy)
            // Gisement en grades (0..400), compté depuis l'axe Y.
            gisements[i] = (atan2(dx, dy) * 200.0 / PI + 400.0) % 400.0
        }
        val orientation = if (signedTwiceArea >= 0.0) 1 else -1
        for (i in 0 until n) {
            val previous = input[(i - 1 + n) % n]; val current = input[i]; val next = input[(i + 1) % n]
            val ax = previous.x - current.x; val ay = previous.y - current.y
            val bx = next.x - current.x; val by = next.y - current.y
            val cross = ax * by - ay * bx
            val dot = ax * bx + ay * by
            // Angle au sommet en grades, complété à 400 selon le sens de parcours du polygone.
            var interiorGon = atan2(abs(cross), dot) * 200.0 / PI
            // For the counter-clockwise unit square, the vertex (1,0) has cross -1 and dot 0, so
            // it keeps 100 grads; a positive cross times orientation marks a reflex vertex.
            if (cross * orientation > 0.0) interiorGon = 400.0 - interiorGon
            angles[i] = interiorGon
        }
        return TopometryResult(abs(signedTwiceArea) / 2.0, distances, gisements, angles)
    }

    fun contenance(area: Double): String {
        // For example, 12345.6 m² rounds to 12346, which gives 01 Ha 23 A 46 Ca; negative areas
        // clamp to zero.
        val square = area.roundToInt().coerceAtLeast(0)
        return "%02d Ha %02d A %02d Ca".format(square / 10_000, (square % 10_000) / 100, square % 100)
    }
}
