/*
 * Turns a CAD scene, or a JSON reply, into IdentificationData: the cleaned lot outline plus the
 * line work and text labels inside a square window around it, with each segment clipped to that
 * window. Each entry point first normalizes the outline, then scans entities, skips hidden or
 * frozen layers, samples circles and arcs into chords and clips every segment with the
 * Liang-Barsky routine at the end of the object. For several lots, nearby lots are grouped
 * greedily into shared windows, and repeated segments and labels are dropped through quantized
 * string keys. Lot and ilot labels the caller leaves blank are inferred from nearby text whose
 * layer name marks its cadastral role. Paths, colors and, where present, kinds and layers are
 * built as parallel lists, so each add must append to all of them together.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.IdentificationLot
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.round
import kotlin.math.sin

/**
 * IDENTIFICATION : extrait les entités DXF visibles dans une fenêtre autour du ou des lots
 * sélectionnés, ainsi que les étiquettes et les métadonnées cadastrales voisines.
 *
 * Les coordonnées restent en unités DXF. Le fuseau UTM, l'hémisphère et l'inversion X/Y sont
 * transmis tels quels au modèle.
 */
object IdentificationEngine {
    /**
     * Axis-aligned clipping window in DXF units; inside() treats all four edges as inclusive.
     */
    private data class Rect(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double)

    /**
     * Result of inferCadastreMetadata; an empty string means no candidate text was found for that
     * field.
     */
    private data class CadastreMetadata(
        val lot: String = "",
        val ilot: String = "",
        val quartier: String = "",
        val section: String = "",
        val parcelle: String = ""
    )

    // Côté de la fenêtre d'identification : 1 000 m.
    const val ID_FRAME_SIZE_METERS = 1_000.0

    // Rayon du cercle d'identification : 40 m.
    const val ID_CIRCLE_RADIUS_METERS = 40.0

    /**
     * Builds the identification for one lot by walking every scene entity rather than using the
     * spatial index. Throws IllegalArgumentException when fewer than three distinct vertices
     * remain after normalization. The lot color is taken from the argument when given, otherwise
     * from the nearest line work.
     */
    fun fromScene(
        scene: CadScene,
        lot: List<Point2>,
        sourceName: String,
        lotLabel: String = "",
        ilotLabel: String = "",
        frameSize: Double = ID_FRAME_SIZE_METERS,
        utmZone: Int = 0,
        northern: Boolean = true,
        swapXYForGeoref: Boolean = false,
        lotColor: Int? = null
    ): IdentificationData {
        val cleanLot = normalizeLot(lot)
        require(cleanLot.size >= 3) { "Le lot sélectionné ne possède pas un contour fermé exploitable." }
        val center = boundsCenter(cleanLot)
        // Both branches yield ID_FRAME_SIZE_METERS, so the window side is 1,000 units whatever
        // frameSize is passed.
        val fixedFrameSize = if (frameSize == ID_FRAME_SIZE_METERS) frameSize else ID_FRAME_SIZE_METERS
        val window = fixedFrameSize / 2.0
        // Square centered on the lot's bounding-box center: a center at (2000, 3000) gives x from
        // 1500 to 2500 and y from 2500 to 3500.
        val visibleRect = Rect(
            minX = center.x - window,
            minY = center.y - window,
            maxX = center.x + window,
            maxY = center.y + window
        )

        val paths = mutableListOf<List<Point2>>()
        val colors = mutableListOf<Int>()
        val labels = mutableListOf<IdentificationLabel>()

        // Appends a path and its color together so that contextPaths[i] is always drawn with
        // contextColors[i]; fragments with fewer than two points are dropped from both.
        fun addClippedPath(points: List<Point2>, color: Int) {
            if (points.size >= 2) {
                paths.add(points)
                colors.add(color)
            }
        }

        // Clips each edge on its own, so a polyline crossing the window edge several times becomes
        // several independent two-point paths rather than one broken path.
        fun addSegments(
            points: List<Point2>,
            closed: Boolean,
            color: Int
        ) {
            if (points.size < 2) return
            points.zipWithNext().forEach { (start, end) ->
                clipLine(start, end, visibleRect)?.let { (clippedStart, clippedEnd) ->
                    addClippedPath(listOf(clippedStart, clippedEnd), color)
                }
            }
            // The closing edge from the last vertex back to the first is added only for closed
            // shapes with at least three points, which avoids a zero-length or doubled edge on
            // two-point input.
            if (closed && points.size >= 3) {
                clipLine(points.last(), points.first(), visibleRect)?.let { (clippedStart, clippedEnd) ->
                    addClippedPath(listOf(clippedStart, clippedEnd), color)
                }
            }
        }

        scene.entities.forEach { entity ->
            val layer = scene.layers[entity.layer]
            // A layer missing from scene.layers does not filter the entity; only a known layer
            // that is hidden or frozen does.
            if (layer != null && (!layer.visible || layer.frozen)) return@forEach
            val color = scene.effectiveColor(entity)
            when (entity) {
                is CadEntity.Line -> clipLine(entity.a, entity.b, visibleRect)?.let { (start, end) ->
                    addClippedPath(listOf(start, end), color)
                }
                is CadEntity.ConstructionLine -> {
                    val diagonal = hypot(visibleRect.maxX - visibleRect.minX, visibleRect.maxY - visibleRect.minY) * 2.0
                    // A bidirectional line also extends backwards from the origin; otherwise the
                    // segment starts at the origin, which gives a ray.
                    val p1 = if (entity.bidirectional) {
                        Point2(entity.origin.x - entity.direction.x * diagonal, entity.origin.y - entity.direction.y * diagonal)
                    } else entity.origin
                    val p2 = Point2(entity.origin.x + entity.direction.x * diagonal, entity.origin.y + entity.direction.y * diagonal)
                    clipLine(p1, p2, visibleRect)?.let { (start, end) ->
                        addClippedPath(listOf(start, end), color)
                    }
                }
                is CadEntity.Polyline -> addSegments(entity.points, entity.closed, color)
                is CadEntity.Circle -> addSegments(sampleCircle(entity.c, entity.r, 72), true, color)
                is CadEntity.Arc -> addSegments(sampleArc(entity.c, entity.r, entity.startDeg, entity.endDeg, 48), false, color)
                is CadEntity.Text -> if (inside(entity.p, visibleRect) && entity.text.isNotBlank()) {
                    // Text is not clipped: it is kept whole when its insertion point lies in the
                    // window and it is not blank.
                    labels.add(identificationLabel(scene, entity))
                }
                is CadEntity.Point -> Unit
            }
        }

        // Inferred metadata is used only as a fallback for lot and ilot labels the caller left
        // blank.
        val metadata = inferCadastreMetadata(scene, cleanLot, center)
        return IdentificationData(
            lot = cleanLot,
            center = center,
            frameSize = fixedFrameSize,
            circleRadius = ID_CIRCLE_RADIUS_METERS,
            contextPaths = paths,
            contextColors = colors,
            labels = labels,
            lotColor = lotColor ?: resolveLotColorByGeometry(scene, cleanLot),
            utmZone = utmZone,
            northern = northern,
            swapXYForGeoref = swapXYForGeoref,
            sourceName = sourceName,
            lotLabel = lotLabel.ifBlank { metadata.lot },
            ilotLabel = ilotLabel.ifBlank { metadata.ilot }
        )
    }
    /**
     * Rebuilds the identification from a JSON object; JSONObject throws JSONException when the
     * string is not a JSON object, while missing arrays or fields fall back to empty lists or
     * defaults.
     */
    @Throws(JSONException::class)
    fun fromDwgJson(
        json: String,
        sourceName: String,
        lotLabel: String = "",
        ilotLabel: String = "",
        utmZone: Int = 0,
        northern: Boolean = true,
        swapXYForGeoref: Boolean = false
    ): IdentificationData {
        val obj = JSONObject(json)
        // Reads an array of point objects; entries that are not objects are skipped and a null
        // array gives an empty list.
        fun pts(arr: JSONArray?): List<Point2> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                val p = arr.optJSONObject(i) ?: return@mapNotNull null
                Point2(p.optDouble(""), p.optDouble(""))
            }
        }
        val lot = normalizeLot(pts(obj.optJSONArray("")))
        // Same precondition as fromScene: at least three distinct vertices after normalization,
        // else IllegalArgumentException.
        require(lot.size >= 3) { "Le moteur DWG n'a pas renvoyé le contour complet du lot." }
        val centerObj = obj.optJSONObject("center")
        // Uses the center object from the reply when present, otherwise the bounding-box center of
        // the lot.
        val center = centerObj?.let { Point2(it.optDouble(""), it.optDouble("")) } ?: boundsCenter(lot)
        // Paths with fewer than two points are removed here, while contextColors is read
        // separately with no matching filter.
        val contextPaths = obj.optJSONArray("contextPaths")?.let { arr ->
            (0 until arr.length()).map { pts(arr.optJSONArray(it)) }.filter { it.size >= 2 }
        } ?: emptyList()
        // Non-integer entries fall back to 0xFFFFFFFF.toInt(), which is -1.
        val contextColors = obj.optJSONArray("contextColors")?.let { arr ->
            (0 until arr.length()).map { arr.optInt(it, 0xFFFFFFFF.toInt()) }
        } ?: emptyList()
        val labels = obj.optJSONArray("labels")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                IdentificationLabel(
                    text = o.optString("text"),
                    point = Point2(o.optDouble(""), o.optDouble("")),
                    color = if (o.has("color") && !o.isNull("color")) o.optInt("color") else null,
                    height = o.optDouble("height", 0.0),
                    rotation = o.optDouble("rotation", 0.0),
                    role = o.optString("role")
                )
            }
        } ?: emptyList()
        return IdentificationData(
            lot = lot, center = center,
            frameSize = ID_FRAME_SIZE_METERS, circleRadius = ID_CIRCLE_RADIUS_METERS,
            contextPaths = contextPaths, contextColors = contextColors,
            labels = labels,
            lotColor = if (obj.has("lotColor") && !obj.isNull("lotColor")) obj.optInt("lotColor") else null,
            utmZone = utmZone, northern = northern, swapXYForGeoref = swapXYForGeoref,
            sourceName = sourceName, lotLabel = lotLabel, ilotLabel = ilotLabel
        )
    }

    /**
     * Identification de plusieurs lots : les lots dont l'emprise tient dans une même fenêtre sont
     * regroupés dans une acquisition unique. Le contexte visible est extrait pour chaque fenêtre et
     * dédoublonné ; le centre est calculé sur l'emprise de tous les lots sélectionnés.
     */
    fun fromSelectedLots(
        scene: CadScene,
        selected: List<SelectedLotData>,
        sourceName: String,
        frameSize: Double = ID_FRAME_SIZE_METERS,
        showLocatorCircles: Boolean = true
    ): IdentificationData {
        // An empty selection fails at once with IllegalArgumentException.
        require(selected.isNotEmpty()) { "Sélectionnez au moins un lot." }
        // As in fromScene, the resolved size is always ID_FRAME_SIZE_METERS.
        val resolvedFrameSize = if (frameSize == ID_FRAME_SIZE_METERS) frameSize else ID_FRAME_SIZE_METERS
        // Lots that drop below three vertices after normalization are silently removed; the call
        // only fails when none remain.
        val cleanSelected = selected.map { item -> item.copy(lot = normalizeLot(item.lot)) }
            .filter { it.lot.size >= 3 }
        require(cleanSelected.isNotEmpty()) { "Aucun contour de lot exploitable." }

        // One window per cluster of lots; adjacent windows may overlap, which is why the additions
        // below are deduplicated.
        val acquisitionRects = buildIdentificationRects(cleanSelected, resolvedFrameSize)

        // Rounds to thousandths of a unit: 12.3456 becomes round(12345.6) = 12346, so coordinates
        // closer than about 0.0005 share a key.
        fun quantize(value: Double): Long = round(value * 1_000.0).toLong()
        fun segmentKey(start: Point2, end: Point2, color: Int): String {
            val a = "${quantize(start.x)},${quantize(start.y)}"
            val b = "${quantize(end.x)},${quantize(end.y)}"
            // Endpoints are ordered by string comparison, so a segment and its reverse share a
            // key: (0,0)-(1,0) and (1,0)-(0,0) with color 7 both give "7|0,0|1000,0".
            return if (a <= b) "$color|$a|$b" else "$color|$b|$a"
        }

        val paths = mutableListOf<List<Point2>>()
        val colors = mutableListOf<Int>()
        val labels = mutableListOf<IdentificationLabel>()
        val seenSegments = hashSetOf<String>()
        val seenLabels = hashSetOf<String>()

        // The key uses only the first and last points, which covers the two-point paths produced
        // here. A segment clipped identically by two windows is kept once, but one clipped to
        // different ends by each window yields two keys and both pieces are kept.
        fun addPathDedup(points: List<Point2>, color: Int) {
            if (points.size < 2) return
            val key = segmentKey(points.first(), points.last(), color)
            if (seenSegments.add(key)) {
                paths.add(points)
                colors.add(color)
            }
        }
        fun addSegmentsDedup(input: List<Point2>, closed: Boolean, color: Int, rect: Rect) {
            if (input.size < 2) return
            input.zipWithNext().forEach { (start, end) ->
                clipLine(start, end, rect)?.let { (clippedStart, clippedEnd) ->
                    addPathDedup(listOf(clippedStart, clippedEnd), color)
                }
            }
            if (closed && input.size >= 3) {
                clipLine(input.last(), input.first(), rect)?.let { (clippedStart, clippedEnd) ->
                    addPathDedup(listOf(clippedStart, clippedEnd), color)
                }
            }
        }
        fun addLabelDedup(label: IdentificationLabel) {
            // Labels are the same when role, trimmed upper-cased text and quantized anchor match;
            // height, rotation and color do not take part, so the first occurrence wins.
            val key = "${label.role}|${label.text.trim().uppercase()}|${quantize(label.point.x)}|${quantize(label.point.y)}"
            if (seenLabels.add(key)) labels.add(label)
        }

        acquisitionRects.forEach { rect ->
            scene.queryVisibleEntityIndexes(rect.minX, rect.minY, rect.maxX, rect.maxY).forEach { index ->
                val entity = scene.entities.getOrNull(index) ?: return@forEach
                val layer = scene.layers[entity.layer]
                if (layer != null && (!layer.visible || layer.frozen)) return@forEach
                val color = scene.effectiveColor(entity)
                when (entity) {
                    is CadEntity.Line -> clipLine(entity.a, entity.b, rect)?.let { (start, end) ->
                        addPathDedup(listOf(start, end), color)
                    }
                    is CadEntity.ConstructionLine -> {
                        val diagonal = hypot(rect.maxX - rect.minX, rect.maxY - rect.minY) * 2.0
                        val p1 = if (entity.bidirectional) Point2(
                            entity.origin.x - entity.direction.x * diagonal,
                            entity.origin.y - entity.direction.y * diagonal
                        ) else entity.origin
                        val p2 = Point2(
                            entity.origin.x + entity.direction.x * diagonal,
                            entity.origin.y + entity.direction.y * diagonal
                        )
                        clipLine(p1, p2, rect)?.let { (start, end) ->
                            addPathDedup(listOf(start, end), color)
                        }
                    }
                    is CadEntity.Polyline -> addSegmentsDedup(entity.points, entity.closed, color, rect)
                    is CadEntity.Circle -> addSegmentsDedup(sampleCircle(entity.c, entity.r, 72), true, color, rect)
                    is CadEntity.Arc -> addSegmentsDedup(sampleArc(entity.c, entity.r, entity.startDeg, entity.endDeg, 48), false, color, rect)
                    is CadEntity.Text -> if (inside(entity.p, rect) && entity.text.isNotBlank()) {
                        addLabelDedup(identificationLabel(scene, entity))
                    }
                    is CadEntity.Point -> Unit
                }
            }
        }

        // The reported center is the bounding-box center of every selected lot, not of any one
        // acquisition window.
        val allPoints = cleanSelected.flatMap { it.lot }
        val center = boundsCenter(allPoints)
        // The first kept lot supplies the single-lot fields (outline, color, UTM zone, hemisphere,
        // axis swap); all lots are passed in full through lots.
        val first = cleanSelected.first()
        val identificationLots = cleanSelected.map {
            IdentificationLot(it.lot, it.lotLabel, it.ilotLabel, it.lotColor)
        }
        // Labels join the distinct non-blank values in selection order: lot labels "12", "", "12",
        // "13" give "12-13".
        return IdentificationData(
            lot = first.lot,
            center = center,
            frameSize = resolvedFrameSize,
            circleRadius = ID_CIRCLE_RADIUS_METERS,
            contextPaths = paths,
            contextColors = colors,
            labels = labels,
            lotColor = first.lotColor,
            utmZone = first.utmZone,
            northern = first.northern,
            swapXYForGeoref = first.swapXYForGeoref,
            sourceName = sourceName,
            lotLabel = cleanSelected.mapNotNull { it.lotLabel.takeIf(String::isNotBlank) }.distinct().joinToString("-"),
            ilotLabel = cleanSelected.mapNotNull { it.ilotLabel.takeIf(String::isNotBlank) }.distinct().joinToString("-"),
            showLocatorCircles = showLocatorCircles,
            lots = identificationLots
        )
    }




    // Extrait le contexte visible autour d'un lot sélectionné, avec le type d'entité et le calque
    // source de chaque segment.
    fun selectedLotFromScene(
        scene: CadScene,
        lot: List<Point2>,
        sourceName: String,
        sourceLayer: String = "",
        sourceHandle: String = "",
        lotLabel: String = "",
        ilotLabel: String = "",
        utmZone: Int = 0,
        northern: Boolean = true,
        swapXYForGeoref: Boolean = false
    ): SelectedLotData {
        // Throws IllegalArgumentException when fewer than three distinct vertices remain.
        val cleanLot = normalizeLot(lot)
        require(cleanLot.size >= 3) { "Le lot sélectionné ne possède pas un contour fermé exploitable." }
        val center = boundsCenter(cleanLot)
        // Largest side of the lot's bounding box, floored at 1 unit.
        val extent = max(
            cleanLot.maxOf { it.x } - cleanLot.minOf { it.x },
            cleanLot.maxOf { it.y } - cleanLot.minOf { it.y }
        ).coerceAtLeast(1.0)
        // Half-width of the search window is at least 1,600 units: an extent of 200 gives 1,600,
        // an extent of 4,000 gives 3,000, a 6,000-unit square.
        val half = max(1_600.0, extent * 0.75)
        val rect = Rect(center.x - half, center.y - half, center.x + half, center.y + half)
        val paths = mutableListOf<List<Point2>>()
        val colors = mutableListOf<Int>()
        val entityKinds = mutableListOf<String>()
        val sourceLayers = mutableListOf<String>()
        val labels = mutableListOf<IdentificationLabel>()
        // Keeps paths, colors, entityKinds and sourceLayers index-aligned; they are returned as
        // contextPaths, contextColors, contextKinds and contextLayers.
        fun add(points: List<Point2>, color: Int, kind: String, layer: String) {
            if (points.size >= 2) {
                paths.add(points)
                colors.add(color)
                entityKinds.add(kind)
                sourceLayers.add(layer)
            }
        }
        fun addSegments(points: List<Point2>, closed: Boolean, color: Int, kind: String, layer: String) {
            if (points.size < 2) return
            points.zipWithNext().forEach { (a, b) -> clipLine(a, b, rect)?.let { (p, q) -> add(listOf(p, q), color, kind, layer) } }
            if (closed && points.size >= 3) clipLine(points.last(), points.first(), rect)?.let { (p, q) -> add(listOf(p, q), color, kind, layer) }
        }
        scene.queryVisibleEntityIndexes(rect.minX, rect.minY, rect.maxX, rect.maxY).forEach { index ->
            val e = scene.entities.getOrNull(index) ?: return@forEach
            val layer = scene.layers[e.layer]
            if (layer != null && (!layer.visible || layer.frozen)) return@forEach
            val color = scene.effectiveColor(e)
            // The style's source layer is preferred; the entity's own layer is used when it is
            // blank.
            val sourceLayerName = e.style.sourceLayer.ifBlank { e.layer }
            when (e) {
                is CadEntity.Line -> clipLine(e.a, e.b, rect)?.let { add(listOf(it.first, it.second), color, "LINE", sourceLayerName) }
                is CadEntity.ConstructionLine -> Unit
                is CadEntity.Polyline -> addSegments(e.points, e.closed, color, "POLYLINE", sourceLayerName)
                is CadEntity.Circle -> addSegments(sampleCircle(e.c, e.r, 72), true, color, "CIRCLE", sourceLayerName)
                is CadEntity.Arc -> addSegments(sampleArc(e.c, e.r, e.startDeg, e.endDeg, 48), false, color, "", sourceLayerName)
                is CadEntity.Text -> if (inside(e.p, rect) && e.text.isNotBlank()) labels.add(identificationLabel(scene, e))
                is CadEntity.Point -> Unit
            }
        }
        // As in fromScene, metadata fills only blank lot and ilot labels, and also supplies the
        // quartier, section and parcelle labels.
        val metadata = inferCadastreMetadata(scene, cleanLot, center)
        return SelectedLotData(lot = cleanLot, center = center, contextPaths = paths, contextColors = colors,
            labels = labels, lotColor = resolveSourceColor(scene, sourceHandle, sourceLayer), utmZone = utmZone,
            northern = northern, swapXYForGeoref = swapXYForGeoref, sourceName = sourceName, sourceLayer = sourceLayer,
            sourceHandle = sourceHandle, lotLabel = lotLabel.ifBlank { metadata.lot }, ilotLabel = ilotLabel.ifBlank { metadata.ilot },
            quartierLabel = metadata.quartier, sectionLabel = metadata.section, parcelleLabel = metadata.parcelle,
            contextKinds = entityKinds, contextLayers = sourceLayers)
    }




    // Regroupe les lots dont l'emprise commune tient dans la fenêtre, en fusionnant d'abord les
    // groupes aux centres les plus proches ; chaque groupe restant donne une fenêtre centrée.
    private fun buildIdentificationRects(
        selected: List<SelectedLotData>,
        frameSize: Double
    ): List<Rect> {
        // A cluster owns a mutable list of lots so that merging can move one cluster's lots into
        // another in place.
        data class Cluster(val lots: MutableList<SelectedLotData>)

        fun clusterPoints(cluster: Cluster): List<Point2> = cluster.lots.flatMap { it.lot }
        // Two clusters can merge only when the bounding box of all their vertices is no wider and
        // no taller than frameSize.
        fun canFit(a: Cluster, b: Cluster): Boolean {
            val p = clusterPoints(a) + clusterPoints(b)
            if (p.isEmpty()) return false
            val width = p.maxOf { it.x } - p.minOf { it.x }
            val height = p.maxOf { it.y } - p.minOf { it.y }
            return width <= frameSize && height <= frameSize
        }
        fun centerOf(cluster: Cluster): Point2 = boundsCenter(clusterPoints(cluster))

        // Greedy agglomeration: each pass compares all pairs, merges the fitting pair whose
        // bounding-box centers are closest, and repeats until no pair fits or one cluster is left.
        // Lots with centers at x = 0, 300 and 2,000 and small outlines merge the first two, then
        // stop because adding the third would span more than 1,000.
        var clusters = selected.map { Cluster(mutableListOf(it)) }.toMutableList()
        var merged: Boolean
        do {
            merged = false
            var bestDistance = Double.POSITIVE_INFINITY
            var bestA = -1
            var bestB = -1
            for (a in 0 until clusters.size - 1) {
                for (b in a + 1 until clusters.size) {
                    if (!canFit(clusters[a], clusters[b])) continue
                    val ca = centerOf(clusters[a])
                    val cb = centerOf(clusters[b])
                    val distance = hypot(ca.x - cb.x, ca.y - cb.y)
                    // The strict comparison keeps the first pair found in loop order when
                    // distances tie.
                    if (distance < bestDistance) {
                        bestDistance = distance
                        bestA = a
                        bestB = b
                    }
                }
            }
            if (bestA >= 0) {
                // bestA is always less than bestB, so removing bestB does not shift the index of
                // the cluster that absorbed it.
                clusters[bestA].lots.addAll(clusters[bestB].lots)
                clusters.removeAt(bestB)
                merged = true
            }
        } while (merged && clusters.size > 1)

        // Each window is centered on its cluster's bounding box; a merged cluster therefore lies
        // fully inside, while a single lot larger than the frame is only partly covered.
        val half = frameSize / 2.0
        return clusters.map { cluster ->
            val c = centerOf(cluster)
            Rect(c.x - half, c.y - half, c.x + half, c.y + half)
        }
    }

    /**
     * Converts a text entity to a label, with trimmed text, its effective color and a role derived
     * from the source layer, or from the entity layer when that is blank.
     */
    private fun identificationLabel(scene: CadScene, e: CadEntity.Text): IdentificationLabel = IdentificationLabel(
        text = e.text.trim(),
        point = e.p,
        color = scene.effectiveColor(e),
        height = e.height,
        rotation = e.rotation,
        role = cadastralRole(e.style.sourceLayer.ifBlank { e.layer })
    )


    private fun cadastralRole(sourceLayer: String): String {
        val l = sourceLayer.uppercase()
            .replace('Î', 'I')
            .replace(Regex(""), "_")
            .trim(*charArrayOf())
        // Le calque correspond au nom de base ou à l'une de ses variantes, éventuellement suffixée.
        fun matches(value: String, base: String): Boolean {
            // A layer matches on exact equality with the base name, or when it equals a variant or
            // starts with a variant followed by an underscore.
            if (value == base) return true
            return listOf(base + "", base + "", base + "", base + "", base + "").any { variant ->
                value == variant || value.startsWith(variant + "_")
            }
        }
        return when {
            matches(l, "ILOT") -> "ILOT"
            matches(l, "") -> ""
            else -> ""
        }
    }

    /**
     * A non-blank handle is looked up by a linear scan of all entities; with no match, or a blank
     * handle, the named layer's color is used, and null is returned when that layer is unknown.
     */
    private fun resolveSourceColor(scene: CadScene, handle: String, layer: String): Int? {
        if (handle.isNotBlank()) {
            scene.entities.firstOrNull { it.handle == handle }?.let { return scene.effectiveColor(it) }
        }
        return scene.layers[layer]?.color
    }

    /**
     * Guesses the lot color from the visible line or polyline nearest the lot, comparing vertex
     * averages rather than bounding-box centers. Only entities within 0.75 of the lot's largest
     * extent count: an 80-unit lot accepts line work up to 60 units away. Returns null when
     * nothing qualifies or the lot has fewer than two points.
     */
    private fun resolveLotColorByGeometry(scene: CadScene, lot: List<Point2>): Int? {
        if (lot.size < 2) return null
        val cx = lot.map { it.x }.average()
        val cy = lot.map { it.y }.average()
        val extent = max(
            lot.maxOf { it.x } - lot.minOf { it.x },
            lot.maxOf { it.y } - lot.minOf { it.y }
        ).coerceAtLeast(1.0)
        var best: Pair<Double, CadEntity>? = null
        scene.entities.forEach { e ->
            val layer = scene.layers[e.layer]
            if (layer != null && (!layer.visible || layer.frozen)) return@forEach
            val pts = when (e) {
                is CadEntity.Polyline -> e.points
                is CadEntity.Line -> listOf(e.a, e.b)
                else -> emptyList()
            }
            if (pts.isEmpty()) return@forEach
            val px = pts.map { it.x }.average()
            val py = pts.map { it.y }.average()
            val distance = hypot(px - cx, py - cy)
            if (distance <= extent * 0.75 && (best == null || distance < best!!.first)) {
                best = distance to e
            }
        }
        return best?.second?.let(scene::effectiveColor)
    }

    // Supprime les sommets consécutifs confondus (tolérance proportionnelle à l'emprise du contour)
    // ainsi que le point de fermeture qui répète le premier sommet.
    private fun normalizeLot(points: List<Point2>): List<Point2> {
        if (points.size < 2) return points
        val extent = max(
            points.maxOf { it.x } - points.minOf { it.x },
            points.maxOf { it.y } - points.minOf { it.y }
        ).coerceAtLeast(1.0)
        // Tolerance grows with the outline size above 10 units: an extent of 200 gives max(1e-7,
        // 2e-6) = 2e-6.
        val tolerance = max(1.0e-7, extent * 1.0e-8)
        val out = mutableListOf<Point2>()
        points.forEach { candidate ->
            if (out.isEmpty() || hypot(candidate.x - out.last().x, candidate.y - out.last().y) > tolerance) {
                out.add(candidate)
            }
        }
        // The closing duplicate is removed only when more than three points remain, so a closed
        // triangle given as four points becomes three.
        if (out.size > 3 && hypot(out.first().x - out.last().x, out.first().y - out.last().y) <= tolerance) {
            out.removeAt(out.lastIndex)
        }
        return out
    }

    /**
     * Builds the comparable form of a layer name: upper case with common accented capitals folded
     * to plain letters.
     */
    private fun normalizedLayerName(raw: String): String =
        raw.uppercase()
            .replace('Î', 'I')
            .replace('É', 'E')
            .replace('È', 'E')
            .replace('Ê', 'E')
            .replace('À', 'A')
            .replace('Ô', 'O')
            .replace(Regex(""), "_")
            .trim(*charArrayOf())

    /**
     * Returns null for blank text, text over 100 characters, or text whose normalized form is a
     * bare keyword such as SECTION or PARCELLE.
     */
    private fun cleanMetadataText(raw: String): String? {
        val value = raw.trim().replace(Regex(""), " ")
        if (value.isBlank() || value.length > 100) return null
        val key = normalizedLayerName(value)
        val noiseWords = setOf(
            "", "ILOT", "QUARTIER", "", "SECTION", "PARCELLE", "NUMPARCELLE", "NUM_PARCELLE"
        )
        return when {
            key in noiseWords -> null
            else -> value
        }
    }

    /**
     * Collects text within max(1,800, 2.5 × extent) of the lot center (an extent of 1,000 gives
     * 2,500), sorts each one into role lists by its normalized layer name, and picks one value per
     * role.
     */
    private fun inferCadastreMetadata(scene: CadScene, lot: List<Point2>, center: Point2): CadastreMetadata {
        data class Candidate(
            val text: String,
            val distance: Double,
            val priority: Int,
            val inside: Boolean,
            val p: Point2,
            val height: Double,
            val rotation: Double,
            val layer: String
        )

        val lotCandidates = mutableListOf<Candidate>()
        val ilotCandidates = mutableListOf<Candidate>()
        val quartierCandidates = mutableListOf<Candidate>()
        val sectionCandidates = mutableListOf<Candidate>()
        val parcelleCandidates = mutableListOf<Candidate>()
        val extent = if (lot.isEmpty()) 1.0 else max(
            lot.maxOf { it.x } - lot.minOf { it.x },
            lot.maxOf { it.y } - lot.minOf { it.y }
        ).coerceAtLeast(1.0)
        val searchRadius = max(1_800.0, 2.5 * extent)
        scene.queryVisibleEntityIndexes(
            center.x - searchRadius,
            center.y - searchRadius,
            center.x + searchRadius,
            center.y + searchRadius
        ).forEach { index ->
            val e = scene.entities.getOrNull(index) as? CadEntity.Text ?: return@forEach
            val cleaned = cleanMetadataText(e.text) ?: return@forEach
            val role = normalizedLayerName(e.style.sourceLayer.ifBlank { e.layer })
            val distance = hypot(e.p.x - center.x, e.p.y - center.y)
            // The spatial query covers a square, so this check trims it to the circle of the
            // search radius.
            if (distance > searchRadius) return@forEach
            // Whether the text anchor lies inside the lot drives the inside preference in choose.
            val inside = pointInPolygon(e.p, lot)
            val candidate = Candidate(
                text = cleaned,
                distance = distance,
                priority = 0,
                inside = inside,
                p = e.p,
                height = max(0.1, e.height),
                rotation = e.rotation,
                layer = role
            )
            if (role == "" || role.startsWith("") || role.startsWith("")) {
                lotCandidates.add(candidate)
            } else if (role == "NUMLOT" || role.startsWith("")) {
                lotCandidates.add(candidate.copy(priority = 1))
            }
            // For the ilot, names starting with ILOT_NUM or equal to ILOT rank first; NUMILOT and
            // NUM_ILOT rank second.
            if (role == "ILOT" || role.startsWith("") || role.startsWith("ILOT_NUM")) {
                ilotCandidates.add(candidate)
            } else if (role == "NUMILOT" || role.startsWith("NUM_ILOT")) {
                ilotCandidates.add(candidate.copy(priority = 1))
            }
            // These checks are independent ifs, so a single text can feed several categories when
            // its layer name fits more than one pattern.
            if (role.startsWith("QUARTIER") || role == "NOM_QUARTIER") quartierCandidates.add(candidate)
            if (role.startsWith("SECTION") || role == "NUMSECTION" || role.startsWith("NUM_SECTION") || role == "N_SECTION") sectionCandidates.add(candidate)
            if (role.startsWith("PARCELLE") || role == "NUMPARCELLE" || role.startsWith("NUM_PARCELLE") || role == "N_PARCELLE") parcelleCandidates.add(candidate)
        }
        // Ordering is priority first, then, when preferInside is set, texts inside the lot before
        // those outside, then distance to the center; empty input gives an empty string.
        fun choose(candidates: List<Candidate>, preferInside: Boolean): String =
            candidates.minWithOrNull(compareBy<Candidate> { it.priority }
                .thenBy { if (preferInside && it.inside) 0 else if (preferInside) 1 else 0 }
                .thenBy { it.distance })
                ?.text.orEmpty()

        // Un nom de quartier peut être écrit sur plusieurs lignes : les fragments alignés sur
        // l'étiquette la plus proche sont regroupés en lignes, puis lus dans l'ordre.
        fun chooseMultilineQuartier(candidates: List<Candidate>): String {
            // The anchor is the lowest-priority then nearest candidate; an empty list returns an
            // empty string.
            val anchor = candidates.minWithOrNull(compareBy<Candidate> { it.priority }.thenBy { it.distance }) ?: return ""
            // Unit vector along the anchor's text direction and its left-hand normal; offsets are
            // projected onto these to measure along-line and across-line positions.
            val rad = Math.toRadians(anchor.rotation)
            val ux = cos(rad)
            val uy = sin(rad)
            val nx = -uy
            val ny = ux
            // Neighbourhood radius is the largest of 24 units, ten anchor heights and 1.8 lot
            // extents.
            val neighborhood = max(24.0, max(anchor.height * 10.0, 1.8 * extent))
            val cluster = candidates.filter { candidate ->
                if (candidate.priority != anchor.priority || candidate.layer != anchor.layer) return@filter false
                val dx = candidate.p.x - anchor.p.x
                val dy = candidate.p.y - anchor.p.y
                val along = abs(dx * ux + dy * uy)
                val across = abs(dx * nx + dy * ny)
                val height = max(anchor.height, candidate.height)
                // Rotation difference folded into 0 to 180 degrees: 5 against 355 gives |(5 − 355
                // + 540) % 360 − 180| = 10 and is kept, while 350 against 10 gives 20 and exceeds
                // the 18-degree limit.
                val angleDelta = abs(((candidate.rotation - anchor.rotation + 540.0) % 360.0) - 180.0)
                hypot(dx, dy) <= neighborhood &&
                    angleDelta <= 18.0 &&
                    across <= max(4.2 * height, 0.95 * extent) &&
                    along <= max(height * 45.0, 2.8 * extent)
            }.ifEmpty { listOf(anchor) }

            data class Placed(val candidate: Candidate, val along: Double, val across: Double)
            val placed = cluster.map { candidate ->
                val dx = candidate.p.x - anchor.p.x
                val dy = candidate.p.y - anchor.p.y
                Placed(candidate, dx * ux + dy * uy, dx * nx + dy * ny)
            }
            // Fragments whose across offset is within max(0.8, 0.85 × anchor height) of a line's
            // mean across offset join that line.
            val lineTolerance = max(0.8, anchor.height * 0.85)
            val lines = mutableListOf<MutableList<Placed>>()
            // Sorting by descending across offset puts the line furthest along the normal first.
            // With anchor height 2, ZONE at 0 and NORD at −3.4 are 3.4 apart, beyond the 1.7
            // tolerance, so they form two lines read as ZONE NORD.
            placed.sortedByDescending { it.across }.forEach { item ->
                val line = lines.firstOrNull { existing ->
                    abs(existing.map { it.across }.average() - item.across) <= lineTolerance
                }
                if (line == null) lines.add(mutableListOf(item)) else line.add(item)
            }
            return lines.joinToString(" ") { line ->
                line.sortedBy { it.along }.joinToString(" ") { it.candidate.text.trim() }
            }.replace(Regex(""), " ").trim().ifBlank { anchor.text }
        }

        // The parcelle is chosen first because it also serves as the lot fallback.
        val parcelle = choose(parcelleCandidates, true)
        return CadastreMetadata(
            lot = choose(lotCandidates, true).ifBlank { parcelle },
            ilot = choose(ilotCandidates, false),
            quartier = chooseMultilineQuartier(quartierCandidates),
            section = choose(sectionCandidates, true),
            parcelle = parcelle
        )
    }

    /**
     * Even-odd ray casting toward +x: the state toggles for each edge that straddles the point's y
     * and crosses to its right. Fewer than three vertices always gives false.
     */
    private fun pointInPolygon(p: Point2, pts: List<Point2>): Boolean {
        if (pts.size < 3) return false
        var inside = false
        var j = pts.lastIndex
        for (i in pts.indices) {
            if (((pts[i].y > p.y) != (pts[j].y > p.y))) {
                val x = (pts[j].x - pts[i].x) * (p.y - pts[i].y) / ((pts[j].y - pts[i].y).takeIf { abs(it) >= 1e-15 } ?: 1.0e-15) + pts[i].x
                if (p.x < x) inside = !inside
            }
            j = i
        }
        return inside
    }
    /**
     * Center of the bounding box, not the area centroid: the triangle (0,0), (6,0), (0,3) gives
     * (3, 1.5). Throws IllegalArgumentException on an empty list.
     */
    fun boundsCenter(points: List<Point2>): Point2 {
        require(points.isNotEmpty()) { "Contour vide" }
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        return Point2((minX + maxX) / 2.0, (minY + maxY) / 2.0)
    }

    /**
     * Shoelace centroid. area accumulates twice the signed area, hence the 3 × area divisor: for
     * (0,0), (6,0), (0,3) area is 18, cx is 108 and cy is 54, giving (2, 1).
     */
    fun polygonCentroid(points: List<Point2>): Point2 {
        if (points.isEmpty()) return Point2(0.0, 0.0)
        if (points.size < 3) return Point2(points.map { it.x }.average(), points.map { it.y }.average())
        var area = 0.0
        var cx = 0.0
        var cy = 0.0
        for (i in points.indices) {
            val a = points[i]
            val b = points[(i + 1) % points.size]
            val cross = a.x * b.y - b.x * a.y
            area += cross
            cx += (a.x + b.x) * cross
            cy += (a.y + b.y) * cross
        }
        // Collinear or degenerate outlines fall back to the vertex average, which avoids dividing
        // by a near-zero area.
        if (abs(area) < 1.0e-10) return Point2(points.map { it.x }.average(), points.map { it.y }.average())
        return Point2(cx / (3.0 * area), cy / (3.0 * area))
    }

    private fun inside(p: Point2, r: Rect): Boolean = p.x >= r.minX && p.x <= r.maxX && p.y >= r.minY && p.y <= r.maxY

    /**
     * n points spaced 360/n degrees apart counter-clockwise from +x, without repeating the first;
     * 72 points give 5-degree steps, and callers close the loop with closed = true.
     */
    private fun sampleCircle(c: Point2, r: Double, n: Int): List<Point2> = (0 until n).map { i ->
        val a = 2.0 * Math.PI * i / n
        Point2(c.x + cos(a) * r, c.y + sin(a) * r)
    }

    private fun sampleArc(c: Point2, r: Double, start: Double, end: Double, n: Int): List<Point2> {
        // Angles are degrees counter-clockwise; a span of zero or less wraps by 360, so equal
        // start and end draw a full circle.
        var span = end - start
        if (span <= 0) span += 360.0
        // Segment count scales with the span but is never below 4: from 350 to 10 degrees the span
        // is 20, ceil(48 × 20 / 360) = 3 and 4 is used, giving 5 points including both ends.
        val actual = max(4, ceil(n * span / 360.0).toInt())
        return (0..actual).map { i ->
            val a = Math.toRadians(start + span * i / actual)
            Point2(c.x + cos(a) * r, c.y + sin(a) * r)
        }
    }

    // Découpage de Liang-Barsky du segment [a, b] par le rectangle r.
    private fun clipLine(a: Point2, b: Point2, r: Rect): Pair<Point2, Point2>? {
        // Parameterizes the segment as a + t(b − a) for t in [0, 1]; each of the four window edges
        // narrows t0 (entering) or t1 (leaving). For a = (−10,5), b = (10,5) and a window from 0
        // to 20, the left edge gives t0 = 0.5 and the result is (0,5) to (10,5).
        val dx = b.x - a.x
        val dy = b.y - a.y
        val p = doubleArrayOf(-dx, dx, -dy, dy)
        val q = doubleArrayOf(a.x - r.minX, r.maxX - a.x, a.y - r.minY, r.maxY - a.y)
        var t0 = 0.0
        var t1 = 1.0
        for (i in 0 until 4) {
            // A segment parallel to an edge is rejected only when it lies fully on the outer side
            // of that edge.
            if (abs(p[i]) < 1e-15) {
                if (q[i] < 0.0) return null
            } else {
                val t = q[i] / p[i]
                if (p[i] < 0.0) {
                    if (t > t1) return null
                    if (t > t0) t0 = t
                } else {
                    if (t < t0) return null
                    if (t < t1) t1 = t
                }
            }
        }
        // Null means no part of the segment is inside; a zero-length segment inside the window
        // returns the same point twice.
        return Point2(a.x + t0 * dx, a.y + t0 * dy) to Point2(a.x + t1 * dx, a.y + t1 * dy)
    }
}
