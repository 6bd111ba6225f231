/*
 * Turns a CadScene into one flat float array of line segments for a native renderer. build first
 * sums per-entity counts from baseSegmentsFor and checks the resulting size against the heap
 * budget. It then allocates the array once and walks the entities a second time, turning circles
 * and arcs into chords and clipping construction lines to padded bounds. Each segment goes through
 * the local addSegment, which writes STRIDE floats or silently drops the segment. baseSegmentsFor
 * must apply the same filters as the emission loop, or the estimate stops bounding the records
 * written.
 */
package ci.mdt.mobile.nativecad

import android.graphics.Color
import ci.mdt.mobile.cad.CadDisplayTuning
import ci.mdt.mobile.cad.CadEntity
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.model.Point2
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object NativeCadGeometryBuilder {
    /**
     * Floats per record: four coordinates, four colour channels, the layer index and four
     * residuals.
     */
    const val STRIDE = 13

    fun build(scene: CadScene): NativeCadGeometry {
        scene.prepareGeometryCaches()
        val bounds = scene.displayBounds()
        // Bounds are read as [minX, minY, maxX, maxY], so the origin is their centre; bounds (100,
        // 200, 300, 600) give origin (200, 400), keeping the float offsets small.
        val originX = (bounds[0] + bounds[2]) * 0.5
        val originY = (bounds[1] + bounds[3]) * 0.5
        // Declared layers come first in key order, then unseen entity layers, with blank names
        // mapped to "0"; an empty scene still yields the single layer "0".
        val layerNames = linkedSetOf<String>().apply {
            addAll(scene.layers.keys)
            addAll(scene.entities.map { entity -> entity.layer.ifBlank { "0" } })
            if (isEmpty()) add("0")
        }.toList()
        // Names come from a set, so each maps to exactly one position.
        val layerIndex = layerNames.withIndex().associate { indexed -> indexed.value to indexed.index }
        // Upper bound on records, used only to size the array and check memory.
        val maxSegmentsEstimate = scene.entities.withIndex().sumOf { indexed ->
            baseSegmentsFor(scene, indexed.index, indexed.value)
        }
        val runtime = Runtime.getRuntime()
        // For a 256 MiB max heap with 100 MiB used, available is 156 MiB and budget 140 MiB. The
        // direct budget is then min(63, 64) = 63 MiB.
        val heapUsed = (runtime.totalMemory() - runtime.freeMemory()).coerceAtLeast(0L)
        val heapAvailable = (runtime.maxMemory() - heapUsed).coerceAtLeast(0L)
        val budget = (heapAvailable - 16L * 1024L * 1024L).coerceAtLeast(0L)
        val directBudget = minOf(budget * 45L / 100L, runtime.maxMemory() * 25L / 100L)
        val requiredFloats = maxSegmentsEstimate * STRIDE
        // 52 bytes per segment, so one million segments need 52,000,000 bytes, reported as 49 Mo
        // because of integer division.
        val requiredReadableBytes = maxSegmentsEstimate * STRIDE * java.lang.Float.BYTES.toLong()
        if (requiredReadableBytes > directBudget) {
            throw IllegalArgumentException(
                "Mémoire graphique insuffisante pour ce plan (${requiredReadableBytes / 1024L / 1024L} Mo nécessaires). Affichage Canvas de secours."
            )
        }
        // A FloatArray is indexed by Int, so larger estimates cannot be allocated.
        if (requiredFloats > Int.MAX_VALUE.toLong()) {
            throw IllegalArgumentException("Plan trop volumineux pour le moteur graphique mobile.")
        }
        var records = FloatArray(requiredFloats.toInt())
        var floatCount = 0
        var segmentCount = 0

        // Each record: start/end relative to the origin, RGBA, layer index, then the
        // double-precision residuals of the four coordinates lost by the float conversion.
        fun addSegment(
            a: Point2,
            b: Point2,
            entity: CadEntity,
            entityIndex: Int = -1,
            entitySegmentIndex: Int = -1
        ) {
            // Non-finite endpoints produce no record and do not count.
            if (!a.x.isFinite() || !a.y.isFinite() || !b.x.isFinite() || !b.y.isFinite()) return
            // Only lines and polylines pass indices; circle, arc and construction chords keep the
            // -1 defaults and skip the per-segment check.
            if (entityIndex >= 0 && entitySegmentIndex >= 0 && !scene.isDisplaySegmentAllowed(entityIndex, entitySegmentIndex)) return
            // Protects against writing past the estimate; extra segments are dropped silently.
            if (floatCount + STRIDE > records.size) return
            val color = scene.effectiveColor(entity)
            val renderedColor = if (entity is CadEntity.Text) {
                CadDisplayTuning.viewerTextColor(color)
            } else {
                color
            }
            // The colour alpha is scaled by the entity alpha in integer arithmetic. For example,
            // 200 * 128 / 255 = 100.
            val alpha = (Color.alpha(renderedColor) * scene.effectiveAlpha(entity) / 255).coerceIn(0, 255)
            records[floatCount++] = (a.x - originX).toFloat()
            records[floatCount++] = (a.y - originY).toFloat()
            records[floatCount++] = (b.x - originX).toFloat()
            records[floatCount++] = (b.y - originY).toFloat()
            // Channels are normalised to 0..1.
            records[floatCount++] = Color.red(renderedColor) / 255f
            records[floatCount++] = Color.green(renderedColor) / 255f
            records[floatCount++] = Color.blue(renderedColor) / 255f
            records[floatCount++] = alpha / 255f
            // Blank names map to layer "0"; layers missing from the index fall back to index 0.
            records[floatCount++] = (layerIndex[entity.layer.ifBlank { "0" }] ?: 0).toFloat()
            // Residual equals the offset minus its float rounding. For an offset of 1000000.3, the
            // float is 1000000.3125, so about -0.0125 is stored to restore precision.
            records[floatCount++] = ((a.x - originX) - (a.x - originX).toFloat()).toFloat()
            records[floatCount++] = ((a.y - originY) - (a.y - originY).toFloat()).toFloat()
            records[floatCount++] = ((b.x - originX) - (b.x - originX).toFloat()).toFloat()
            records[floatCount++] = ((b.y - originY) - (b.y - originY).toFloat()).toFloat()
            // Counts only records actually written, so it may be below the estimate.
            segmentCount++
        }

        // Canvas-stroked entities are left out here. Text is exempted from that test but still
        // emits nothing below.
        scene.entities.forEachIndexed { entityIndex, entity ->
            if (scene.requiresCanvasStroke(entity) && entity !is CadEntity.Text) return@forEachIndexed
            when (entity) {
                is CadEntity.Line -> addSegment(entity.a, entity.b, entity, entityIndex, 0)
                is CadEntity.Polyline -> {
                    // n points give n-1 segments indexed 0..n-2; an empty list has lastIndex -1
                    // and emits nothing.
                    for (i in 0 until entity.points.lastIndex) {
                        addSegment(entity.points[i], entity.points[i + 1], entity, entityIndex, i)
                    }
                    // The closing edge uses index lastIndex so its permission check is distinct
                    // from the open edges.
                    if (entity.closed && entity.points.size >= 3) {
                        addSegment(entity.points.last(), entity.points.first(), entity, entityIndex, entity.points.lastIndex)
                    }
                }
                is CadEntity.Circle -> {
                    if (!entity.r.isFinite() || entity.r <= 0.0) return@forEachIndexed
                    // Fixed 96 chords of 3.75 degrees. This must equal the 96 in baseSegmentsFor.
                    val segments = 96
                    var previous = Point2(entity.c.x + entity.r, entity.c.y)
                    for (i in 1..segments) {
                        val angle = i * (Math.PI * 2.0) / segments
                        val next = Point2(entity.c.x + cos(angle) * entity.r, entity.c.y + sin(angle) * entity.r)
                        addSegment(previous, next, entity)
                        previous = next
                    }
                }
                is CadEntity.Arc -> {
                    if (!entity.r.isFinite() || entity.r <= 0.0) return@forEachIndexed
                    // Kotlin's % keeps the dividend's sign, so the sweep lands in (0, 360]. For
                    // example, start 350 and end 10 give -340, then 20, and equal angles give a
                    // full 360.
                    val sweep = ((entity.endDeg - entity.startDeg) % 360.0).let { if (it <= 0.0) it + 360.0 else it }
                    // Roughly one chord per 3 degrees, clamped: 20 degrees gives ceil(6.67) = 7,
                    // raised to 8, and 360 degrees gives 120.
                    val segments = ceil(sweep / 3.0).toInt().coerceIn(8, 240)
                    var previous = Point2(
                        entity.c.x + cos(Math.toRadians(entity.startDeg)) * entity.r,
                        entity.c.y + sin(Math.toRadians(entity.startDeg)) * entity.r
                    )
                    for (i in 1..segments) {
                        val angle = Math.toRadians(entity.startDeg + sweep * i / segments)
                        val next = Point2(entity.c.x + cos(angle) * entity.r, entity.c.y + sin(angle) * entity.r)
                        addSegment(previous, next, entity)
                        previous = next
                    }
                }
                is CadEntity.ConstructionLine -> constructionSegment(bounds, entity)?.let { points ->
                    addSegment(points.first, points.second, entity)
                }
                is CadEntity.Text,
                is CadEntity.Point -> Unit
            }
        }
        // Copies only when some estimated segments were dropped.
        return NativeCadGeometry(
            originX = originX,
            originY = originY,
            records = if (floatCount == records.size) records else records.copyOf(floatCount),
            layerNames = layerNames,
            segmentCount = segmentCount,
            includesText = false
        )
    }

    /**
     * Mirrors build's filters case by case so the sum bounds the records emitted. Any change to
     * emission must be repeated here.
     */
    private fun baseSegmentsFor(scene: CadScene, entityIndex: Int, entity: CadEntity): Long {
        if (scene.requiresCanvasStroke(entity) && entity !is CadEntity.Text) return 0L
        return when (entity) {
            is CadEntity.Line -> when {
                !entity.a.x.isFinite() || !entity.a.y.isFinite() ||
                    !entity.b.x.isFinite() || !entity.b.y.isFinite() -> 0L

                // Same segment index 0 that build passes for a line.
                !scene.isDisplaySegmentAllowed(entityIndex, 0) -> 0L
                else -> 1L
            }

            is CadEntity.Polyline -> {
                if (entity.points.size < 2) {
                    0L
                } else {
                    var count = 0L
                    for (i in 0 until entity.points.lastIndex) {
                        val start = entity.points[i]
                        val end = entity.points[i + 1]
                        if (start.x.isFinite() && start.y.isFinite() && end.x.isFinite() && end.y.isFinite() &&
                            scene.isDisplaySegmentAllowed(entityIndex, i)
                        ) {
                            count++
                        }
                    }
                    // Same closing-edge rule and index as in build.
                    if (entity.closed && entity.points.size >= 3) {
                        val start = entity.points.last()
                        val end = entity.points.first()
                        if (start.x.isFinite() && start.y.isFinite() && end.x.isFinite() && end.y.isFinite() &&
                            scene.isDisplaySegmentAllowed(entityIndex, entity.points.lastIndex)
                        ) {
                            count++
                        }
                    }
                    count
                }
            }

            is CadEntity.Circle -> when {
                !entity.c.x.isFinite() || !entity.c.y.isFinite() ||
                    !entity.r.isFinite() || entity.r <= 0.0 -> 0L
                else -> 96L
            }

            is CadEntity.Arc -> when {
                !entity.c.x.isFinite() || !entity.c.y.isFinite() || !entity.r.isFinite() ||
                    entity.r <= 0.0 || !entity.startDeg.isFinite() || !entity.endDeg.isFinite() -> 0L
                else -> {
                    val sweep = ((entity.endDeg - entity.startDeg) % 360.0).let {
                        if (it <= 0.0) it + 360.0 else it
                    }
                    // Same formula as the arc branch in build.
                    ceil(sweep / 3.0).toLong().coerceIn(8L, 240L)
                }
            }

            is CadEntity.ConstructionLine -> when {
                // The 1e-15 direction threshold matches constructionSegment, which returns null in
                // the same cases.
                !entity.origin.x.isFinite() || !entity.origin.y.isFinite() ||
                    !entity.direction.x.isFinite() || !entity.direction.y.isFinite() ||
                    hypot(entity.direction.x, entity.direction.y) <= 1e-15 -> 0L
                else -> 1L
            }

            is CadEntity.Text,
            is CadEntity.Point -> 0L
        }
    }

    private fun constructionSegment(
        bounds: DoubleArray,
        line: CadEntity.ConstructionLine
    ): Pair<Point2, Point2>? {
        // Floored so empty or single-point bounds still give a positive extent.
        val width = (bounds[2] - bounds[0]).coerceAtLeast(1e-6)
        val height = (bounds[3] - bounds[1]).coerceAtLeast(1e-6)
        // 20 percent of the diagonal plus 1. Bounds of 300 by 400 have a diagonal of 500, giving a
        // margin of 101.
        val margin = (hypot(width, height) * 0.2 + 1.0)
        val left = bounds[0] - margin
        val bottom = bounds[1] - margin
        val right = bounds[2] + margin
        val top = bounds[3] + margin
        val length = hypot(line.direction.x, line.direction.y)
        if (!length.isFinite() || length < 1e-15) return null
        val ux = line.direction.x / length
        val uy = line.direction.y / length
        // A one-way ray starts at its origin, t = 0; a bidirectional line extends both ways.
        var t0 = if (line.bidirectional) Double.NEGATIVE_INFINITY else 0.0
        var t1 = Double.POSITIVE_INFINITY
        // Slab clipping on one axis. When the direction is parallel to the axis, the line survives
        // only if its origin lies inside the slab.
        fun clip(origin: Double, direction: Double, boundMin: Double, boundMax: Double): Boolean {
            if (abs(direction) < 1e-15) return origin in boundMin..boundMax
            val a = (boundMin - origin) / direction
            val b = (boundMax - origin) / direction
            // Narrows the visible parameter range to the entry and exit of this slab; an empty
            // range means the box is missed.
            t0 = maxOf(t0, minOf(a, b))
            t1 = minOf(t1, maxOf(a, b))
            return t0 <= t1
        }
        // Short-circuits, so the y slab is clipped only when the x slab still overlaps.
        if (!clip(line.origin.x, ux, left, right) || !clip(line.origin.y, uy, bottom, top)) return null
        // If either parameter is still infinite, a fixed length of four diagonals plus 10 is used
        // instead.
        if (!t0.isFinite() || !t1.isFinite()) {
            val finiteLimit = hypot(width, height) * 4.0 + 10.0
            t0 = if (line.bidirectional) -finiteLimit else 0.0
            t1 = finiteLimit
        }
        // Endpoints are origin + unit direction * t at both ends of the clipped range.
        return Point2(line.origin.x + ux * t0, line.origin.y + uy * t0) to
            Point2(line.origin.x + ux * t1, line.origin.y + uy * t1)
    }
}
