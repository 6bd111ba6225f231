/*
 * Holds the layers, entities, linetypes and text styles of a drawing, and builds the geometry
 * caches that drawing code queries: a bounding box per entity, scene bounds, outlier-trimmed
 * display bounds, per-segment validity masks and two spatial indexes, one over all entities and
 * one over the canvas-overlay subset. Every public geometry query first calls
 * prepareGeometryCaches, which fills all caches in one pass and returns early on later calls, so
 * the caches reflect the entity list as it was at that first call. The effective* methods resolve
 * drawing style by taking the entity's own value first, then its layer's, then a scene default.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

data class CadScene(
    val layers: MutableMap<String, CadLayer> = linkedMapOf(),
    val entities: MutableList<CadEntity> = mutableListOf(),
    val linetypes: MutableMap<String, CadLinetype> = linkedMapOf(),
    val textStyles: MutableMap<String, CadTextStyle> = linkedMapOf(),
    var globalLinetypeScale: Double = 1.0,
    var defaultLineweight: Int = 25
) {
    /**
     * Bounds arrays here and below use the layout [minX, minY, maxX, maxY].
     */
    @Volatile private var cachedBounds: DoubleArray? = null
    @Volatile private var cachedDisplayBounds: DoubleArray? = null
    /**
     * One box per entity, in the same order as entities, so an entity index doubles as an index
     * into this list.
     */
    @Volatile private var cachedEntityBounds: List<DoubleArray>? = null
    @Volatile private var spatialIndex: CadSpatialIndex? = null
    @Volatile private var overlaySpatialIndex: CadSpatialIndex? = null
    /**
     * Maps a position in overlaySpatialIndex back to the entity's index in entities.
     */
    @Volatile private var overlayGlobalIndexes: IntArray? = null
    /**
     * Per entity: one flag per drawable segment for Line and Polyline, null for every other type.
     */
    @Volatile private var displaySegmentMasks: List<BooleanArray?>? = null

    /**
     * onProgress receives (processed, total) on the first entity, every 2000th entity and the last
     * one.
     */
    fun prepareGeometryCaches(onProgress: ((Int, Int) -> Unit)? = null) {
        // cachedDisplayBounds is not checked here, but every path that sets the checked fields
        // also sets it.
        if (cachedBounds != null && cachedEntityBounds != null && spatialIndex != null && overlaySpatialIndex != null && overlayGlobalIndexes != null && displaySegmentMasks != null) return
        val perEntityBounds = ArrayList<DoubleArray>(entities.size)
        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY
        fun includeBounds(x: Double, y: Double) {
            // The comparison is false for NaN and both infinities, so only finite coordinates
            // widen the bounds.
            if (abs(x) <= Double.MAX_VALUE && abs(y) <= Double.MAX_VALUE) {
                minX = min(minX, x)
                minY = min(minY, y)
                maxX = max(maxX, x)
                maxY = max(maxY, y)
            }
        }
        var geometryCount = 0
        entities.forEachIndexed { index, entity ->
            var localMinX = Double.POSITIVE_INFINITY
            var localMinY = Double.POSITIVE_INFINITY
            var localMaxX = Double.NEGATIVE_INFINITY
            var localMaxY = Double.NEGATIVE_INFINITY
            fun localIncludePoint(x: Double, y: Double) {
                if (abs(x) <= Double.MAX_VALUE && abs(y) <= Double.MAX_VALUE) {
                    localMinX = min(localMinX, x)
                    localMinY = min(localMinY, y)
                    localMaxX = max(localMaxX, x)
                    localMaxY = max(localMaxY, y)
                }
            }
            when (entity) {
                is CadEntity.Line -> {
                    localIncludePoint(entity.a.x, entity.a.y)
                    localIncludePoint(entity.b.x, entity.b.y)
                }
                is CadEntity.Polyline -> entity.points.forEach { localIncludePoint(it.x, it.y) }
                is CadEntity.Circle -> if (abs(entity.r) <= Double.MAX_VALUE && entity.r > 0.0) {
                    localIncludePoint(entity.c.x - entity.r, entity.c.y - entity.r)
                    localIncludePoint(entity.c.x + entity.r, entity.c.y + entity.r)
                }
                is CadEntity.Arc -> if (abs(entity.r) <= Double.MAX_VALUE && entity.r > 0.0) {
                    localIncludePoint(entity.c.x - entity.r, entity.c.y - entity.r)
                    localIncludePoint(entity.c.x + entity.r, entity.c.y + entity.r)
                }
                is CadEntity.Text -> {
                    localIncludePoint(entity.p.x, entity.p.y)
                    // A missing, non-positive or non-finite height becomes 1.0; any other height
                    // is clamped to [1e-6, 1e7].
                    val requestedHeight = entity.height.takeIf { abs(it) <= Double.MAX_VALUE && it > 0.0 }
                    val textHeight = requestedHeight?.coerceIn(1.0e-6, 1.0e7) ?: 1.0
                    // Only the first 200 lines are measured, and empty text still counts as one
                    // empty line.
                    val content = entity.text.lineSequence().take(200).toList().ifEmpty { listOf("") }
                    val maxChars = content.maxOfOrNull { it.length }?.coerceAtMost(2000) ?: 0
                    val widthFactor = entity.style.textWidthFactor
                        .takeIf { abs(it) <= Double.MAX_VALUE && it > 0.0 }
                        ?.coerceIn(0.1, 10.0) ?: 1.0
                    // Rough width estimate: 10 characters at height 2 with width factor 1 give 10
                    // × 2 × 1.15 = 23, never less than the height.
                    val estimatedTextWidth = max(textHeight, maxChars * textHeight * 1.15 * widthFactor)
                    // The box reaches 1.6 heights down per line and 1.8 heights up; height 2 with
                    // 3 lines gives bottom -9.6 and top 3.6.
                    val measuredBottom = -textHeight * 1.6 * content.size.coerceAtMost(200)
                    val measuredTop = textHeight * 1.8
                    // The oblique slant adds a margin of up to 2 × tan, with tan capped at 2, so
                    // at most 4 text heights.
                    val obliqueMargin = (abs(tan(Math.toRadians(entity.style.textObliqueDeg))).takeIf { abs(it) <= Double.MAX_VALUE }?.coerceAtMost(2.0) ?: 0.0) * textHeight * 2.0
                    val pad = textHeight * 0.5 + obliqueMargin
                    // Text on a layer whose name contains ILOT_NOM is measured as centred on its
                    // insertion point; all other text extends to the right of it.
                    val left = if (entity.layer.uppercase(Locale.ROOT).contains("ILOT_NOM")) -estimatedTextWidth * 0.5 - pad else -pad
                    val right = if (entity.layer.uppercase(Locale.ROOT).contains("ILOT_NOM")) estimatedTextWidth * 0.5 + pad else estimatedTextWidth + pad
                    val rotation = entity.rotation.takeIf { abs(it) <= Double.MAX_VALUE } ?: 0.0
                    val radians = Math.toRadians(rotation)
                    val cosine = cos(radians)
                    val sine = sin(radians)
                    // Rotates the four local corners about the insertion point so rotated text
                    // gets a world-axis-aligned box around it.
                    for (px in doubleArrayOf(left, right)) {
                        for (py in doubleArrayOf(measuredBottom, measuredTop)) {
                            val wx = entity.p.x + px * cosine - py * sine
                            val wy = entity.p.y + px * sine + py * cosine
                            localIncludePoint(wx, wy)
                        }
                    }
                }
                is CadEntity.Point -> {
                    // Gives the point a tiny non-degenerate box.
                    localIncludePoint(entity.p.x - 1.0e-6, entity.p.y - 1.0e-6)
                    localIncludePoint(entity.p.x + 1.0e-6, entity.p.y + 1.0e-6)
                }
                is CadEntity.ConstructionLine -> {
                    // Construction lines only contribute a tiny marker around their origin so they never drive the viewport bounds.
                    localIncludePoint(entity.origin.x - 1.0e-6, entity.origin.y - 1.0e-6)
                    localIncludePoint(entity.origin.x + 1.0e-6, entity.origin.y + 1.0e-6)
                }
            }
            // An entity with no finite point gets a zero box at the origin, and that box still
            // counts toward the scene bounds below.
            if (!(abs(localMinX) <= Double.MAX_VALUE)) {
                localMinX = 0.0
                localMinY = 0.0
                localMaxX = 0.0
                localMaxY = 0.0
            }
            perEntityBounds.add(doubleArrayOf(localMinX, localMinY, localMaxX, localMaxY))
            // Construction lines are kept out of the scene bounds and of the count passed to
            // robustBounds.
            if (entity !is CadEntity.ConstructionLine) {
                includeBounds(localMinX, localMinY)
                includeBounds(localMaxX, localMaxY)
                geometryCount++
            }
            if (index == entities.lastIndex || index % 2000 == 0) onProgress?.invoke(index + 1, entities.size)
        }
        // If nothing but construction lines produced bounds, fall back to every entity's box,
        // construction lines included.
        if (!(abs(minX) <= Double.MAX_VALUE)) {
            perEntityBounds.forEach { bounds ->
                includeBounds(bounds[0], bounds[1])
                includeBounds(bounds[2], bounds[3])
            }
        }
        // An empty or fully non-finite scene defaults to 0..100 on both axes.
        if (!(abs(minX) <= Double.MAX_VALUE)) {
            minX = 0.0
            minY = 0.0
            maxX = 100.0
            maxY = 100.0
        }
        // A zero-width or zero-height extent is widened to one unit so later divisions by width or
        // height stay finite.
        if (abs(maxX - minX) < 1.0e-12) {
            minX -= 0.5
            maxX += 0.5
        }
        if (abs(maxY - minY) < 1.0e-12) {
            minY -= 0.5
            maxY += 0.5
        }
        val sceneBounds = doubleArrayOf(minX, minY, maxX, maxY)
        cachedEntityBounds = perEntityBounds
        cachedBounds = sceneBounds
        // The display bounds ignore construction lines and may be tighter than sceneBounds when
        // far outliers exist.
        cachedDisplayBounds = if (geometryCount > 0) robustBounds(perEntityBounds, sceneBounds, { index -> entities[index] !is CadEntity.ConstructionLine }, geometryCount) else sceneBounds.copyOf()
        displaySegmentMasks = buildDisplaySegmentMasks(perEntityBounds, cachedDisplayBounds ?: sceneBounds)
        // The flag array marks construction lines for the index, which is built with the display
        // bounds rather than the full bounds.
        spatialIndex = CadSpatialIndex.build(
            perEntityBounds,
            cachedDisplayBounds ?: sceneBounds,
            BooleanArray(entities.size) { index -> entities[index] is CadEntity.ConstructionLine }
        )

        // Build the persistent canvas-overlay index once.
        val overlayIndexes = ArrayList<Int>()
        val overlayBoxes = ArrayList<DoubleArray>()
        // The overlay subset holds text, points and every entity that requiresCanvasStroke
        // accepts.
        entities.forEachIndexed { index, entity ->
            if (entity is CadEntity.Text || entity is CadEntity.Point || requiresCanvasStroke(entity)) {
                overlayIndexes.add(index)
                overlayBoxes.add(perEntityBounds[index])
            }
        }
        overlayGlobalIndexes = overlayIndexes.toIntArray()
        val overlayRobustBounds = cachedDisplayBounds ?: sceneBounds
        // Queries on this index return positions in overlayBoxes, which overlayGlobalIndexes maps
        // back to entity indexes.
        overlaySpatialIndex = CadSpatialIndex.build(
            overlayBoxes,
            overlayRobustBounds,
            BooleanArray(overlayBoxes.size) { local -> entities[overlayIndexes[local]] is CadEntity.ConstructionLine }
        )
    }

    /**
     * Returns the cached list and its arrays themselves, so callers must not modify them.
     */
    fun entityBoundsSnapshot(): List<DoubleArray> {
        prepareGeometryCaches()
        return cachedEntityBounds.orEmpty()
    }

    /**
     * Returns a copy, so callers may change the array without touching the cache.
     */
    fun bounds(): DoubleArray {
        prepareGeometryCaches()
        return cachedBounds?.copyOf() ?: doubleArrayOf(0.0, 0.0, 100.0, 100.0)
    }
    fun displayBounds(): DoubleArray {
        prepareGeometryCaches()
        return cachedDisplayBounds?.copyOf() ?: bounds()
    }

    /**
     * First tries outlier-trimmed bounds over entities on visible, unfrozen or unregistered
     * layers, skipping construction lines; if none qualify, returns the plain union over every
     * entity whose layer is not explicitly hidden, frozen layers and construction lines included;
     * returns null when that is empty too.
     */
    fun visibleDisplayBounds(): DoubleArray? {
        prepareGeometryCaches()
        val boxes = cachedEntityBounds.orEmpty()
        if (boxes.isEmpty()) return null
        fun eligible(index: Int): Boolean {
            val layer = layers[entities[index].layer]
            return (layer == null || (layer.visible && !layer.frozen)) && entities[index] !is CadEntity.ConstructionLine
        }
        var eligibleCount = 0
        var robustMinX = Double.POSITIVE_INFINITY
        var robustMinY = Double.POSITIVE_INFINITY
        var robustMaxX = Double.NEGATIVE_INFINITY
        var robustMaxY = Double.NEGATIVE_INFINITY
        entities.indices.forEach { index ->
            if (!eligible(index)) return@forEach
            eligibleCount++
            val b = boxes[index]
            robustMinX = min(robustMinX, b[0]); robustMinY = min(robustMinY, b[1])
            robustMaxX = max(robustMaxX, b[2]); robustMaxY = max(robustMaxY, b[3])
        }
        // The union of the eligible boxes serves as the fallback that robustBounds returns when
        // trimming is not worthwhile.
        if (eligibleCount > 0) return robustBounds(boxes, doubleArrayOf(robustMinX, robustMinY, robustMaxX, robustMaxY), ::eligible, eligibleCount)

        var visibleCount = 0
        var visibleMinX = Double.POSITIVE_INFINITY
        var visibleMinY = Double.POSITIVE_INFINITY
        var visibleMaxX = Double.NEGATIVE_INFINITY
        var visibleMaxY = Double.NEGATIVE_INFINITY
        entities.indices.forEach { index ->
            if (layers[entities[index].layer]?.visible == false) return@forEach
            visibleCount++
            val b = boxes[index]
            visibleMinX = min(visibleMinX, b[0]); visibleMinY = min(visibleMinY, b[1])
            visibleMaxX = max(visibleMaxX, b[2]); visibleMaxY = max(visibleMaxY, b[3])
        }
        return if (visibleCount > 0) doubleArrayOf(visibleMinX, visibleMinY, visibleMaxX, visibleMaxY) else null
    }

    /**
     * Without a built index, every entity index is returned so nothing is culled.
     */
    fun queryVisibleEntityIndexes(left: Double, bottom: Double, right: Double, top: Double): IntArray {
        prepareGeometryCaches()
        return spatialIndex?.query(left, bottom, right, top) ?: IntArray(entities.size) { it }
    }

    /**
     * Translates overlay-local hits into entity indexes and drops any position outside the
     * mapping.
     */
    fun queryOverlayEntityIndexes(left: Double, bottom: Double, right: Double, top: Double): IntArray {
        prepareGeometryCaches()
        val globalIndexes = overlayGlobalIndexes ?: return intArrayOf()
        val local = overlaySpatialIndex?.query(left, bottom, right, top) ?: IntArray(globalIndexes.size) { it }
        val mapped = IntArray(local.size)
        var mappedCount = 0
        for (localIndex in local) {
            if (localIndex in globalIndexes.indices) {
                mapped[mappedCount] = globalIndexes[localIndex]
                mappedCount += 1
            }
        }
        // Trims the array only when some positions were dropped.
        return if (mappedCount == mapped.size) mapped else mapped.copyOf(mappedCount)
    }

    // Fits the bounds to the core of the sampled box centres so that a few far outliers do not shrink the drawing.
    private fun robustBounds(boxes: List<DoubleArray>, full: DoubleArray, include: ((Int) -> Boolean)?, geometryCount: Int): DoubleArray {
        // Too few entities for quantiles to mean anything, so the full bounds are kept.
        if (geometryCount < 12) return full.copyOf()
        // Linear interpolation on a sorted list: 101 values at q = 0.015 give rank 1.5, the mean
        // of values[1] and values[2].
        fun quantile(values: MutableList<Double>, q: Double): Double {
            val rank = (values.lastIndex * q).coerceIn(0.0, values.lastIndex.toDouble())
            val lo = floor(rank).toInt()
            val hi = ceil(rank).toInt()
            val t = rank - lo
            return values[lo] * (1.0 - t) + values[hi] * t
        }
        // Samples every stride-th included entity to bound the work; 120,000 entities give stride
        // 2, so about 60,000 centres.
        val stride = max(1, geometryCount / 50_000)
        val xs = ArrayList<Double>(min(geometryCount, 50_000))
        val ys = ArrayList<Double>(min(geometryCount, 50_000))
        var sampledTotal = 0
        boxes.indices.forEach { index ->
            if (include != null && !include(index)) return@forEach
            // sampledTotal counts only included entities, so the stride is applied among those
            // alone.
            if (sampledTotal % stride != 0) { sampledTotal++; return@forEach }
            sampledTotal++
            val b = boxes[index]
            // Boxes with a non-finite corner are skipped but still advance the stride counter.
            if (b.size < 4 || b.any { !(abs(it) <= Double.MAX_VALUE) }) return@forEach
            xs.add((b[0] + b[2]) / 2.0); ys.add((b[1] + b[3]) / 2.0)
        }
        if (xs.size < 12) return full.copyOf()
        xs.sort(); ys.sort()
        // The core spans the 1.5% to 98.5% quantiles of box centres, then grows by 5% of its size
        // on each side.
        val xCore = Pair(quantile(xs, 0.015), quantile(xs, 0.985))
        val yCore = Pair(quantile(ys, 0.015), quantile(ys, 0.985))
        val coreW = max(1.0e-9, xCore.second - xCore.first)
        val coreH = max(1.0e-9, yCore.second - yCore.first)
        val dx = coreW * 0.05; val dy = coreH * 0.05
        val minX = xCore.first - dx; val maxX = xCore.second + dx
        val minY = yCore.first - dy; val maxY = yCore.second + dy
        var sampled = 0; var inside = 0
        sampledTotal = 0
        var finiteMinX = Double.POSITIVE_INFINITY; var finiteMinY = Double.POSITIVE_INFINITY; var finiteMaxX = Double.NEGATIVE_INFINITY; var finiteMaxY = Double.NEGATIVE_INFINITY
        // The second pass uses the same stride and unions the full boxes of the sampled entities
        // whose centre lies in the core.
        boxes.indices.forEach { index ->
            if (include != null && !include(index)) return@forEach
            if (sampledTotal % stride != 0) { sampledTotal++; return@forEach }
            sampledTotal++
            val b = boxes[index]; sampled++
            val cx = (b[0] + b[2]) / 2.0; val cy = (b[1] + b[3]) / 2.0
            if (cx in minX..maxX && cy in minY..maxY) {
                inside++; finiteMinX = min(finiteMinX, b[0]); finiteMinY = min(finiteMinY, b[1]); finiteMaxX = max(finiteMaxX, b[2]); finiteMaxY = max(finiteMaxY, b[3])
            }
        }
        val fullW = max(1.0e-9, full[2] - full[0]); val fullH = max(1.0e-9, full[3] - full[1])
        val robustW = max(1.0e-9, finiteMaxX - finiteMinX); val robustH = max(1.0e-9, finiteMaxY - finiteMinY)
        val keptRatio = if (sampled > 0) inside.toDouble() / sampled.toDouble() else 1.0
        // Trimming applies only when the full area exceeds 16 times the trimmed area; 1000×1000
        // against 200×200 compares 1,000,000 with 640,000, so it qualifies.
        val clearlyOversized = fullW * fullH > robustW * robustH * 16.0
        // It also needs at least 72% of sampled centres inside the core, which keeps a spread-out
        // drawing from being cut down.
        return if (abs(finiteMinX) <= Double.MAX_VALUE && inside > 0 && keptRatio >= 0.72 && clearlyOversized) {
            // The result is padded by 4% of its larger side.
            val pad = max(robustW, robustH) * 0.04
            doubleArrayOf(finiteMinX - pad, finiteMinY - pad, finiteMaxX + pad, finiteMaxY + pad)
        } else full.copyOf()
    }


    /**
     * A Line gets one flag; a Polyline gets one per consecutive pair plus a closing segment when
     * it is closed with at least 3 points. A segment is valid when both ends are finite and
     * distinct.
     */
    private fun buildDisplaySegmentMasks(perEntityBounds: List<DoubleArray>, roughBounds: DoubleArray): List<BooleanArray?> {
        fun segValid(a: Point2, b: Point2): Boolean = abs(a.x) <= Double.MAX_VALUE && abs(a.y) <= Double.MAX_VALUE && abs(b.x) <= Double.MAX_VALUE && abs(b.y) <= Double.MAX_VALUE && (a.x != b.x || a.y != b.y)
        return entities.indices.map { index ->
            when (val e = entities[index]) {
                is CadEntity.Line -> booleanArrayOf(segValid(e.a,e.b))
                is CadEntity.Polyline -> BooleanArray(max(0, e.points.size - 1) + if (e.closed && e.points.size >= 3) 1 else 0).also { mask -> repeat(mask.size) { i -> mask[i] = segValid(e.points[i], e.points[(i + 1) % e.points.size]) } }
                else -> null
            }
        }
    }

    /**
     * Entities without a mask, including indexes past the list, are always allowed; a segment
     * index outside the mask is refused.
     */
    fun isDisplaySegmentAllowed(entityIndex: Int, segmentIndex: Int): Boolean {
        prepareGeometryCaches()
        val mask = displaySegmentMasks?.getOrNull(entityIndex) ?: return true
        return segmentIndex in mask.indices && mask[segmentIndex]
    }

    /**
     * Entity colour, then layer colour, then the constant 0xFFFFFFFF.
     */
    fun effectiveColor(entity:CadEntity): Int = entity.color ?: layers[entity.layer]?.color ?: 0xFFFFFFFF.toInt()
    /**
     * The entity's trimmed linetype name, then the layer's non-blank one, then CONTINUOUS.
     */
    fun effectiveLinetypeName(entity:CadEntity): String = entity.style.resolvedLinetype.trim().takeIf { it.isNotBlank() } ?: layers[entity.layer]?.linetype?.takeIf { it.isNotBlank() } ?: "CONTINUOUS"
    /**
     * Null means a solid line: CONTINUOUS, matched case-insensitively, yields null, as does a name
     * absent from linetypes.
     */
    fun effectiveLinetype(entity:CadEntity): CadLinetype? { val name = effectiveLinetypeName(entity); return if (name.equals("CONTINUOUS", true)) null else linetypes.entries.firstOrNull { it.key.equals(name, true) }?.value }
    /**
     * Negative weights count as unset; -3 stands in for a missing layer, so the chain ends at the
     * default clamped to zero or more.
     */
    fun effectiveLineweight(entity:CadEntity): Int { val resolved = entity.style.resolvedLineweight; if (resolved != null && resolved >= 0) return resolved; val layer = layers[entity.layer]?.lineweight ?: -3; return if (layer >= 0) layer else defaultLineweight.coerceAtLeast(0) }
    /**
     * Entity alpha, then layer alpha, each clamped to 0..255, else fully opaque 255.
     */
    fun effectiveAlpha(entity:CadEntity): Int = entity.style.resolvedAlpha?.coerceIn(0,255) ?: layers[entity.layer]?.resolvedAlpha?.coerceIn(0,255) ?: 255

    /**
     * Decides which entities the overlay index holds, so it must give the same answer for an
     * entity on every call while the caches live.
     */
    fun requiresCanvasStroke(entity: CadEntity): Boolean {
        if (entity is CadEntity.Text || entity is CadEntity.Point || entity is CadEntity.Circle || entity is CadEntity.Arc) return true
        if (entity is CadEntity.ConstructionLine) return true
        if (entity.style.sourceType.equals("SOLID", true)) return true
        val linetype = effectiveLinetype(entity)
        // Any non-zero dash or gap length makes the linetype patterned; an all-zero pattern counts
        // as continuous.
        if (linetype?.pattern?.any { abs(it) > 1.0e-12 } == true) return true
        val layerWeight = layers[entity.layer]?.lineweight ?: -3
        val hasExplicitWeight = entity.style.lineweight != null || layerWeight >= 0
        val resolvedWeight = entity.style.resolvedLineweight?.takeIf { it >= 0 } ?: if (layerWeight >= 0) layerWeight else defaultLineweight
        // Default 25 with a layer weight of 50 and no entity weight gives an explicit weight that
        // resolves to 50, which differs from 25, so this returns true.
        return hasExplicitWeight && resolvedWeight >= 0 && resolvedWeight != defaultLineweight
    }
}
