/*
 * Writes a lot identification to two files side by side: a DXF drawing that keeps the UTM
 * coordinates, and a KML document in longitude/latitude when the UTM zone is between 1 and 60.
 * export gathers context paths, lot outlines, locator circles and labels into CadEntity objects on
 * fixed layers. When hatching is on, it adds filled triangles from triangulatePolygon, has
 * CadSaveAsEngine write the scene as R12, then calls exportKml. buildKml assembles the whole KML
 * in memory, passing each point through GeoMath.cadUtmToLatLon. includeCadastreLabels only filters
 * the KML; the DXF always holds every label.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.IdentificationCircle
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.IdentificationLot
import ci.mdt.mobile.model.Point2
import java.io.File
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Export DXF et KML de l'identification d'un lot.
 * Les coordonnées DXF restent en UTM ; le KML est converti en longitude/latitude.
 */
object IdentificationExporter {
    /**
     * kml is null when the UTM zone is outside 1..60; the DXF is still written in that case.
     */
    data class Result(val dxf: File, val kml: File?)

    /** Écrit le DXF puis, si la zone UTM est valide, le KML dans le même dossier. */
    fun export(dir: File, data: IdentificationData, stem: String, includeCadastreLabels: Boolean = true): Result {
        dir.mkdirs()
        val safe = stem.replace(Regex("[^A-Za-z0-9_-]"), "_").trim('_').ifBlank { "IDENTIFICATION" }
        val dxf = File(dir, "$safe.dxf")
        /**
         * linkedMapOf keeps the declared order, so the layer table is written in this order.
         */
        val layers = linkedMapOf(
            "0" to CadLayer("0", AciPalette.color(7), aciColorIndex = 7),
            "EXTRAIT_CLIP_1000" to CadLayer("EXTRAIT_CLIP_1000", AciPalette.color(7), aciColorIndex = 7),
            "LOT_IDENTIFIE" to CadLayer("LOT_IDENTIFIE", AciPalette.color(1), aciColorIndex = 1),
            "LOTS_HACHURES_ID" to CadLayer("LOTS_HACHURES_ID", AciPalette.color(1), aciColorIndex = 1),
            "CERCLE_REPERAGE" to CadLayer("CERCLE_REPERAGE", AciPalette.color(7), aciColorIndex = 7),
            "TEXTES_EXTRAIT" to CadLayer("TEXTES_EXTRAIT", AciPalette.color(7), aciColorIndex = 7)
        )
        val entities = mutableListOf<CadEntity>()
        /**
         * A path's colour is taken by index from contextColors and is null when that list is
         * shorter; paths with 0 or 1 point are dropped, 2 points give a LINE and longer paths an
         * open polyline.
         */
        data.contextPaths.forEachIndexed { i, path ->
            val colour = data.contextColors.getOrNull(i)
            if (path.size == 2) {
                entities += CadEntity.Line("EXTRAIT_CLIP_1000", colour, "", path[0], path[1])
            } else if (path.size > 2) {
                entities += CadEntity.Polyline("EXTRAIT_CLIP_1000", colour, "", points = path, closed = false)
            }
        }
        /**
         * Lots with fewer than 2 points are skipped; the rest are closed in the DXF whatever their
         * last point is.
         */
        data.effectiveLots.forEach { lot ->
            if (lot.points.size >= 2) entities += CadEntity.Polyline("LOT_IDENTIFIE", lot.color, "", points = lot.points, closed = true)
        }
        data.locatorCircles.forEach { circle ->
            entities += CadEntity.Circle("CERCLE_REPERAGE", null, "", c = circle.center, r = circle.radius)
        }
        /**
         * Newlines become spaces and text is cut to 120 characters; a height that is NaN,
         * infinite, zero or negative falls back to 1.5.
         */
        data.labels.forEach { label ->
            entities += CadEntity.Text(
                "TEXTES_EXTRAIT", label.color, "",
                p = label.point,
                text = label.text.replace("\n", " ").take(120),
                height = label.height.takeIf { it.isFinite() && it > 0.0 } ?: 1.5,
                rotation = label.rotation
            )
        }
        // Lots hachurés : triangles pleins (SOLID) sur une couche dédiée.
        if (data.useHatchedLots) {
            // Each lot is split into triangles, each written as a closed polyline with the SOLID
            // style; lots with fewer than 3 distinct vertices add nothing.
            val code = "LOTS_HACHURES_ID"
            data.effectiveLots.forEach { lot ->
                triangulatePolygon(lot.points).forEach { triangle ->
                    entities += CadEntity.Polyline(
                        code,
                        lot.color,
                        "",
                        points = triangle,
                        closed = true,
                        style = CadEntityStyle("SOLID", code)
                    )
                }
            }
        }
        CadSaveAsEngine.exportDxf(
            CadScene(layers, entities = entities),
            dxf,
            CadSaveAsEngine.DxfVersion.R12
        )
        /**
         * The KML is written only after the DXF, so a failure there leaves the DXF already on
         * disk.
         */
        return Result(dxf, exportKml(dir, data, stem, includeCadastreLabels))
    }

    /** Exporte l'identification en format natif Google Earth (`.kml`).
     *  Retourne null si la zone UTM n'est pas comprise entre 1 et 60. */
    fun exportKml(dir: File, data: IdentificationData, stem: String, includeCadastreLabels: Boolean): File? {
        // The zone is checked before any directory or file is created.
        if (data.utmZone !in 1..60) return null
        dir.mkdirs()
        val safe = stem.replace(Regex("[^A-Za-z0-9_-]"), "_").trim('_').ifBlank { "IDENTIFICATION" }
        val kml = File(dir, "$safe.kml")
        kml.writeText(buildKml(data, includeCadastreLabels), Charsets.UTF_8)
        return kml
    }

    /** Triangulation par oreilles d'un polygone simple ; repli en éventail si aucun triangle n'est trouvé. */
    private fun triangulatePolygon(polygon: List<Point2>): List<List<Point2>> {
        // Works on a copy so the caller's list is never reordered or trimmed.
        val ring = polygon.toMutableList()
        if (ring.size > 1) {
            val first = ring.first()
            val last = ring.last()
            // A closing vertex within 1e-9 of the first is removed so the ring has no repeated
            // point.
            if (Math.hypot(first.x - last.x, first.y - last.y) < 1e-9) ring.removeAt(ring.lastIndex)
        }
        if (ring.size < 3) return emptyList()

        fun cross(o: Point2, a: Point2, b: Point2): Double =
            (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

        // Shoelace signed area; for (0,0),(1,0),(1,1),(0,1) the terms are 0,1,1,0, so area is 1
        // and the ring is counter-clockwise.
        val area = ring.indices.sumOf { i ->
            val a = ring[i]
            val b = ring[(i + 1) % ring.size]
            a.x * b.y - b.x * a.y
        } / 2.0
        // Clockwise rings are reversed so that convex corners give a positive cross product below.
        if (area < 0.0) ring.reverse()

        // Inclusive test with a small tolerance: a point on an edge of the counter-clockwise
        // triangle counts as inside.
        fun pointInTriangle(p: Point2, a: Point2, b: Point2, c: Point2): Boolean {
            val d1 = cross(a, b, p)
            val d2 = cross(b, c, p)
            val d3 = cross(c, a, p)
            val epsilon = 1e-9
            return d1 >= -epsilon && d2 >= -epsilon && d3 >= -epsilon
        }

        val indices = ring.indices.toMutableList()
        val triangles = mutableListOf<List<Point2>>()
        // Caps the outer loop at n² passes so a ring that keeps yielding ears cannot loop without
        // end.
        var guard = 0
        while (indices.size > 3 && guard++ < ring.size * ring.size) {
            var clipped = false
            for (i in indices.indices) {
                val ai = indices[(i - 1 + indices.size) % indices.size]
                val bi = indices[i]
                val ci = indices[(i + 1) % indices.size]
                val a = ring[ai]
                val b = ring[bi]
                val c = ring[ci]
                // Reflex or near-collinear corners (cross at most 1e-10) cannot be ears.
                if (cross(a, b, c) <= 1e-10) continue
                // The ear is refused if any other remaining vertex lies inside it or on its edges.
                val containsVertex = indices.any { v ->
                    v != ai && v != bi && v != ci && pointInTriangle(ring[v], a, b, c)
                }
                if (containsVertex) continue
                triangles += listOf(a, b, c)
                // Removing the ear tip shrinks the ring by one, and break restarts the scan from
                // the first remaining vertex.
                indices.removeAt(i)
                clipped = true
                break
            }
            // If no ear is found, the remaining vertices are left without triangles.
            if (!clipped) break
        }
        // The last three remaining vertices form the final triangle.
        if (indices.size == 3) triangles += indices.map { ring[it] }
        // Fan fallback from the first vertex, used only when clipping produced nothing; a pentagon
        // gives (0,1,2), (0,2,3), (0,3,4).
        if (triangles.isEmpty() && ring.size >= 3) {
            for (i in 1 until ring.lastIndex) triangles += listOf(ring[0], ring[i], ring[i + 1])
        }
        return triangles
    }

    /** Couleur AutoCAD (ACI 1 à 7) la plus proche d'une couleur ARGB ; 7 si absente. */
    private fun aciFromArgb(color: Int?): Int {
        // A missing colour maps to ACI 7.
        if (color == null) return 7
        val r = (color shr 16) and 255
        val g = (color shr 8) and 255
        val b = color and 255
        // Palette position plus one is the ACI index: 1 red through 7 white.
        val palette = arrayOf(
            intArrayOf(255, 0, 0), intArrayOf(255, 255, 0), intArrayOf(0, 255, 0),
            intArrayOf(0, 255, 255), intArrayOf(0, 0, 255), intArrayOf(255, 0, 255), intArrayOf(255, 255, 255)
        )
        var best = 7
        var dist = Long.MAX_VALUE
        // Squared RGB distance with alpha ignored, and ties keep the earlier entry; 0xFF7E22 is
        // 17032 from red and 17797 from yellow, so it gives 1.
        palette.forEachIndexed { index, p ->
            val candidate = (r - p[0]) * 1L * (r - p[0]) +
                    (g - p[1]) * 1L * (g - p[1]) +
                    (b - p[2]) * 1L * (b - p[2])
            if (candidate < dist) {
                dist = candidate
                best = index + 1
            }
        }
        return best
    }

    /**
     * Three decimals with a dot separator whatever the device locale.
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%.3f", v)

    private fun rgb24(argb: Int): Int = argb and 0x00FF_FFFF

    /**
     * The ampersand is replaced first, so the entities added by later replacements are not escaped
     * again.
     */
    private fun xml(value: String): String = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

    /**
     * KML order is longitude, latitude, altitude, with 9 decimals and altitude 0.
     */
    private fun coord(p: Point2, data: IdentificationData): String {
        val ll = GeoMath.cadUtmToLatLon(p.x, p.y, data.utmZone, data.northern, data.swapXYForGeoref)
        return String.format(Locale.US, "%.9f,%.9f,0", ll.longitude, ll.latitude)
    }

    /**
     * Altitude 2 is read with relativeToGround in the label placemarks, lifting labels 2 m above
     * the ground.
     */
    private fun labelCoord(p: Point2, data: IdentificationData): String {
        val ll = GeoMath.cadUtmToLatLon(p.x, p.y, data.utmZone, data.northern, data.swapXYForGeoref)
        return String.format(Locale.US, "%.9f,%.9f,2", ll.longitude, ll.latitude)
    }

    private fun lineCoords(points: List<Point2>, data: IdentificationData, close: Boolean = false): String {
        // With close set, the first point is appended again so the KML LinearRing ends where it
        // starts.
        val out = if (close && points.isNotEmpty()) points + points.first() else points
        return out.joinToString(" ") { coord(it, data) }
    }

    /**
     * Points are built in the UTM plane and converted afterwards, using 112 vertices about 3.2°
     * apart.
     */
    private fun circle(c: IdentificationCircle, n: Int = 112): List<Point2> =
        (0 until n).map { i ->
            val a = 2 * Math.PI * i / n
            Point2(c.center.x + c.radius * cos(a), c.center.y + c.radius * sin(a))
        }

    /**
     * KML colours are aabbggrr, so the bytes are reversed; 0xFFFF7E22 gives "ff227eff", or
     * "2d227eff" with alpha 45, and null means -1, which is white.
     */
    private fun kmlColor(argb: Int?, alpha: Int = 255): String {
        val c = argb ?: -1
        return String.format(Locale.US, "%02x%02x%02x%02x", alpha.coerceIn(0, 255), c and 255, (c shr 8) and 255, (c shr 16) and 255)
    }

    /**
     * Style ids use only the RGB part, so colours differing only in alpha share an id; null gives
     * FFFFFF.
     */
    private fun rgbKey(argb: Int?): String = String.format(Locale.US, "%06X", rgb24(argb ?: -1))
    private fun lineStyleId(color: Int?): String = "ln_${rgbKey(color)}"
    private fun labelStyleId(color: Int?, role: String): String = "lb_${rgbKey(color)}_${role.lowercase(Locale.ROOT)}"

    /**
     * Only the exact roles LOT and ILOT count as cadastre labels.
     */
    private fun isCadastreLabel(label: IdentificationLabel): Boolean =
        label.role == "LOT" || label.role == "ILOT"

    /** Garde les étiquettes LOT/ILOT, sans doublon de rôle, texte et position arrondie au demi-mètre. */
    private fun uniqueCadastreLabels(labels: List<IdentificationLabel>): List<IdentificationLabel> {
        val seen = HashSet<String>()
        val out = mutableListOf<IdentificationLabel>()
        labels.filter(::isCadastreLabel).forEach { label ->
            val qx = kotlin.math.round(label.point.x * 2.0).toLong()
            val qy = kotlin.math.round(label.point.y * 2.0).toLong()
            val key = "${label.role}|${label.text.trim().uppercase(Locale.ROOT)}|$qx|$qy"
            if (seen.add(key)) out += label
        }
        return out
    }

    private fun buildKml(d: IdentificationData, includeCadastreLabels: Boolean): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n")
        sb.append("<name>").append(xml("Identification ${d.lotLabel.ifBlank { "lot" }}")).append("</name>\n")
        sb.append("<open>1</open>\n")

        // Converted once and reused for the LookAt and the hidden centre placemark.
        val center = GeoMath.cadUtmToLatLon(
            d.center.x, d.center.y, d.utmZone, d.northern, d.swapXYForGeoref
        )
        // Vue initiale centrée sur le lot, à trois fois l'étendue des lots et cercles (100 m au minimum).
        val extentPoints = mutableListOf<Point2>()
        d.effectiveLots.forEach { lot -> extentPoints += lot.points }
        // The farthest lot vertex from the centre, or circleRadius when there are no lot points;
        // with lots reaching 40 m and a circle of radius 60 at the centre, the extent is 60 and
        // the range 180.
        val lotExtent = extentPoints.maxOfOrNull {
            hypot(it.x - d.center.x, it.y - d.center.y)
        } ?: d.circleRadius
        val circleExtent = d.locatorCircles.maxOfOrNull {
            hypot(it.center.x - d.center.x, it.center.y - d.center.y) + it.radius
        } ?: 0.0
        val targetExtent = maxOf(lotExtent, circleExtent)
        val cameraRange = maxOf(100.0, targetExtent * 3.0)
        sb.append(String.format(Locale.US,
            "<LookAt><longitude>%.9f</longitude><latitude>%.9f</latitude><altitude>0</altitude><heading>0</heading><tilt>0</tilt><range>%.1f</range><altitudeMode>relativeToGround</altitudeMode></LookAt>\n",
            center.longitude, center.latitude, cameraRange))

        // The linked set removes duplicate colours, null included, so each line style id is
        // written once, in first-seen order.
        val lineColors = linkedSetOf<Int?>()
        d.contextPaths.indices.forEach { i -> lineColors += d.contextColors.getOrNull(i) }
        d.effectiveLots.forEach { lot -> lineColors += lot.color }
        lineColors.forEach { color ->
            sb.append("<Style id=\"").append(lineStyleId(color)).append("\">")
                .append("<LabelStyle><scale>0</scale></LabelStyle>")
                .append("<LineStyle><color>").append(kmlColor(color)).append("</color><width>1.35</width></LineStyle>")
                .append("</Style>\n")
        }

        val labels = if (includeCadastreLabels) uniqueCadastreLabels(d.labels) else emptyList()
        // One style per distinct colour and role pair; the icon scale of 0 hides the pin, leaving
        // only text at 1.18 for ILOT and 0.82 otherwise.
        labels.map { it.color to it.role }.toSet().forEach { (color, role) ->
            val iconScale = if (role == "ILOT") 1.18 else 0.82
            sb.append("<Style id=\"").append(labelStyleId(color, role)).append("\">")
                .append("<IconStyle><scale>0</scale></IconStyle>")
                .append("<LabelStyle><color>").append(kmlColor(color)).append("</color><scale>")
                .append(String.format(Locale.US, "%.2f", iconScale))
                .append("</scale></LabelStyle></Style>\n")
        }

        // Every lot polygon uses this single style, falling back to 0xFFFF7E22, with a fill alpha
        // of 45 out of 255.
        val lotColor = d.lotColor ?: 0xFFFF7E22.toInt()
        sb.append("<Style id=\"lot\"><LabelStyle><scale>0</scale></LabelStyle><LineStyle><color>")
            .append(kmlColor(lotColor)).append("</color><width>4</width></LineStyle><PolyStyle><color>")
            .append(kmlColor(lotColor, 45)).append("</color></PolyStyle></Style>\n")
        // Circles use a fixed colour and no fill, so only the outline is drawn.
        sb.append("<Style id=\"circle\"><LabelStyle><scale>0</scale></LabelStyle><LineStyle>")
            .append("<color>ff30b7ff</color><width>3.5</width></LineStyle><PolyStyle><fill>0</fill></PolyStyle></Style>\n")

        sb.append("<Folder><name>Extrait du plan clippé 1000 x 1000 m</name><visibility>1</visibility>\n")
        // Placemarks are numbered by their position in contextPaths, so skipped short paths leave
        // gaps in the numbering.
        d.contextPaths.forEachIndexed { index, path ->
            if (path.size >= 2) {
                val color = d.contextColors.getOrNull(index)
                sb.append("<Placemark><name>Entité ").append(index + 1).append("</name><visibility>1</visibility>")
                    .append("<styleUrl>#").append(lineStyleId(color)).append("</styleUrl>")
                    .append("<LineString><tessellate>1</tessellate><altitudeMode>clampToGround</altitudeMode><coordinates>")
                    .append(lineCoords(path, d))
                    .append("</coordinates></LineString></Placemark>\n")
            }
        }
        sb.append("</Folder>\n")

        d.effectiveLots.forEachIndexed { index, lot ->
            val lotName = lot.lotLabel.ifBlank { (index + 1).toString() }
            sb.append("<Placemark><name>").append(xml("Lot ${lotName}")).append("</name>")
                .append("<description>").append(xml("Îlot ${lot.ilotLabel}".trim())).append("</description>")
                .append("<visibility>1</visibility><styleUrl>#lot</styleUrl>")
                .append("<Polygon><tessellate>1</tessellate><altitudeMode>clampToGround</altitudeMode><outerBoundaryIs><LinearRing><coordinates>")
                .append(lineCoords(lot.points, d, close = true))
                .append("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n")
        }

        d.locatorCircles.forEachIndexed { index, circle ->
            val name = if (d.locatorCircles.size == 1) "Cercle de repérage" else "Cercle de repérage ${index + 1}"
            sb.append("<Placemark><name>").append(xml(name)).append("</name><visibility>1</visibility>")
                .append("<styleUrl>#circle</styleUrl>")
                .append("<Polygon><tessellate>1</tessellate><altitudeMode>clampToGround</altitudeMode><outerBoundaryIs><LinearRing><coordinates>")
                .append(lineCoords(circle(circle), d, close = true))
                .append("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n")
        }

        // Appends straight into sb, and an empty list writes no folder at all.
        fun labelsFolder(title: String, source: List<IdentificationLabel>) {
            if (source.isEmpty()) return
            sb.append("<Folder><name>").append(xml(title)).append("</name><visibility>1</visibility>\n")
            source.forEach { label ->
                sb.append("<Placemark><name>").append(xml(label.text.take(120))).append("</name>")
                    .append("<visibility>1</visibility><styleUrl>#")
                    .append(labelStyleId(label.color, label.role))
                    .append("</styleUrl>")
                    .append("<Point><extrude>0</extrude><altitudeMode>relativeToGround</altitudeMode><coordinates>")
                    .append(labelCoord(label.point, d))
                    .append("</coordinates></Point></Placemark>\n")
            }
            sb.append("</Folder>\n")
        }

        // When includeCadastreLabels is false, labels is empty, so neither label styles nor this
        // folder are written.
        labelsFolder("N° LOT / N° ÎLOT", labels)

        // Point du centre du lot, masqué par défaut.
        sb.append("<Placemark><name>Centre lot</name><visibility>0</visibility><Point><coordinates>")
            .append(String.format(Locale.US, "%.9f,%.9f,0", center.longitude, center.latitude))
            .append("</coordinates></Point></Placemark>\n")
        sb.append("</Document></kml>")
        return sb.toString()
    }
}
