/*
 * Finds the smallest closed face of a planar line drawing that contains a touch point. Segment
 * endpoints within the snap tolerance are merged into shared nodes, and duplicate undirected edges
 * collapse into one. Each node's neighbours are sorted by angle, and faces are walked by turning
 * at every node. Each directed edge is traced at most once, and the search gives up with null when
 * the thread is interrupted.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

object CadLotTopology {
    data class Segment(val a: Point2, val b: Point2)

    /**
     * Returns null when the segment count is outside 3..60000, when fewer than three distinct
     * edges remain, or when no traced face contains the touch point.
     */
    fun findContainingFace(segments: List<Segment>, touch: Point2, snapTolerance: Double, maxWalk: Int = 4_096): List<Point2>? {
        if (Thread.currentThread().isInterrupted || segments.size !in 3..60_000) return null
        val tolerance = snapTolerance.coerceAtLeast(1e-8)
        val nodeByKey = linkedMapOf<Key, Int>(); val sums = arrayListOf<DoubleArray>()
        /**
         * Merged nodes sit at the mean of their points, so sums holds x, y and a count for each
         * node index.
         */
        fun node(p: Point2): Int {
            val key = key(tolerance, p); val old = nodeByKey[key]
            if (old != null) { sums[old][0] += p.x; sums[old][1] += p.y; sums[old][2] += 1.0; return old }
            nodeByKey[key] = sums.size; sums += doubleArrayOf(p.x, p.y, 1.0); return nodeByKey.getValue(key)
        }
        val edges = linkedSetOf<Long>()
        for (segment in segments) {
            if (Thread.currentThread().isInterrupted) return null
            val a = node(segment.a); val b = node(segment.b)
            if (a != b) edges += edgeKey(a, b)
        }
        if (edges.size < 3) return null
        val nodes = sums.map { Point2(it[0] / it[2], it[1] / it[2]) }
        val adjacency = Array(nodes.size) { mutableListOf<Int>() }
        edges.forEach { key ->
            val a = (key ushr 32).toInt(); val b = key.toInt()
            if (a in adjacency.indices && b in adjacency.indices) { adjacency[a].add(b); adjacency[b].add(a) }
        }
        /**
         * Sorting neighbours by atan2 puts them in counter-clockwise order around each node, which
         * the turning rule in the walk relies on.
         */
        adjacency.indices.forEach { i -> if (adjacency[i].size > 1) adjacency[i].sortBy { atan2(nodes[it].y - nodes[i].y, nodes[it].x - nodes[i].x) } }
        var best: List<Point2>? = null; var bestArea = Double.POSITIVE_INFINITY
        val visited = HashSet<Long>()
        // Trace the face bounded by each unvisited directed edge and keep the smallest one containing the touch point.
        for (start in adjacency.indices) for (firstNeighbor in adjacency[start]) {
            if (Thread.currentThread().isInterrupted) return null
            if (!visited.add(directed(start, firstNeighbor))) continue
            val path = mutableListOf(start); var previous = start; var current = firstNeighbor; var steps = 0
            while (steps++ < maxWalk) {
                path += current
                val neighbors = adjacency[current]; if (neighbors.size < 2) break
                val at = neighbors.indexOf(previous); if (at < 0) break
                // Takes the neighbour just before the incoming one, wrapping around: with sorted
                // neighbours [A, B, C] and previous at index 0, next is C.
                val next = neighbors[(at - 1 + neighbors.size) % neighbors.size]
                previous = current; current = next
                // The face is closed when the walk is about to repeat its first directed edge; the
                // path then ends with the start node again.
                if (previous == start && next == firstNeighbor) {
                    var poly = path.map(nodes::get)
                    // Drops the repeated start node so the polygon is not closed twice.
                    if (poly.size > 3 && hypot(poly.first().x - poly.last().x, poly.first().y - poly.last().y) <= tolerance * 1.5) poly = poly.dropLast(1)
                    val area = if (poly.size >= 3) area(poly) else 0.0
                    // Faces with area at most tolerance squared are ignored, and the outer
                    // boundary loses to any smaller face that contains the point.
                    if (area > tolerance * tolerance && area < bestArea && contains(touch, poly)) { best = poly; bestArea = area }
                    break
                }
                // Stops when the walk joins a directed edge already used by an earlier trace.
                if (!visited.add(directed(previous, current))) break
            }
        }
        return best
    }

    private data class Key(val x: Long, val y: Long)
    /**
     * With s = 0.5, the points (1.1, 0.8) and (0.9, 1.2) both round to Key(2, 2) and merge.
     */
    private fun key(s: Double, p: Point2) = Key(kotlin.math.round(p.x / s).toLong(), kotlin.math.round(p.y / s).toLong())
    private fun directed(a: Int, b: Int) = (a.toLong() shl 32) xor (b.toLong() and 0xffffffffL)
    /**
     * Orders the pair so that (3, 5) and (5, 3) give the same key and the edge is stored once.
     */
    private fun edgeKey(a: Int, b: Int) = (minOf(a, b).toLong() shl 32) xor (maxOf(a, b).toLong() and 0xffffffffL)
    /**
     * Even-odd ray test: each edge that straddles p.y and crosses to the right of p flips inside.
     */
    fun contains(p: Point2, pts: List<Point2>): Boolean {
        if (pts.size < 3) return false; var inside = false; var j = pts.lastIndex
        for (i in pts.indices) {
            val a = pts[i]; val b = pts[j]; var den = b.y - a.y
            // Clamps near-zero denominators to ±1e-15 so the division stays finite.
            if (abs(den) < 1e-15) den = if (den < 0) -1e-15 else 1e-15; if (((a.y > p.y) != (b.y > p.y)) && p.x < (b.x - a.x) * (p.y - a.y) / den + a.x) inside = !inside; j = i
        }
        return inside
    }
    /**
     * Shoelace formula, taken as an absolute value so the winding order does not matter.
     */
    fun area(pts: List<Point2>) = abs(pts.indices.sumOf { val a = pts[it]; val b = pts[(it + 1) % pts.size]; a.x * b.y - b.x * a.y }) / 2.0
}
