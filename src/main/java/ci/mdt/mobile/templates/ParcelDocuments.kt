/*
 * Prepares parcel geometry and writes plan deliveries. Contours are cleaned of repeated vertices
 * and turned into checked JTS polygons, and line work is clipped to a window before it is drawn on
 * a ParcelSheet. write runs the delivery: it checks the contours, computes the area, runs
 * Topometry for registration plans, renders the requested formats into a hidden folder, then
 * renames that folder into place. The JSON extensions at the end read points, boxes and string
 * maps from template data.
 */
package ci.mdt.mobile.templates

import android.content.Context
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.Point2
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlin.math.floor
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.operation.union.UnaryUnionOp

object ParcelDocuments {
    internal val geometry = GeometryFactory()

    /**
     * Drops any point within 1e-9 of the one before it, then drops a closing point equal to the
     * first, so [A, A, B, C, A] becomes [A, B, C].
     */
    fun vertices(input: List<Point2>): List<Point2> {
        val result = mutableListOf<Point2>()
        input.forEach { point ->
            if (result.lastOrNull()?.let {
                    kotlin.math.hypot(it.x - point.x, it.y - point.y) < 1e-9
                } != true) result += point
        }
        if (result.size > 1 && kotlin.math.hypot(
                result.first().x - result.last().x,
                result.first().y - result.last().y,
            ) < 1e-9
        ) result.removeAt(result.lastIndex)
        return result
    }

    /**
     * minOf and maxOf throw on an empty list, so callers must pass at least one point.
     */
    fun bounds(points: List<Point2>) = ParcelBox(
        points.minOf { it.x },
        points.minOf { it.y },
        points.maxOf { it.x },
        points.maxOf { it.y },
    )

    fun coordinate(p: Point2) = Coordinate(p.x, p.y)

    fun point(p: Coordinate) = Point2(p.x, p.y)

    fun polygon(points: List<Point2>): Polygon {
        require(points.size >= 3 && points.all {
            it.x.isFinite() && it.y.isFinite()
        }) { "Sélectionnez un contour fermé dans le dessin ou renseignez au moins trois bornes." }
        // The first point is repeated at the end because JTS rings must be closed; vertices
        // removes that point beforehand.
        val ring = (points + points.first()).map(::coordinate).toTypedArray()
        val result = geometry.createPolygon(ring)
        // isValid rejects self-crossing outlines, and the area threshold rejects rings whose
        // points are all on one line.
        require(result.isValid && result.area > 1e-8) {
            "Le lot doit avoir un contour fermé valide, sans croisement."
        }
        return result
    }

    /**
     * Spaces are removed and a leading "1/" or "1:" is stripped, so "1/2 000" gives 2000.0 and
     * "2000,5" gives 2000.5.
     */
    fun scaleValue(value: String) =
        value.trim().replace(" ", "").removePrefix("1/").removePrefix("1:")
            .replace(',', '.').toDoubleOrNull()?.takeIf {
                it.isFinite() && it in 1.0..1_000_000_000.0
            } ?: throw IllegalArgumentException(
            "Indiquez Auto ou un dénominateur positif, par exemple 1/2000.",
        )

    fun automatic(value: String) = value.isBlank() || value.equals("auto", true)

    /**
     * Whole scales print without decimals: 2000.0 gives "2000", while 2500.5 stays "2500.5".
     */
    fun scaleText(scale: Double) =
        if (scale == floor(scale)) scale.toLong().toString() else "$scale"

    fun decimal(value: Double, places: Int = 3) =
        String.format(Locale.ROOT, "%.${places}f", value)

    /**
     * The window extends frame size × scale / 2000 on each side of center, so a frame 200 wide at
     * scale 1000 gives a window 200 wide.
     */
    fun window(frame: ParcelBox, center: Point2, scale: Double) = ParcelBox(
        center.x - frame.w * scale / 2000,
        center.y - frame.h * scale / 2000,
        center.x + frame.w * scale / 2000,
        center.y + frame.h * scale / 2000,
    )

    fun clipped(shape: Geometry, mask: Geometry): Sequence<List<Point2>> {
        // Geometries whose bounding boxes are disjoint skip the intersection entirely.
        if (!shape.envelopeInternal.intersects(mask.envelopeInternal)) return emptySequence()
        val visible = shape.intersection(mask)
        // Only line parts are kept; isolated points where the shape merely touches the mask are
        // dropped, and collections are searched recursively.
        fun lines(value: Geometry): Sequence<List<Point2>> = when {
            value.isEmpty -> emptySequence()
            value is LineString -> sequenceOf(value.coordinates.map(::point))
            value is GeometryCollection -> (0 until value.numGeometries).asSequence()
                .flatMap { lines(value.getGeometryN(it)) }
            else -> emptySequence()
        }
        return lines(visible)
    }

    fun addPath(
        sheet: ParcelSheet,
        points: List<Point2>,
        source: ParcelBox,
        frame: ParcelBox,
        scale: Double,
        layer: String = "FOND",
        weight: Int = 13,
        validWindow: Geometry = source.geometry(),
        color: Int = 0xFF000000.toInt(),
    ) {
        // Paths with fewer than two points or any non-finite coordinate are skipped without an
        // error.
        if (points.size < 2 || points.any { !it.x.isFinite() || !it.y.isFinite() }) return
        val original = geometry.createLineString(points.map(::coordinate).toTypedArray())
        clipped(original, validWindow).forEach { visible ->
            sheet.path(
                visible.map { frame.project(it, source, 1_000.0 / scale) },
                layer = layer,
                color = color,
                weight = weight,
            )
        }
    }

    // Diagonal lines (y = x + offset) spaced evenly, clipped to the parcel outline.
    fun hatch(sheet: ParcelSheet, points: List<Point2>, spacing: Double = 2.5) {
        val parcel = polygon(points)
        val box = bounds(points)
        // Diagonals offset by spacing × √2 are exactly spacing apart when measured perpendicular
        // to the lines.
        val step = spacing * sqrt(2.0)
        // y − x over the box ranges from y0 − x1 to y1 − x0; flooring to a multiple of step keeps
        // the hatches aligned whatever the parcel's position.
        var start = kotlin.math.floor((box.y0 - box.x1) / step) * step
        while (start <= box.y1 - box.x0) {
            val ray = geometry.createLineString(
                arrayOf(
                    Coordinate(box.x0 - 1, box.x0 - 1 + start),
                    Coordinate(box.x1 + 1, box.x1 + 1 + start),
                ),
            )
            clipped(ray, parcel).forEach { part ->
                sheet.path(part, layer = "HACHURES", weight = 13)
            }
            start += step
        }
    }

    fun template(context: Context, name: String): JSONObject =
        context.assets.open("parcel_templates/$name.json").bufferedReader(Charsets.UTF_8)
            .use { JSONObject(it.readText()) }

    fun write(
        context: Context,
        parent: File,
        registration: Boolean,
        input: ParcelInput,
        output: ParcelOutput,
        includeDxf: Boolean = true,
    ): File {
        val contours = input.contours.map(::vertices)
        // Registration plans accept exactly one contour; situation plans accept one or more.
        require(contours.isNotEmpty() && (!registration || contours.size == 1)) {
            "Sélectionnez le contour du terrain."
        }
        val lots = contours.map(::polygon)
        val vertices = contours.first()
        // Several lots are unioned so that overlapping lots are not counted twice.
        val area = if (lots.size == 1) lots.first().area else UnaryUnionOp.union(lots).area
        val result = if (registration) {
            // Bornes are numbered from 1 in contour order, and the topometric area is replaced by
            // the polygon area.
            Topometry.calculate(
                vertices.mapIndexed { index, p -> Borne(index + 1, p.x, p.y) },
            ).copy(area = area)
        } else null
        val folder = if (registration) "PLAN_IMMATRICULATION" else "PLAN_DE_SITUATION"
        check(parent.isDirectory || parent.mkdirs()) {
            "Le dossier de destination est inaccessible."
        }
        val prefix = if (registration) "IM" else "PS"
        // The date plus eight UUID characters keeps repeated deliveries on the same day from
        // sharing a folder.
        val delivery =
            "${prefix}_${LocalDate.now()}_${UUID.randomUUID().toString().take(8)}"
        // Documents are built in a hidden folder, then moved into place once complete.
        val temporary = File(parent, ".$delivery")
        // mkdir fails if the folder already exists, which stops the run instead of mixing
        // deliveries.
        check(temporary.mkdir()) { "Impossible de préparer les documents." }
        try {
            if (output == ParcelOutput.WORD || output == ParcelOutput.COMPLETE) {
                // Word output needs the topometry result, so WORD or COMPLETE for a situation plan
                // fails at requireNotNull.
                ParcelWordDocuments.write(
                    context, temporary, input.fields,
                    vertices, input.references, requireNotNull(result),
                )
            }
            val formats = when (output) {
                ParcelOutput.PREVIEW, ParcelOutput.PDF -> listOf("pdf")
                ParcelOutput.COMPLETE -> if (includeDxf) listOf("pdf", "dxf") else listOf("pdf")
                ParcelOutput.DXF, ParcelOutput.OPEN -> listOf("dxf")
                ParcelOutput.PNG -> listOf("png")
                ParcelOutput.WORD -> emptyList()
            }
            if (formats.isNotEmpty()) {
                val sheet = if (registration) ParcelPlanLayouts.registration(
                    context, input, vertices, checkNotNull(result),
                ) else ParcelPlanLayouts.situation(context, input, contours, area)
                formats.forEach { format ->
                    sheet.write(File(temporary, "$folder.$format"))
                }
            }
            val target = File(parent, delivery)
            // Once the move succeeds, the temporary path no longer exists, so the finally block
            // only removes folders from failed runs.
            Files.move(temporary.toPath(), target.toPath())
            // Returns the first rendered file, or the delivery folder when only Word documents
            // were produced.
            return formats.firstOrNull()?.let { File(target, "$folder.$it") } ?: target
        } finally {
            if (temporary.isDirectory) temporary.deleteRecursively()
        }
    }

}

/**
 * Reads the doubles at index and index + 1 as x and y.
 */
internal fun JSONArray.point(index: Int = 0) = Point2(
    getDouble(index),
    getDouble(index + 1),
)

/**
 * Expects an array of [x, y] arrays.
 */
internal fun JSONArray.points() = List(length()) { getJSONArray(it).point() }

/**
 * Uses the same order as bounds: minimum x, minimum y, maximum x, maximum y.
 */
internal fun JSONArray.box() = ParcelBox(
    getDouble(0),
    getDouble(1),
    getDouble(2),
    getDouble(3),
)

/**
 * Maps every key of the object to its string value.
 */
internal fun JSONObject.strings(): Map<String, String> =
    keys().asSequence().associateWith(::getString)
