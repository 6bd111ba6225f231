/*
 * Indexes axis-aligned boxes, stored as [minX, minY, maxX, maxY], so that query returns the
 * indices of the boxes overlapping a rectangle. For up to 128 boxes, or when the bounds are
 * missing, build makes a passthrough index that scans every box. Otherwise it fills a quadtree,
 * storing each box in the deepest quadrant that fully contains it. Malformed boxes, out-of-bounds
 * boxes and flagged boxes go to an overflow list. query walks the tree with an explicit stack,
 * then adds the overflow items, and addIfVisible makes the final test for each box.
 */
package ci.mdt.mobile.cad

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CadSpatialIndex private constructor(
    private val boxes: List<DoubleArray>,
    private val nodes: List<Node>,
    private val overflow: IntArray,
    private val forceCandidates: BooleanArray,
    private val passthrough: Boolean
) {
    /**
     * Corners may be given in either order because they are normalised first. Boxes that only
     * touch the rectangle's edge are included.
     */
    fun query(left: Double, bottom: Double, right: Double, top: Double): IntArray {
        if (boxes.isEmpty()) return IntArray(0)
        val minX = min(left, right)
        val maxX = max(left, right)
        val minY = min(bottom, top)
        val maxY = max(bottom, top)
        // The initial capacity is capped at 4096, and the buffer doubles when it fills.
        val out = IntBuffer(minOf(4096, boxes.size))
        // Boxes are scanned in index order, so the result is already ascending without a sort.
        if (passthrough) {
            repeat(boxes.size) { addIfVisible(out, minX, maxX, minY, maxY, it) }
            return out.toArray()
        }
        if (nodes.isNotEmpty()) {
            val stack = IntBuffer(128)
            stack.add(0)
            while (stack.isNotEmpty()) {
                val id = stack.removeLast()
                if (id < 0 || id >= nodes.size) continue
                val node = nodes[id]
                // Pruning is valid because every item in a subtree lies inside its node's bounds.
                if (node.maxX < minX || node.minX > maxX || node.maxY < minY || node.minY > maxY) continue
                node.items.forEach { idx -> addIfVisible(out, minX, maxX, minY, maxY, idx) }
                // A child value of -1 marks an empty quadrant slot.
                node.children.forEach { child -> if (child >= 0) stack.add(child) }
            }
        }
        overflow.forEach { idx -> addIfVisible(out, minX, maxX, minY, maxY, idx) }
        // Tree order is not index order, so the result is sorted to return ascending indices.
        return out.toArray().also { it.sort() }
    }

    // Boxes with fewer than four or non-finite coordinates are always reported.
    private fun addIfVisible(out: IntBuffer, left: Double, right: Double, bottom: Double, top: Double, idx: Int) {
        if (idx !in boxes.indices) return
        // Forced boxes are checked before the geometry test, so they appear even when they lie far
        // outside the rectangle.
        if (idx in forceCandidates.indices && forceCandidates[idx]) {
            out.add(idx)
            return
        }
        val box = boxes[idx]
        val valid = box.size >= 4 && box.all { it.isFinite() }
        if (valid && (box[2] < left || box[0] > right || box[3] < bottom || box[1] > top)) return
        out.add(idx)
    }

    /**
     * removeLast does no empty check, so callers must test isNotEmpty first.
     */
    private class IntBuffer(initialCapacity: Int) {
        private var data = IntArray(max(16, initialCapacity))
        private var size = 0
        fun add(value: Int) {
            if (size == data.size) data = data.copyOf(data.size * 2)
            data[size++] = value
        }
        fun removeLast(): Int = data[--size]
        fun isNotEmpty(): Boolean = size > 0
        fun toArray(): IntArray = data.copyOf(size)
    }

    /**
     * children holds indices into the node list, in the order SW, SE, NW, NE, with lower y counted
     * as south.
     */
    private data class Node(
        val minX: Double,
        val minY: Double,
        val maxX: Double,
        val maxY: Double,
        val children: IntArray = IntArray(4) { -1 },
        val items: MutableList<Int> = ArrayList()
    )

    companion object {
        // alwaysCandidate is copied, so later changes made by the caller do not affect the index.
        fun build(boxes: List<DoubleArray>, preferredBounds: DoubleArray, alwaysCandidate: BooleanArray = BooleanArray(boxes.size) { false }): CadSpatialIndex {
            if (boxes.size <= 128 || preferredBounds.size < 4) {
                return CadSpatialIndex(boxes, emptyList(), IntArray(0), alwaysCandidate.copyOf(), passthrough = true)
            }
            val rawMinX = preferredBounds[0]
            val rawMinY = preferredBounds[1]
            val rawMaxX = preferredBounds[2]
            val rawMaxY = preferredBounds[3]
            val allFinite = listOf(rawMinX, rawMinY, rawMaxX, rawMaxY).all { it.isFinite() }
            // When the bounds are non-finite or degenerate, the unit square 0..1 is used instead,
            // and boxes outside it end up in overflow.
            val worldMinX = if (!allFinite || rawMaxX <= rawMinX || rawMaxY <= rawMinY) 0.0 else rawMinX
            val worldMinY = if (!allFinite || rawMaxX <= rawMinX || rawMaxY <= rawMinY) 0.0 else rawMinY
            val worldMaxX = if (!allFinite || rawMaxX <= rawMinX || rawMaxY <= rawMinY) 1.0 else rawMaxX
            val worldMaxY = if (!allFinite || rawMaxX <= rawMinX || rawMaxY <= rawMinY) 1.0 else rawMaxY
            // For bounds of 0..1000 by 0..500, padding is 1000*1e-8 + 1e-9, about 1.0e-5, so boxes
            // lying exactly on the border still count as inside.
            val padding = max(worldMaxX - worldMinX, worldMaxY - worldMinY) * 1e-8 + 1e-9
            val rootMinX = worldMinX - padding
            val rootMinY = worldMinY - padding
            val rootMaxX = worldMaxX + padding
            val rootMaxY = worldMaxY + padding
            // For example, 200,000 boxes give a depth limit of 9.
            val maxDepth = when {
                boxes.size >= 1_500_000 -> 11
                boxes.size >= 500_000 -> 10
                boxes.size >= 120_000 -> 9
                else -> 8
            }
            // For example, 10,000 boxes reserve 250 nodes, while 1,000 boxes give 25, which is
            // raised to 64.
            val nodes = ArrayList<Node>((boxes.size / 40).coerceIn(64, 250_000))
            nodes.add(Node(rootMinX, rootMinY, rootMaxX, rootMaxY))
            val overflow = ArrayList<Int>()
            boxes.forEachIndexed { index, box ->
                val finiteBox = box.size >= 4 && box.all { abs(it) <= Double.MAX_VALUE }
                val inside = finiteBox && box[0] >= rootMinX && box[2] <= rootMaxX && box[1] >= rootMinY && box[3] <= rootMaxY
                // getOrElse tolerates a flag array that is shorter than the box list.
                if (!finiteBox || !inside || (alwaysCandidate.getOrElse(index) { false })) {
                    overflow.add(index)
                } else {
                    insert(boxes, nodes, maxDepth, 0, index, 0)
                }
            }
            return CadSpatialIndex(boxes, nodes, overflow.toIntArray(), alwaysCandidate.copyOf(), passthrough = false)
        }

        // A childless node keeps up to 32 items. The 33rd item, or any item arriving after a child
        // exists, descends instead. Items already stored are never moved down.
        private fun insert(boxes: List<DoubleArray>, nodes: ArrayList<Node>, maxDepth: Int, nodeId: Int, boxId: Int, depth: Int) {
            val box = boxes[boxId]
            val node = nodes[nodeId]
            if (depth >= maxDepth) {
                node.items.add(boxId)
                return
            }
            if (node.items.size < 32 && node.children.all { it < 0 }) {
                node.items.add(boxId)
                return
            }
            val quadrant = childFor(node, box)
            if (quadrant < 0) {
                node.items.add(boxId)
                return
            }
            var childId = node.children[quadrant]
            if (childId < 0) {
                // Children are created lazily and appended, so the new id equals the current list
                // size.
                childId = nodes.size
                nodes.add(createChild(node, quadrant))
                node.children[quadrant] = childId
            }
            insert(boxes, nodes, maxDepth, childId, boxId, depth + 1)
        }

        // Quadrant fully containing the box, or -1 when it straddles a midline.
        private fun childFor(node: Node, box: DoubleArray): Int {
            val midX = (node.minX + node.maxX) / 2.0
            val midY = (node.minY + node.maxY) / 2.0
            val westFull = box[2] <= midX
            val eastFull = box[0] >= midX
            val southFull = box[3] <= midY
            val northFull = box[1] >= midY
            // A box lying exactly on a midline counts as contained on that side. For example,
            // box[2] == midX makes westFull true, and westFull is tested first.
            if (!westFull && !eastFull || !southFull && !northFull) return -1
            return when {
                southFull -> if (westFull) 0 else 1
                else -> if (westFull) 2 else 3
            }
        }

        private fun createChild(node: Node, quadrant: Int): Node {
            val midX = (node.minX + node.maxX) / 2.0
            val midY = (node.minY + node.maxY) / 2.0
            return when (quadrant) {
                0 -> Node(node.minX, node.minY, midX, midY)
                1 -> Node(midX, node.minY, node.maxX, midY)
                2 -> Node(node.minX, midY, midX, node.maxY)
                else -> Node(midX, midY, node.maxX, node.maxY)
            }
        }
    }
}
