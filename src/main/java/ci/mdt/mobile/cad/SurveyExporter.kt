/*
 * Projects surveyed bornes into one metric CRS and writes them as tab-separated text, semicolon
 * CSV or DXF R12. Each export starts with normalize. It takes WGS 84 latitude/longitude per point,
 * either stored or derived from its UTM fields. It then picks one UTM zone from the mean position
 * and reprojects every point into that zone. If no point can be georeferenced, the raw x/y are
 * kept under an undetermined-CRS label. DXF output goes to a hidden temporary file, is passed to
 * AutoCadDxfCompat.validateAndRepair, and is then handed to CadExportValidation.publish. Numbers
 * are formatted with Locale.US and files are encoded ISO-8859-1.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.Borne
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.Charsets

/**
 * Exportateurs des points levés :
 *  - TXT  : points au format texte tabulé.
 *  - DXF  : points, étiquettes et liaison polygonale dans un SCR métrique unique.
 *  - CSV  : export tableur.
 */
object SurveyExporter {
    /** Point exporté avec son étiquette, ses coordonnées et sa borne d'origine. */
    data class ExportPoint(
        val label: String,
        val x: Double,
        val y: Double,
        val z: Double?,
        val latitude: Double?,
        val longitude: Double?,
        val source: Borne
    )

    /** Résultat normalisé dans un seul SCR. */
    data class NormalizedSurvey(
        val points: List<ExportPoint>,
        val utmZone: Int?,
        val northern: Boolean?,
        val epsg: Int?,
        val crsLabel: String
    )

    /**
     * Returns points in a single CRS, reprojected when possible. It throws
     * IllegalArgumentException on an empty list, on a mix of georeferenced and unreferenced
     * points, on an equator crossing, or on a mean latitude outside the UTM domain.
     */
    fun normalize(bornes: List<Borne>): NormalizedSurvey {
        require(bornes.isNotEmpty()) { "Aucun point levé à exporter." }

        val resolved = bornes.map { borne ->
            val wgs = when {
                // Stored geographic coordinates take priority over the projected x/y, so a borne
                // with both uses its latitude/longitude.
                borne.latitude != null && borne.longitude != null ->
                    borne.latitude to borne.longitude

                // A zone outside 1..60 falls to the null branch, and so does any exception thrown
                // by the conversion (via runCatching). Either way the point counts as having no
                // CRS.
                borne.utmZone in 1..60 ->
                    runCatching {
                        val latLon = GeoMath.utmToLatLon(
                            borne.x,
                            borne.y,
                            borne.utmZone,
                            borne.northern
                        )
                        latLon.latitude to latLon.longitude
                    }.getOrNull()

                else -> null
            }
            borne to wgs
        }

        val geographic = resolved.mapNotNull { (_, latLon) -> latLon }
        /**
         * With no geographic position at all, x/y are exported untouched. Z still prefers
         * ellipsoidal altitude over MSL altitude.
         */
        if (geographic.isEmpty()) {
            val label = "SCR projeté non déterminé"
            return NormalizedSurvey(
                points = bornes.map { b ->
                    ExportPoint(label(b), b.x, b.y, b.ellipsoidAltitude ?: b.mslAltitude, b.latitude, b.longitude, b)
                },
                utmZone = null,
                northern = null,
                epsg = null,
                crsLabel = label
            )
        }

        /**
         * Reached only when at least one point resolved, so partial resolution is rejected rather
         * than mixing projected and unprojected coordinates.
         */
        require(geographic.size == bornes.size) {
            "Le levé mélange des points géoréférencés et des points sans SCR. Déterminez le SCR des points inconnus avant export DXF."
        }

        /**
         * Latitude uses a plain mean, while longitude uses a circular mean, so points at 179° and
         * -179° average near 180° instead of 0°.
         */
        val meanLatitude = geographic.map { it.first }.average()
        val meanLongitude = circularLongitudeMean(geographic.map { it.second })
        /**
         * A mean latitude of exactly 0.0 counts as northern, and so does any point at latitude 0.0
         * in the check below.
         */
        val northern = meanLatitude >= 0.0

        require(geographic.all { (latitude, _) -> (latitude >= 0.0) == northern }) {
            "Le levé traverse l'équateur. Exportez séparément les points Nord et Sud afin de conserver un SCR métrique cohérent."
        }
        require(GeoMath.isUtmLatitude(meanLatitude)) {
            "Le levé est hors domaine UTM. L'export projeté DXF nécessite un SCR métrique compatible."
        }

        /**
         * The zone comes from the mean position only, so every point is projected into it, even a
         * point lying in a neighbouring zone.
         */
        val zone = GeoMath.utmZoneFor(meanLatitude, meanLongitude)
        val epsg = GeoMath.utmEpsg(zone, northern)
        val crs = "WGS 84 / UTM ${zone}${if (northern) "N" else "S"} · EPSG:$epsg"

        val normalized = resolved.map { (borne, latLon) ->
            val (latitude, longitude) = latLon ?: throw IllegalStateException("SCR absent pour ${label(borne)}")
            val utm = GeoMath.latLonToUtmInZone(latitude, longitude, zone)
            ExportPoint(
                label = label(borne),
                x = utm.easting,
                y = utm.northing,
                z = borne.ellipsoidAltitude ?: borne.mslAltitude,
                latitude = latitude,
                longitude = longitude,
                source = borne
            )
        }

        return NormalizedSurvey(normalized, zone, northern, epsg, crs)
    }

    // ──────────────── TXT ───────────────────────────────────────────
    fun exportTxt(file: File, bornes: List<Borne>) {
        val survey = normalize(bornes)
        file.parentFile?.mkdirs()
        // The file is overwritten, not appended to; `use` closes the writer even if a format call
        // throws.
        FileOutputStream(file).bufferedWriter(Charsets.ISO_8859_1).use { writer ->
            writer.appendLine("# MDT Mobile - Points levés")
            writer.appendLine("# ${survey.crsLabel}")
            writer.appendLine("Point\tX\tY\tZ")
            // A point without z gets an empty last column, so each row keeps four tab-separated
            // fields.
            survey.points.forEach { point ->
                writer.append(point.label).append('\t')
                    .append(formatFixed3(point.x)).append('\t')
                    .append(formatFixed3(point.y)).append('\t')
                    .append(point.z?.let(::formatFixed3).orEmpty())
                    .appendLine()
            }
        }
    }

    // ──────────────── CSV ───────────────────────────────────────────
    fun exportCsv(file: File, bornes: List<Borne>) {
        val survey = normalize(bornes)
        file.parentFile?.mkdirs()
        FileOutputStream(file).bufferedWriter(Charsets.ISO_8859_1).use { writer ->
            writer.appendLine(
                "Point;X;Y;Z;SCR;Latitude;Longitude;Altitude_MSL;Precision_H;Precision_V;Satellites_utilises;Satellites_visibles;Lectures_H;Lectures_V"
            )
            // The CRS label is repeated on every row. Latitude/longitude get 8 decimals,
            // accuracies 2 decimals after widening to Double, and satellite and reading counts are
            // written as plain integers.
            survey.points.forEach { point ->
                val borne = point.source
                writer.append(point.label).append(';')
                    .append(formatFixed3(point.x)).append(';')
                    .append(formatFixed3(point.y)).append(';')
                    .append(point.z?.let(::formatFixed3).orEmpty()).append(';')
                    .append(survey.crsLabel).append(';')
                    .append(point.latitude?.let(::formatFixed8).orEmpty()).append(';')
                    .append(point.longitude?.let(::formatFixed8).orEmpty()).append(';')
                    .append(borne.mslAltitude?.let(::formatFixed3).orEmpty()).append(';')
                    .append(borne.accuracyH?.let { formatFixed2(it.toDouble()) }.orEmpty()).append(';')
                    .append(borne.accuracyV?.let { formatFixed2(it.toDouble()) }.orEmpty()).append(';')
                    .append(borne.usedSatellites.toString()).append(';')
                    .append(borne.satellites.toString()).append(';')
                    .append(borne.readingsH.toString()).append(';')
                    .append(borne.readingsV.toString())
                    .appendLine()
            }
        }
    }

    // ──────────────── DXF ───────────────────────────────────────────
    fun exportDxf(file: File, bornes: List<Borne>, pointsOnly: Boolean) {
        file.parentFile?.mkdirs()
        // The temporary name starts with a dot, includes System.nanoTime(), and sits in the
        // target's own directory, so it cannot collide with the final file name.
        val temporary = File(
            file.absoluteFile.parentFile,
            ".${file.nameWithoutExtension}_${System.nanoTime()}.dxf"
        )
        try {
            writeDxf(temporary, bornes, pointsOnly)
            CadExportValidation.publish(temporary, file)
        } finally {
            temporary.delete()
        }
    }

    private fun writeDxf(file: File, bornes: List<Borne>, pointsOnly: Boolean) {
        val survey = normalize(bornes)
        val points = survey.points
        require(points.isNotEmpty()) { "Aucun point levé à exporter." }
        // Points-only output accepts a single point, but the polyline needs at least two vertices.
        require(pointsOnly || points.size >= 2) {
            "Deux points au minimum sont nécessaires pour créer un dessin DXF."
        }

        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // The larger bounding-box side, at least 1 m. For a 300 m × 120 m survey the extent is
        // 300, giving a text height of 3.6. An extent of 10 gives 0.12, which is clamped up to
        // 0.2.
        val extent = max(maxX - minX, maxY - minY).coerceAtLeast(1.0)
        val textHeight = (extent * 0.012).coerceIn(0.2, 5.0)

        file.parentFile?.mkdirs()
        FileOutputStream(file).writer(Charsets.ISO_8859_1).buffered(256 * 1024).use { writer ->
            fun p(code: Int, value: Any) {
                writer.append(code.toString()).append("\r\n")
                writer.append(value.toString()).append("\r\n")
            }

            fun layerRecord(name: String, color: Int) {
                p(0, "LAYER")
                p(2, name)
                p(70, 0)
                p(62, color)
                p(6, "CONTINUOUS")
            }

            p(0, "SECTION")
            p(2, "HEADER")
            p(9, "\$ACADVER")
            // AC1009 is the R12 version code, matching the "DXF R12" comment written before the
            // entities.
            p(1, "AC1009")
            p(9, "\$DWGCODEPAGE")
            p(3, "ANSI_1252")
            CadDxfStructure.worldUcsHeader(false, ::p)
            p(9, "\$LUNITS")
            p(70, 2)
            p(9, "\$LUPREC")
            p(70, 6)
            p(9, "\$PDMODE")
            p(70, 35)
            p(9, "\$PDSIZE")
            // Point display size follows the text height, 0.75 of it, with a floor of 0.15.
            p(40, formatFixed6((textHeight * 0.75).coerceAtLeast(0.15)))
            p(9, "\$EXTMIN")
            p(10, formatFixed6(minX))
            p(20, formatFixed6(minY))
            p(30, "0.0")
            p(9, "\$EXTMAX")
            p(10, formatFixed6(maxX))
            p(20, formatFixed6(maxY))
            // The extents' minimum z is fixed at 0 while the maximum z is the highest known point
            // z, defaulting to 0 when no point has an altitude.
            p(30, formatFixed6(points.mapNotNull { it.z }.maxOrNull() ?: 0.0))
            p(0, "ENDSEC")

            p(0, "SECTION")
            p(2, "TABLES")

            p(0, "TABLE")
            p(2, "LTYPE")
            p(70, 1)
            p(0, "LTYPE")
            p(2, "CONTINUOUS")
            p(70, 0)
            p(3, "Solid line")
            p(72, 65)
            p(73, 0)
            p(40, "0.0")
            p(0, "ENDTAB")

            p(0, "TABLE")
            p(2, "LAYER")
            // The declared record count of 4 matches the four layerRecord calls below.
            p(70, 4)
            layerRecord("0", 7)
            layerRecord("MDT_POINTS", 4)
            layerRecord("MDT_LABELS", 2)
            layerRecord("MDT_LIAISONS", 30)
            p(0, "ENDTAB")

            p(0, "TABLE")
            p(2, "STYLE")
            p(70, 1)
            p(0, "STYLE")
            p(2, "Standard")
            p(70, 0)
            p(40, "0.0")
            p(41, "1.0")
            p(50, "0.0")
            p(71, 0)
            p(42, "2.5")
            p(3, "txt.shx")
            p(4, "")
            p(0, "ENDTAB")
            p(0, "ENDSEC")

            p(0, "SECTION")
            p(2, "BLOCKS")
            p(0, "ENDSEC")

            // Group code 999 is a DXF comment, recording the CRS label since R12 has no CRS header
            // variable.
            p(999, "MDT Mobile - ${survey.crsLabel} - unite metre - DXF R12")

            p(0, "SECTION")
            p(2, "ENTITIES")

            // Each point yields a POINT on MDT_POINTS and a TEXT label offset up-right by 0.45 ×
            // textHeight. A missing z becomes 0 for both.
            points.forEach { point ->
                val z = point.z ?: 0.0
                p(0, "POINT")
                p(8, "MDT_POINTS")
                p(62, 4)
                p(10, formatFixed6(point.x))
                p(20, formatFixed6(point.y))
                p(30, formatFixed6(z))

                val dx = point.x + textHeight * 0.45
                val dy = point.y + textHeight * 0.45
                p(0, "TEXT")
                p(8, "MDT_LABELS")
                p(62, 2)
                p(10, formatFixed6(dx))
                p(20, formatFixed6(dy))
                p(30, formatFixed6(z))
                p(40, formatFixed6(textHeight))
                p(1, point.label)
                p(50, "0.0")
                p(7, "Standard")
                p(41, "1.0")
            }

            // An open polyline (flag 0) links points in survey order. Group 66 = 1 announces the
            // VERTEX records that follow, closed by SEQEND. Vertices are written at z = 0, so the
            // linework stays flat regardless of point altitudes.
            if (!pointsOnly) {
                p(0, "POLYLINE")
                p(8, "MDT_LIAISONS")
                p(62, 30)
                p(66, 1)
                p(10, 0)
                p(20, 0)
                p(30, 0)
                p(70, 0)

                points.forEach { point ->
                    p(0, "VERTEX")
                    p(8, "MDT_LIAISONS")
                    p(10, formatFixed6(point.x))
                    p(20, formatFixed6(point.y))
                    p(30, 0)
                    p(70, 0)
                }

                p(0, "SEQEND")
                p(8, "MDT_LIAISONS")
            }

            p(0, "ENDSEC")
            p(0, "EOF")
        }
        // Runs only after `use` has flushed and closed the writer, so it sees the complete file.
        AutoCadDxfCompat.validateAndRepair(file)
    }

    /** Écrit un enregistrement LAYER via l'émetteur de paires code/valeur donné. */
    private fun layer(p: (Int, Any) -> Unit, name: String, color: Int) {
        p(0, "LAYER")
        p(2, name)
        p(70, 0)
        p(62, color)
        p(6, "CONTINUOUS")
    }

    /**
     * Label is "B" plus the id padded to two digits, for example id 7 → "B07" and id 123 → "B123".
     */
    private fun label(b: Borne): String = String.format(Locale.US, "B%02d", b.id)
    private fun formatFixed2(v: Double): String = String.format(Locale.US, "%.2f", v)
    private fun formatFixed3(v: Double): String = String.format(Locale.US, "%.3f", v)
    private fun formatFixed6(v: Double): String = String.format(Locale.US, "%.6f", v)
    private fun formatFixed8(v: Double): String = String.format(Locale.US, "%.8f", v)

    /**
     * Averages the unit vectors of the angles and takes their direction. For 170° and -170° the
     * sine terms cancel and the cosine mean is negative, so atan2 gives 180°.
     */
    private fun circularLongitudeMean(values: List<Double>): Double {
        val sin = values.sumOf { kotlin.math.sin(Math.toRadians(it)) } / values.size
        val cos = values.sumOf { kotlin.math.cos(Math.toRadians(it)) } / values.size
        return Math.toDegrees(atan2(sin, cos))
    }
}
