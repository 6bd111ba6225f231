/*
 * Writes a KML document that outlines selected CAD sections or zones and can also include the
 * drawing content inside each one. export validates the selections first, then buildKml writes one
 * style per section and one folder per section holding its boundary polygon. Every CAD coordinate
 * goes through GeoMath.cadUtmToLatLon with that section's UTM zone, hemisphere and axis-swap flag.
 * When content is requested, appendSceneContent fetches visible entities near the boundary, clips
 * lines, polylines and sampled circles and arcs to the polygon, groups the pieces by layer and
 * colour, and adds filtered text labels. The whole document is built in memory and written in one
 * call.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.Point2
import java.io.File
import java.util.Locale

object SectionKmlExporter {
    /**
     * Exports outlines only: no scene, no content, and the lot/îlot flag has no effect.
     */
    fun export(file: File, sections: List<SectionKmlSelection>): File = export(file, sections, null, false, true)

    fun export(file: File, sections: List<SectionKmlSelection>, scene: CadScene?, includeContent: Boolean, includeLotIlotLabels: Boolean = true): File {
        // All checks run before the file is touched, so a rejected selection never overwrites an
        // existing file.
        require(sections.isNotEmpty()) { "Aucune section ou zone sélectionnée." }
        // The count uses the normalised ring, so a square given as five points with the first
        // repeated counts as four.
        require(sections.all { normalisePolygon(it.points).size >= 3 }) { "Un contour de section/zone est incomplet." }
        require(sections.all { it.utmZone in 1..60 }) { "SCR inconnu pour au moins une zone : export KML annulé pour éviter un fichier partiel." }
        require(!includeContent || scene != null) { "Le dessin CAO n'est pas disponible pour exporter le contenu." }
        // Creates any missing parent directories; writeText then replaces any existing file
        // content.
        file.parentFile?.mkdirs()
        file.writeText(buildKml(sections, scene, includeContent, includeLotIlotLabels), Charsets.UTF_8)
        return file
    }

    /**
     * Content is grouped per layer and resolved colour, giving one placemark for each pair.
     */
    private data class GeometryGroupKey(val layer: String, val color: Int)
    /**
     * Each entry in lines is a two-point segment produced by addSegment.
     */
    private data class ContentGeometry(val lines: MutableList<List<Point2>> = mutableListOf(), val points: MutableList<Point2> = mutableListOf())

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again.
     */
    private fun xml(value: String): String = value
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /** Couleur KML au format aabbggrr ; orange par défaut si aucune couleur n'est donnée. */
    private fun kmlColor(argb: Int?, alpha: Int = 255): String {
        val c = argb ?: 0xFFFF7E22.toInt()
        // KML wants alpha, blue, green, red, and the low byte of an ARGB int is blue. For example,
        // the default 0xFFFF7E22 at alpha 255 gives "ff227eff". The ARGB alpha byte is ignored in
        // favour of the alpha parameter.
        return String.format(Locale.US, "%02x%02x%02x%02x", alpha.coerceIn(0, 255), c and 0xFF, (c ushr 8) and 0xFF, (c ushr 16) and 0xFF)
    }

    private fun coordinate(p: Point2, section: SectionKmlSelection): String {
        // KML writes longitude before latitude, with altitude fixed at 0 and nine decimals.
        val geo = GeoMath.cadUtmToLatLon(p.x, p.y, section.utmZone, section.northern, section.swapXYForGeoref)
        return String.format(Locale.US, "%.9f,%.9f,0", geo.longitude, geo.latitude)
    }

    private fun buildKml(sections: List<SectionKmlSelection>, scene: CadScene?, includeContent: Boolean, includeLotIlotLabels: Boolean): String {
        val out = StringBuilder()
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        out.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n")
        out.append("<name>Sections / zones cadastrales MDT</name><open>1</open>\n")
        out.append("<Style id=\"mdt_text\"><IconStyle><scale>0</scale></IconStyle><LabelStyle><scale>0.85</scale></LabelStyle></Style>\n")
        sections.forEachIndexed { index, section ->
            val id = "zone_${index + 1}"
            // Styles are named zone_N by their 1-based position, and each folder's placemark
            // refers to the same index. The fill uses alpha 45 so the map shows through, while the
            // outline stays opaque.
            out.append("<Style id=\"$id\"><LineStyle><color>${kmlColor(section.color, 255)}</color><width>3</width></LineStyle><PolyStyle><color>${kmlColor(section.color, 45)}</color></PolyStyle></Style>\n")
        }
        sections.forEachIndexed { index, section ->
            val clean = section.copy(points = normalisePolygon(section.points))
            // A blank label falls back to a numbered name, and handles prefixed MANUAL_ mark
            // hand-drawn zones.
            val label = clean.label.trim().ifBlank { if (clean.sourceHandle.startsWith("MANUAL_", ignoreCase = true)) "Zone manuelle ${index + 1}" else "Section ${index + 1}" }
            val info = buildList {
                if (clean.sourceLayer.isNotBlank()) add("Calque : ${clean.sourceLayer}")
                val handle = clean.sourceHandle.takeIf { it.isNotBlank() && !it.startsWith("MANUAL_", ignoreCase = true) }
                if (handle != null) add("Handle : $handle")
                add(if (includeContent) "Export : contour + contenu" else "Export : contour seulement")
            }.joinToString(" · ")
            // A LinearRing must repeat its first point at the end. normalisePolygon has already
            // removed any closing duplicate, so it is appended here exactly once.
            val ring = clean.points + clean.points.first()
            out.append("<Folder><name>${xml(label)}</name><open>1</open>\n")
            out.append("<Placemark><name>${xml(label)} - contour</name>")
            out.append("<description>${xml(info)}</description>")
            out.append("<visibility>1</visibility><styleUrl>#zone_${index + 1}</styleUrl>")
            out.append("<Polygon><tessellate>1</tessellate><altitudeMode>clampToGround</altitudeMode>")
            out.append("<outerBoundaryIs><LinearRing><coordinates>")
            out.append(ring.joinToString(" ") { coordinate(it, clean) })
            out.append("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n")
            // export's require already guarantees a scene whenever includeContent is true; the
            // null test here lets the compiler treat scene as non-null.
            if (includeContent && scene != null) appendSceneContent(out, scene, clean, includeLotIlotLabels)
            out.append("</Folder>\n")
        }
        out.append("</Document></kml>")
        return out.toString()
    }

    private fun appendSceneContent(out: StringBuilder, scene: CadScene, section: SectionKmlSelection, includeLotIlotLabels: Boolean) {
        val boundary = section.points
        if (boundary.size < 3) return
        val minX = boundary.minOf { it.x }; val maxX = boundary.maxOf { it.x }
        val minY = boundary.minOf { it.y }; val maxY = boundary.maxOf { it.y }
        // The bounding-box query only narrows the candidates. Exact inclusion is decided later by
        // clipping or by the point-in-polygon test.
        val candidates = scene.queryVisibleEntityIndexes(minX, minY, maxX, maxY)
        // A linked map keeps groups in first-seen order, so placemarks follow the scene order.
        val geometry = linkedMapOf<GeometryGroupKey, ContentGeometry>()
        val texts = mutableListOf<Pair<CadEntity.Text, Int>>()
        for (idx in candidates) {
            val entity = scene.entities.getOrNull(idx) ?: continue
            val layer = scene.layers[entity.layer]
            // Entities whose layer is missing from scene.layers are kept.
            if (layer != null && (!layer.visible || layer.frozen)) continue
            // Skip the entity that defines the section outline itself.
            if (section.sourceHandle.isNotBlank() && entity.handle.equals(section.sourceHandle, true) && (section.sourceLayer.isBlank() || entity.layer.equals(section.sourceLayer, true))) continue
            val color = scene.effectiveColor(entity)
            when (entity) {
                is CadEntity.Line -> clipSegmentToPolygon(entity.a, entity.b, boundary).forEach { clipped ->
                    addSegment(geometry, entity.layer, color, clipped.first, clipped.second)
                }
                is CadEntity.Polyline -> addPath(boundary, geometry, entity.layer, color, entity.points, entity.closed)
                is CadEntity.Circle -> addPath(boundary, geometry, entity.layer, color, sampleCircle(entity.c, entity.r, 96), true)
                is CadEntity.Arc -> addPath(boundary, geometry, entity.layer, color, sampleArc(entity.c, entity.r, entity.startDeg, entity.endDeg, 72), false)
                is CadEntity.Point -> if (pointInOrOnPolygon(entity.p, boundary)) sceneGroup(geometry, entity.layer, color).points += entity.p
                is CadEntity.Text -> if (pointInOrOnPolygon(entity.p, boundary) && !isParcelNumberLabel(entity) && (includeLotIlotLabels || !isLotOrIlotNumberLabel(entity))) texts += entity to color
                is CadEntity.ConstructionLine -> Unit
            }
        }
        out.append("<Folder><name>Contenu</name><open>1</open>\n")
        geometry.forEach { (key, content) ->
            if (content.lines.isEmpty() && content.points.isEmpty()) return@forEach
            out.append("<Placemark><name>${xml(key.layer)}</name>")
            out.append("<Style><LineStyle><color>${kmlColor(key.color, 255)}</color><width>2</width></LineStyle><IconStyle><color>${kmlColor(key.color, 255)}</color><scale>0.55</scale></IconStyle></Style>")
            out.append("<MultiGeometry>")
            content.lines.forEach { ring ->
                out.append("<LineString><tessellate>1</tessellate><altitudeMode>clampToGround</altitudeMode><coordinates>")
                out.append(ring.joinToString(" ") { coordinate(it, section) })
                out.append("</coordinates></LineString>")
            }
            content.points.forEach { point ->
                out.append("<Point><coordinates>${coordinate(point, section)}</coordinates></Point>")
            }
            out.append("</MultiGeometry></Placemark>\n")
        }
        texts.forEach { (entity, color) ->
            val label = entity.text.replace("\n", " ").trim().take(240)
            if (label.isBlank()) return@forEach
            out.append("<Placemark><name>${xml(label)}</name>")
            out.append("<Style><IconStyle><scale>0</scale></IconStyle><LabelStyle><color>${kmlColor(color, 255)}</color><scale>0.85</scale></LabelStyle></Style>")
            out.append("<Point><coordinates>${coordinate(entity.p, section)}</coordinates></Point></Placemark>\n")
        }
        if (geometry.isEmpty() && texts.isEmpty()) {
            out.append("<Placemark><name>Aucun contenu CAO dans cette zone</name></Placemark>\n")
        }
        out.append("</Folder>\n")
    }

    private fun sceneGroup(map: MutableMap<GeometryGroupKey, ContentGeometry>, layer: String, color: Int): ContentGeometry =
        map.getOrPut(GeometryGroupKey(layer.ifBlank { "0" }, color)) { ContentGeometry() }

    private fun addSegment(map: MutableMap<GeometryGroupKey, ContentGeometry>, layer: String, color: Int, a: Point2, b: Point2) {
        // Zero-length pieces left over from clipping are dropped.
        if (kotlin.math.hypot(b.x - a.x, b.y - a.y) <= 1e-9) return
        sceneGroup(map, layer, color).lines += listOf(a, b)
    }

    private fun addPath(boundary: List<Point2>, map: MutableMap<GeometryGroupKey, ContentGeometry>, layer: String, color: Int, points: List<Point2>, closed: Boolean) {
        if (points.size < 2) return
        // Each edge is clipped on its own, so a path crossing the boundary is stored as separate
        // two-point segments rather than one line.
        points.zipWithNext().forEach { (a, b) ->
            clipSegmentToPolygon(a, b, boundary).forEach { clipped -> addSegment(map, layer, color, clipped.first, clipped.second) }
        }
        // The closing edge is added only when there are more than two points, so a two-point path
        // is not drawn back onto itself.
        if (closed && points.size > 2) {
            clipSegmentToPolygon(points.last(), points.first(), boundary).forEach { clipped -> addSegment(map, layer, color, clipped.first, clipped.second) }
        }
    }

    private fun normalisePolygon(points: List<Point2>): List<Point2> {
        // Non-finite points and consecutive duplicates within 1e-9 are removed, followed by a
        // closing point that repeats the first. Degenerate input can return fewer than three
        // points, which export's require rejects.
        val finite = points.filter { it.x.isFinite() && it.y.isFinite() }
        if (finite.size < 2) return finite
        val mutable = mutableListOf<Point2>()
        finite.forEach { point -> if (mutable.isEmpty() || kotlin.math.hypot(point.x - mutable.last().x, point.y - mutable.last().y) > 1e-9) mutable += point }
        if (mutable.size > 2 && kotlin.math.hypot(mutable.first().x - mutable.last().x, mutable.first().y - mutable.last().y) <= 1e-9) mutable.removeAt(mutable.lastIndex)
        return mutable
    }

    /**
     * The segment's parameter range is split at every boundary crossing, and each piece whose
     * midpoint is inside is kept. For example, (-1,0.5)→(2,0.5) against the unit square crosses at
     * t=1/3 and t=2/3; only the middle midpoint is inside, giving (0,0.5)→(1,0.5). This also works
     * for concave polygons.
     */
    private fun clipSegmentToPolygon(a: Point2, b: Point2, poly: List<Point2>): List<Pair<Point2, Point2>> {
        val dx = b.x - a.x
        val dy = b.y - a.y
        if (kotlin.math.hypot(dx, dy) <= 1e-12) return emptyList()
        val ts = mutableListOf(0.0, 1.0)
        for (i in poly.indices) {
            val hit = segmentIntersectionT(a, b, poly[i], poly[(i + 1) % poly.size]) ?: continue
            // Hits at the ends are skipped because 0 and 1 are already in the list.
            if (hit > 1e-10 && hit < 0.9999999999) ts += hit.coerceIn(0.0, 1.0)
        }
        ts.sort()
        val unique = mutableListOf<Double>()
        // Near-equal t values are merged, such as a crossing through a vertex that both adjacent
        // edges report.
        ts.forEach { t -> if (unique.isEmpty() || kotlin.math.abs(t - unique.last()) > 1e-9) unique += t }
        val result = mutableListOf<Pair<Point2, Point2>>()
        for (i in 0 until unique.lastIndex) {
            val t0 = unique[i]
            val t1 = unique[i + 1]
            if (t1 - t0 <= 1e-10) continue
            val mid = pointAt(a, dx, dy, (t0 + t1) / 2.0)
            if (pointInOrOnPolygon(mid, poly)) result += pointAt(a, dx, dy, t0) to pointAt(a, dx, dy, t1)
        }
        return result
    }

    private fun pointAt(a: Point2, dx: Double, dy: Double, t: Double) = Point2(a.x + dx * t, a.y + dy * t)

    private fun segmentIntersectionT(a: Point2, b: Point2, c: Point2, d: Point2): Double? {
        val r1x = b.x - a.x; val r1y = b.y - a.y
        val r2x = d.x - c.x; val r2y = d.y - c.y
        // A near-zero cross product means the segments are parallel, so no split is made. A piece
        // running along an edge is still kept, because pointOnSegment counts its midpoint as
        // inside.
        val denom = r1x * r2y - r1y * r2x
        if (kotlin.math.abs(denom) < 1e-12) return null
        val acx = c.x - a.x; val acy = c.y - a.y
        // t is the fraction along a→b and u the fraction along c→d. The small tolerance lets
        // contacts just at segment ends count.
        val t = (acx * r2y - acy * r2x) / denom
        val u = (acx * r1y - acy * r1x) / denom
        if (t !in -1e-10..1.0000000001 || u !in -1e-10..1.0000000001) return null
        return t.coerceIn(0.0, 1.0)
    }

    /**
     * Points on the boundary count as inside; other points use even-odd ray casting toward +x.
     */
    private fun pointInOrOnPolygon(p: Point2, poly: List<Point2>): Boolean {
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[(i + 1) % poly.size]
            if (pointOnSegment(p, a, b)) return true
        }
        var inside = false
        var j = poly.lastIndex
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[j]
            val crosses = (a.y > p.y) != (b.y > p.y)
            if (crosses) {
                // The division is safe because crosses implies a.y differs from b.y.
                val x = (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x
                if (p.x < x) inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun pointOnSegment(p: Point2, a: Point2, b: Point2): Boolean {
        val cross = (p.x - a.x) * (b.y - a.y) - (p.y - a.y) * (b.x - a.x)
        // The collinearity tolerance scales with the edge length, with a minimum of 1e-8.
        val tolerance = kotlin.math.max(1.0, kotlin.math.hypot(b.x - a.x, b.y - a.y)) * 1e-8
        if (kotlin.math.abs(cross) > tolerance) return false
        // The dot product is at most zero only when p lies between a and b.
        val dot = (p.x - a.x) * (p.x - b.x) + (p.y - a.y) * (p.y - b.y)
        return dot <= tolerance
    }

    /** Détecte les libellés de numéro de lot/îlot, d'après le calque et la forme du texte. */
    private fun isLotOrIlotNumberLabel(text: CadEntity.Text): Boolean {
        val layer = text.layer.uppercase(Locale.ROOT).replace("Î", "I")
        val value = text.text.replace("\n", " ").trim()
        if (value.isBlank()) return false
        val looksLikeLotOrIlotLayer =
            layer.contains("LOT_NOM") || layer.contains("LOTNUM") || layer.contains("NUMLOT") ||
                layer == "LOT" || layer.endsWith("_LOT") ||
                layer.contains("ILOT_NOM") || layer.contains("ILOTNUM") || layer.contains("NUMILOT") ||
                layer == "ILOT" || layer.endsWith("_ILOT") || layer.contains("N_ILOT")
        if (looksLikeLotOrIlotLayer) return true
        // A looser test: any layer containing LOT plus a short numeric value. For example, layer
        // "LIMITE_LOTS" with "12B" or "12-3" matches, but "Lot 12" does not.
        if (("LOT" in layer || "ILOT" in layer) && value.length <= 12 &&
            Regex("[0-9]+(?:[A-Za-z]{0,3}|[-/][0-9A-Za-z]+)?", RegexOption.IGNORE_CASE).matches(value)
        ) return true
        return false
    }

    /** Libellé de numéro de parcelle, reconnu au nom du calque. */
    private fun isParcelNumberLabel(text: CadEntity.Text): Boolean {
        val layer = text.layer.uppercase(Locale.ROOT)
        // Any layer name containing PARCEL matches, including "PARCELLES".
        return layer.contains("NUMPARCELLE") || layer.contains("NUM_PARCELLE") ||
            layer == "PARCELLE" || layer.startsWith("PARCELLE_") ||
            layer.contains("PARCEL")
    }

    private fun sampleCircle(c: Point2, r: Double, n: Int): List<Point2> {
        if (!r.isFinite() || r <= 0.0) return emptyList()
        return (0 until n).map { i ->
            val a = 2.0 * Math.PI * i / n
            Point2(c.x + r * kotlin.math.cos(a), c.y + r * kotlin.math.sin(a))
        }
    }

    private fun sampleArc(c: Point2, r: Double, start: Double, end: Double, n: Int): List<Point2> {
        if (!r.isFinite() || r <= 0.0) return emptyList()
        var sweep = end - start
        // The sweep runs counterclockwise in degrees, and an end at or before the start wraps
        // around, so equal angles give a full circle. For example, 350→10 gives a sweep of 20 and
        // steps=max(4, ceil(72·20/360))=4.
        if (sweep <= 0.0) sweep += 360.0
        val steps = maxOf(4, kotlin.math.ceil(n * sweep / 360.0).toInt())
        // The range is inclusive, so both arc endpoints are present, making steps+1 points.
        return (0..steps).map { i ->
            val a = Math.toRadians(start + sweep * i / steps)
            Point2(c.x + r * kotlin.math.cos(a), c.y + r * kotlin.math.sin(a))
        }
    }
}
