/*
 * Builds two printable parcel plans in sheet millimetres from JSON templates: a situation plan on
 * an A4 portrait sheet and a registration plan on an A3 landscape sheet that widens for each extra
 * block of the coordinate table. Both entry points load their template and size a scale
 * denominator from the ground bounds and the template's plan window. They then write the text
 * fields and project ground metres onto paper with the factor 1000 / scale. The private helpers
 * share that projection to draw background paths and labels, grid crosses, check marks, the
 * coordinate table and a clipped locating circle. Invalid user choices fail through require or
 * IllegalArgumentException with a French message.
 */
package ci.mdt.mobile.templates

import android.content.Context
import android.graphics.Color
import ci.mdt.mobile.model.Point2
import java.io.IOException
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.json.JSONException

/**
 * Stateless holder; the only shared data are the two read-only values below, so concurrent calls
 * touch no common mutable state.
 */
object ParcelPlanLayouts {
    /**
     * Preferred denominators for the registration plan, scanned in ascending order; the first one
     * not below the minimum usable scale wins.
     */
    private val ruralScales = listOf(
        500, 750, 1_000, 1_500, 2_000, 2_500, 3_000, 4_000, 5_000, 6_000, 7_000,
        10_000, 12_500, 15_000, 20_000, 25_000, 50_000, 100_000, 200_000,
    )
    /**
     * Characters replaced by "_" in background layer names: angle brackets, slashes, backslash,
     * quote, colon, semicolon, question mark, star, pipe, equals and control codes 0–31.
     */
    private val invalidLayerCharacters = Regex("[<>/\\\\\":;?*|=\\u0000-\\u001F]")

    /**
     * Draws the situation plan for one or more lot contours. The scale keeps all contours inside
     * the template window: fit is the denominator at which the combined bounds exactly fill it, in
     * ground metres against paper millimetres. Auto takes the first template scale at least four
     * times fit, and never below 500. A manual scale must leave 15 % spare room. Example: lots 100
     * m wide in a 200 mm window give fit = 500, so Auto looks for 2 000 or more, while the manual
     * minimum is 500 / 0.85 ≈ 588.2, reported as 1/589.
     */
    @Throws(IOException::class, JSONException::class)
    fun situation(
        context: Context,
        input: ParcelInput,
        contours: List<List<Point2>>,
        area: Double,
    ): ParcelSheet {
        val layout = ParcelDocuments.template(context, "ps")
        val window = layout.getJSONArray("plan").box()
        val lots = ParcelDocuments.bounds(contours.flatten())
        val fit = maxOf(lots.w * 1_000.0 / window.w, lots.h * 1_000.0 / window.h)
        val automatic = maxOf(500.0, fit * 4.0)
        val scales = layout.getJSONArray("scales")
        val scale = if (ParcelDocuments.automatic(input.scale)) {
            (0 until scales.length()).map { scales.getDouble(it) }.firstOrNull { it >= automatic } ?: ceil(automatic / 1_000.0) * 1_000.0
        } else {
            // The upper bound rejects absurd denominators typed by the user, along with the lower
            // bound that guarantees the fit.
            ParcelDocuments.scaleValue(input.scale).also { require(it >= fit / 0.85 && it <= 100_000_000.0) {
                "Le lot ne tient pas à cette échelle. Utilisez Auto ou au moins 1/${ceil(fit / 0.85).toLong()}."
            } }
        }
        val sheet = ParcelSheet(210, 297)
        sheet.load(layout.getJSONArray("drawing"))
        val fields = input.fields
        // Several contours switch the identity lines to plural wording and label the area as a
        // total.
        val multiple = contours.size > 1
        // The five lines are matched by index to the entries of the template's "identity" array,
        // so that array needs at least five points.
        listOf(
            "LOTISSEMENT : ${fields["lotissement"].orEmpty()}",
            "TITRE FONCIER : ${fields["titre_foncier"].orEmpty()}",
            "ÎLOT${if (multiple) "S" else ""} : ${fields["ilot"].orEmpty()}       LOT${if (multiple) "S" else ""} : ${fields["lot"].orEmpty()}",
            "CONTENANCE${if (multiple) " TOTALE" else ""} : ${"%,.2f m²".format(Locale.FRANCE, area)}",
            "Demandeur : ${fields["demandeur"].orEmpty()}",
        ).forEachIndexed { index, line ->
            sheet.wrapped(line, layout.getJSONArray("identity").getJSONArray(index).point(), 2.66, 87.0, 1, 0.0)
        }
        val signer = layout.getJSONArray("author").point()
        val meta = layout.getJSONArray("logo").box()
        sheet.text("Levé et dressé par :", signer, 2.66, 61.0)
        // The signer name sits 3.5 mm past the logo box's y0 edge, in slightly smaller text than
        // the caption above it.
        sheet.wrapped(fields["signataire"].orEmpty(), Point2(signer.x, meta.y0 - 3.5), 2.4, 61.0, 1, 0.0)
        sheet.text("Échelle : 1 / ${ParcelDocuments.scaleText(scale)}", layout.getJSONArray("scale").point(), 2.66, 61.0)
        input.logo?.let { image ->
            // Fit the logo inside its box while keeping its aspect ratio.
            val factor = minOf(meta.w / image.width, meta.h / image.height)
            val center = meta.center
            val halfWidth = image.width * factor / 2.0
            val halfHeight = image.height * factor / 2.0
            sheet.logo = image to ParcelBox(
                center.x - halfWidth, center.y - halfHeight,
                center.x + halfWidth, center.y + halfHeight,
            )
        }
        // Ground-space frame centred on the lots, which decides what part of the ground the plan
        // window shows.
        val frame = ParcelDocuments.window(window, lots.center, scale)
        val projected = contours.map { ring -> ring.map { window.project(it, frame, 1_000.0 / scale) } }
        // Hatching is drawn before the background and the lot outlines, so those are drawn on top
        // of it.
        if (input.mark) projected.forEach { ParcelDocuments.hatch(sheet, it) }
        addNeighbourhood(sheet, input, frame, window, scale, "PS", true)
        // Each contour takes its colour from contourColors by the same index; a missing or white
        // colour becomes black.
        projected.forEachIndexed { index, ring ->
            sheet.path(ring, true, "PS_LOT", paperColor(input.contourColors.getOrNull(index)), 35)
        }
        // The circle is only drawn around one or two lots; its radius is 70 % of the projected
        // bounds' diagonal plus 5 mm, and it is clipped to the window.
        if (input.mark && contours.size <= 2) {
            val local = ParcelDocuments.bounds(projected.flatten())
            circleClipped(sheet, local.center, hypot(local.w, local.h) * 0.7 + 5.0, window)
        }
        return sheet
    }

    /**
     * Draws the registration plan with boundary markers, distance labels, a coordinate grid,
     * header mentions and the coordinate table. topo.distances and topo.anglesGon are read by
     * point index, so they need at least as many entries as points.
     */
    @Throws(IOException::class, JSONException::class)
    fun registration(
        context: Context,
        input: ParcelInput,
        points: List<Point2>,
        topo: TopometryResult,
    ): ParcelSheet {
        val layout = ParcelDocuments.template(context, "im")
        val window = layout.getJSONArray("plan").box()
        val situation = layout.getJSONArray("situation").box()
        val field = ParcelDocuments.bounds(points)
        // Denominator at which the field fits the window less a 20 mm margin; the floor of 1 keeps
        // a single point or coincident points from giving zero.
        val fitScale = maxOf(
            field.w * 1_000.0 / (window.w - 20.0),
            field.h * 1_000.0 / (window.h - 20.0),
            1.0,
        )
        // The field must also fit within 110 × 66 mm, whichever of the three limits is strictest.
        val minScale = maxOf(
            field.w * 1_000.0 / 110.0,
            field.h * 1_000.0 / 66.0,
            fitScale,
        )
        val preferredScale = ruralScales.firstOrNull { it >= minScale }?.toDouble()
            ?: (ceil(minScale / 1_000.0) * 1_000.0)
        // A rural scale more than 20 % coarser than needed is replaced by the next multiple of
        // 500. Example: minScale 7 200 gives preferred 10 000, above 8 640, so 7 500 is used;
        // minScale 2 600 keeps 3 000, as 3 000 ≤ 3 120.
        val recommendedScale = if (preferredScale > minScale * 1.2 && minScale > 500.0) {
            ceil(minScale / 500.0) * 500.0
        } else {
            preferredScale
        }
        val scale = if (ParcelDocuments.automatic(input.scale)) recommendedScale else ParcelDocuments.scaleValue(input.scale).also {
            // The 1e-7 tolerance lets a typed scale equal to fitScale pass despite rounding; the
            // message suggests the recommended scale.
            require(it + 1e-7 >= fitScale) {
                "Le terrain dépasse du cadre. Utilisez Auto ou 1/${ParcelDocuments.scaleText(recommendedScale)}."
            }
        }
        // One extra 134 mm column per block of 91 table rows.
        val total = ceil((points.size + 1) / 91.0).toInt()
        // The table has one row per point plus the closing row. Example: 90 points give 91 rows
        // and one block, a 420 mm sheet; 91 points give 92 rows, two blocks and a 554 mm sheet.
        val sheet = ParcelSheet(420 + (total - 1) * 134, 297)
        sheet.load(layout.getJSONArray("drawing"))

        val documentDefaults = layout.getJSONObject("defaults")
        // Template defaults first, then user fields, so the user's values override the template.
        val values = documentDefaults.strings().toMutableMap()
        values.putAll(input.fields)
        input.crs?.let { crs ->
            values.putIfAbsent("systeme", "WGS 84")
            values.putIfAbsent("projection", "UTM ${crs.zone}${if (crs.northern) "N" else "S"}")
        }

        val slots = layout.getJSONObject("slots")
        val tables = layout.getJSONObject("mentions")
        val headerBoxes = mapOf(
            "republique" to ParcelBox(7.0, 276.0, 68.0, 283.0),
            "ministere_agriculture" to ParcelBox(7.0, 259.0, 68.0, 274.0),
            "ministere_budget" to ParcelBox(7.0, 244.0, 68.0, 257.0),
        )
        val slotIterator = slots.keys()
        while (slotIterator.hasNext()) {
            val key = slotIterator.next()
            // Keys also listed under "mentions" are drawn by the mention loop below, and the file
            // number gets its own header text, so both are skipped here.
            if (tables.has(key) || key == "numero_dossier") continue
            val slot = slots.getJSONArray(key)
            // The three administrative headers use fixed boxes, centred on up to three lines. Any
            // other slot gives its anchor at index 0 and a text prefix at index 1, and indices 5,
            // 2, 3 and 4 feed wrapped as its remaining arguments.
            headerBoxes[key]?.let { headerBox ->
                sheet.wrapped(
                    values.value(key), Point2(headerBox.center.x, headerBox.y1 - 3.0),
                    2.7, headerBox.w, 3, 4.5, true,
                )
            } ?: sheet.wrapped(
                slot.getString(1) + values.value(key),
                slot.getJSONArray(0).point(), slot.getDouble(5), slot.getDouble(2),
                slot.getInt(3), slot.getDouble(4),
            )
        }

        // Mention text height in mm; blank or Auto gives 2.2, and anything outside 1.5–3.0 aborts
        // the sheet.
        val mention = values.registrationSize("mentions_hauteur_mm", 2.2, 1.5..3.0)
        // Composite mentions go into a copy, so lookups of their parts still read the plain
        // values.
        val values3 = values.toMutableMap()
        // Blank parts are dropped before joining, so "author : cabinet" reduces to whichever part
        // is present, or to an empty string.
        values3["cabinet"] = listOf(values.value("mention_auteur"), values.value("cabinet"))
            .filter { it.isNotBlank() }.joinToString(" : ")
        values3["date_certification_complete"] = listOf(
            values.value("ville_certification"), values.value("date_certification"),
        ).filter { it.isNotBlank() }.joinToString(", le ")
        values3["date_signature_complete"] = listOf(
            values.value("ville_signature"), values.value("date_signature"),
        ).filter { it.isNotBlank() }.joinToString(", le ")
        val tableIterator = tables.keys()
        while (tableIterator.hasNext()) {
            val key = tableIterator.next()
            val mentionSlot = tables.getJSONArray(key)
            val area = mentionSlot.getJSONArray(0).box()
            val center = mentionSlot.getString(1) == "centre"
            // Mention areas taller than 6 mm allow two lines, spaced one millimetre more than the
            // text height.
            sheet.wrapped(
                values3[key] ?: values.value(key),
                Point2(if (center) area.center.x else area.x0, area.center.y + 1.0),
                mention, area.w, if (area.h > 6.0) 2 else 1,
                mention + 1.0, center,
            )
        }
        // Strips any leading "N°", "Nº" or "No" prefixes, with an optional colon, so "n° : N° 12"
        // prints as "N° : 12" instead of repeating the label.
        val dossier = values.value("numero_dossier").replace(Regex("^(?:N[°ºo]\\s*:?\\s*)+", RegexOption.IGNORE_CASE), "")
        // The file number, plan reference and operator number sit 15 units up the sheet, at the
        // left edge, centre and right edge of the plan frame.
        sheet.text("N° : $dossier", Point2(window.x0 + 4.0, 15.0), 2.2, 76.0)
        sheet.text(values.value("reference_plan"), Point2(window.center.x, 15.0), 2.2, 90.0, 1)
        sheet.text(values.value("numero_oge"), Point2(window.x1 - 4.0, 15.0), 2.2, 76.0, 2)

        val availableDocuments = layout.getJSONArray("documents")
        // "documents" and "checks" are parallel arrays: the box at the same index is crossed when
        // the user selected that document.
        for (index in 0 until availableDocuments.length()) {
            if (input.documents.contains(availableDocuments.getString(index))) {
                checkBox(sheet, layout.getJSONArray("checks").getJSONArray(index).box())
            }
        }
        val coordinateMode = values.value("type_coordonnees").lowercase()
        // Accented and plain spellings are both accepted after lowercasing; any other value,
        // including blank, stops the sheet.
        require(coordinateMode in setOf("calculées", "calculees", "projetées", "projetees")) {
            "Choisissez des coordonnées calculées ou projetées."
        }
        val modes = layout.getJSONArray("types")
        // Projected coordinates cross the first box of "types", calculated ones the second.
        checkBox(sheet, modes.getJSONArray(if (coordinateMode.startsWith("projet")) 0 else 1).box())

        val localFrame = ParcelDocuments.window(window, field.center, scale)
        addNeighbourhood(sheet, input, localFrame, window, scale, "IMM", false)
        val gridSteps = sequenceOf(1.0, 2.0, 5.0, 10.0, 20.0, 25.0, 50.0, 100.0, 200.0, 250.0, 500.0, 1_000.0, 2_000.0, 5_000.0, 10_000.0, 25_000.0, 50_000.0, 100_000.0)
        val visibleSpan = maxOf(localFrame.w, localFrame.h)
        // The default step is the first round value reaching 22 mm on paper. Example: at 1/2 000
        // that is 44 m, so 50 m is chosen; past the list, scale / 40 is used.
        val suggestedStep = gridSteps.firstOrNull { it >= 22.0 * scale / 1_000.0 } ?: (scale / 40.0)
        grid(
            sheet, window, localFrame, scale,
            values.registrationSize("quadrillage_pas_m", suggestedStep, visibleSpan / 70.0..1_000_000_000.0),
            values.registrationSize("quadrillage_taille_mm", 2.0, 0.5..12.0),
            values.registrationSize("quadrillage_texte_mm", 1.5, 0.8..5.0),
        )
        val local = points.map { window.project(it, localFrame, 1_000.0 / scale) }
        sheet.path(local, true, "IMM_CONTOUR", weight = 35)
        // With many points only every other marker is labelled.
        val stride = if (points.size > 90) 2 else 1
        local.forEachIndexed { index, point ->
            val limit = index + 1
            sheet.circle(point, 0.55, "IMM_BORNES")
            if (index % stride == 0) {
                sheet.text("B$limit", Point2(point.x + 1.0, point.y + 1.0), 1.7, 10.0, layer = "IMM_BORNES")
            }
            // The modulo wraps the last point back to the first, closing the contour for its
            // distance label.
            val next = local[limit % local.size]
            // Sides shorter than 10 mm on paper get no distance label, which keeps it from
            // covering the markers.
            if (hypot(next.x - point.x, next.y - point.y) >= 10.0) {
                var rotation = Math.toDegrees(atan2(next.y - point.y, next.x - point.x))
                // Keep distance labels readable from left to right.
                if (rotation < -90.0 || rotation > 90.0) rotation += 180.0
                sheet.text(
                    ParcelDocuments.decimal(topo.distances[index].toDouble(), 2),
                    Point2((point.x + next.x) / 2.0, (point.y + next.y) / 2.0),
                    1.55, 13.0, 1, rotation = rotation, layer = "IMM_COTES",
                )
            }
        }

        // The inset returns the scale it used, or null; only a non-null result gets a scale
        // caption under the inset.
        val drawnScale = ParcelSituationInset.draw(context, sheet, input.crs, points, situation, input.mapScale)
        // Horizontal midpoint between the inset's right edge and the plan window's right edge,
        // where the area line is centred.
        val css = (situation.x1 + window.x1) / 2.0
        drawnScale?.let {
            sheet.text("ÉCHELLE : 1/${ParcelDocuments.scaleText(it)}", Point2(situation.center.x, situation.y0 - 3.5), 2.8, 64.0, 1, 2)
        }
        sheet.text("Contenance : ${Topometry.contenance(topo.area).lowercase()}", Point2(css, 218.94), 3.0, window.x1 - situation.x1 - 8.0, 1, 2)
        sheet.text("ÉCHELLE : 1/${ParcelDocuments.scaleText(scale)}", Point2(window.center.x, 57.0), 2.8, 83.0, 1, 2)
        coordinateTable(sheet, points, topo, total)
        return sheet
    }

    /**
     * Missing keys read as an empty string, so blank and absent fields are handled alike.
     */
    private fun Map<String, String>.value(key: String): String = this[key].orEmpty()

    /**
     * Reads an optional numeric presentation setting. Blank or Auto gives the fallback; a decimal
     * comma is accepted, so "1,5" reads as 1.5. Unparsable or out-of-range text throws instead of
     * being clamped.
     */
    private fun Map<String, String>.registrationSize(
        key: String, fallback: Double, range: ClosedFloatingPointRange<Double>,
    ): Double {
        val raw = value(key)
        if (raw.isBlank() || ParcelDocuments.automatic(raw)) return fallback
        return raw.replace(',', '.').toDoubleOrNull()?.takeIf { it in range } ?: throw IllegalArgumentException(
            "Valeur de présentation invalide : $raw.",
        )
    }

    // White, whatever its alpha, would vanish on paper and is drawn black instead.
    private fun paperColor(source: Int?): Int {
        // Masking with 0xFFFFFF ignores alpha, so both 0x00FFFFFF and 0xFFFFFFFF become black, and
        // null does too.
        if (source == null || source and 0xFFFFFF == 0xFFFFFF) return Color.BLACK
        return source
    }

    /**
     * Draws the background paths and labels from the input inside one plan window. source is the
     * ground frame and frame the paper window. With preserveColors false every background element
     * is drawn black.
     */
    private fun addNeighbourhood(
        sheet: ParcelSheet, input: ParcelInput, source: ParcelBox, frame: ParcelBox,
        scale: Double, prefix: String, preserveColors: Boolean,
    ) {
        // Paths are limited to the ground frame through this geometry, passed as validWindow.
        val boundary = source.geometry()
        val layerNames = linkedMapOf<String, String>()
        input.paths.forEachIndexed { index, ring ->
            val original = input.pathLayers.getOrNull(index).orEmpty()
            // Each distinct layer name is cleaned once and reused; a name that is blank after
            // trimming goes to the plain background layer of the prefix.
            val layer = layerNames.getOrPut(original) {
                val safe = original.trim().replace(invalidLayerCharacters, "_").take(220)
                if (safe.isBlank()) "${prefix}_FOND" else "${prefix}_FOND_$safe"
            }
            ParcelDocuments.addPath(
                sheet, ring, source, frame, scale, layer,
                validWindow = boundary,
                color = paperColor(if (preserveColors) input.pathColors.getOrNull(index) else null),
            )
        }
        input.labels.forEach { label ->
            if (source.contains(label.point)) {
                val position = frame.project(label.point, source, 1_000.0 / scale)
                // Label height in ground metres becomes paper millimetres, kept between 0.65 and 4
                // mm; at 1/1 000 a 2 m height gives 2 mm.
                val height = (label.height * 1_000.0 / scale).coerceIn(0.65, 4.0)
                // Wrap width runs from the label to the window's right edge; labels with 2 mm or
                // less of room, or outside the window by its 0.5 mm margin, are dropped.
                val wrap = frame.x1 - position.x - 0.5
                if (frame.contains(position, 0.5) && wrap > 2.0) {
                    val layer = when (label.role) {
                        "LOT" -> "${prefix}_TEXTES_LOTS"
                        "ILOT" -> "${prefix}_TEXTES_ILOTS"
                        else -> "${prefix}_TEXTES"
                    }
                    sheet.text(
                        label.text.take(100), position, height, wrap,
                        rotation = label.rotation, layer = layer,
                        color = paperColor(if (preserveColors) label.color else null),
                    )
                }
            }
        }
    }

    /**
     * Marks a box with its two diagonals, an X.
     */
    private fun checkBox(sheet: ParcelSheet, area: ParcelBox) {
        sheet.line(Point2(area.x0, area.y0), Point2(area.x1, area.y1))
        sheet.line(Point2(area.x0, area.y1), Point2(area.x1, area.y0))
    }

    /**
     * Draws grid crosses at every multiple of step inside the ground frame, with coordinate labels
     * along two edges. step is in ground metres, while cross and label are paper millimetres.
     * Example: step 50 with source.x0 = 1 234 starts the columns at 1 250.
     */
    private fun grid(
        sheet: ParcelSheet, frame: ParcelBox, source: ParcelBox, scale: Double,
        step: Double, cross: Double, label: Double,
    ) {
        var x = ceil(source.x0 / step) * step
        while (x < source.x1) {
            var y = ceil(source.y0 / step) * step
            while (y < source.y1) {
                val position = frame.project(Point2(x, y), source, 1_000.0 / scale)
                // Crosses are only drawn where they stay cross + 1 mm inside the window.
                if (frame.contains(position, cross + 1.0)) {
                    sheet.line(
                        Point2(position.x - cross / 2.0, position.y), Point2(position.x + cross / 2.0, position.y),
                        "IMM_QUADRILLAGE", 9,
                    )
                    sheet.line(
                        Point2(position.x, position.y - cross / 2.0), Point2(position.x, position.y + cross / 2.0),
                        "IMM_QUADRILLAGE", 9,
                    )
                }
                y += step
            }
            val marker = frame.project(Point2(x, source.y0), source, 1_000.0 / scale)
            // The column label is tested at the window's vertical centre, so only its horizontal
            // position decides, with an 8 mm margin.
            if (frame.contains(Point2(marker.x, frame.center.y), 8.0)) {
                sheet.text(ParcelDocuments.scaleText(x), Point2(marker.x, frame.y1 - 1.0), label, 18.0, 1, layer = "IMM_QUADRILLAGE")
            }
            x += step
        }
        // A second pass labels the rows along the window's x0 edge, with a 5 mm margin.
        var y = ceil(source.y0 / step) * step
        while (y < source.y1) {
            val marker = frame.project(Point2(source.x0, y), source, 1_000.0 / scale)
            if (frame.contains(Point2(frame.center.x, marker.y), 5.0)) {
                sheet.text(ParcelDocuments.scaleText(y), Point2(frame.x0 + 1.0, marker.y + 1.0), label, 18.0, layer = "IMM_QUADRILLAGE")
            }
            y += step
        }
    }

    /**
     * Draws the coordinate table, split into blocks placed 134 mm apart as the sheet width allows.
     * A closing row repeats B1 with empty cells.
     */
    private fun coordinateTable(
        sheet: ParcelSheet, points: List<Point2>, topo: TopometryResult, blocks: Int,
    ) {
        val rows = points.mapIndexed { index, point ->
            val limit = index + 1
            listOf(
                "B$limit", ParcelDocuments.decimal(point.x), ParcelDocuments.decimal(point.y),
                ParcelDocuments.decimal(topo.anglesGon[index].toDouble()),
                ParcelDocuments.decimal(topo.distances[index].toDouble()),
            )
        } + listOf(listOf("B1", "", "", "", ""))
        // Rows per block. Example: 120 points give 121 rows in 2 blocks, so 61 rows, then 60.
        val size = ceil(rows.size.toDouble() / blocks).toInt()
        val headers = listOf("BORNES", "X", "Y", "ANGLES", "DISTANCES")
        rows.chunked(size).forEachIndexed { block, lines ->
            val lefts = listOf(286.65, 301.65, 332.65, 363.65, 388.65, 411.65).map { it + block * 134.0 }
            // Rows share 233.06 mm below the header, at most 8 mm each. Example: 61 rows give 3.82
            // mm, and text min(2.35, 2.37) = 2.35 mm.
            val rowHeight = minOf(8.0, 233.06 / lines.size)
            val textSize = minOf(2.35, rowHeight * 0.62)
            // Column lines run from the header top down to the bottom of this block's last row.
            lefts.forEach { sheet.line(Point2(it, 259.06), Point2(it, 249.06 - lines.size * rowHeight)) }
            listOf(259.06, 249.06).forEach { sheet.line(Point2(lefts.first(), it), Point2(lefts.last(), it)) }
            headers.forEachIndexed { index, text ->
                sheet.text(text, Point2((lefts[index] + lefts[index + 1]) / 2.0, 254.06), 2.24, lefts[index + 1] - lefts[index] - 1.5, 1, 2)
            }
            lines.forEachIndexed { index, values ->
                val y = 249.06 - (index + 0.5) * rowHeight
                values.forEachIndexed { column, value ->
                    sheet.text(value, Point2((lefts[column] + lefts[column + 1]) / 2.0, y), textSize, lefts[column + 1] - lefts[column] - 2.0, 1, 2)
                }
                val bottom = 249.06 - (index + 1) * rowHeight
                sheet.line(Point2(lefts.first(), bottom), Point2(lefts.last(), bottom))
            }
            // Only the continuation blocks get a title with their number out of the total.
            if (block > 0) {
                sheet.text("COORDONNÉES DES SOMMETS · ${block + 1} / $blocks", Point2(lefts.first(), 278.0), 3.0, 120.0)
            }
        }
    }

    /**
     * Draws a locating circle, as a true circle when it fits inside the box with its full radius
     * as margin.
     */
    internal fun circleClipped(sheet: ParcelSheet, center: Point2, radius: Double, box: ParcelBox) {
        if (box.contains(center, radius)) {
            sheet.circle(center, radius)
            return
        }
        // The circle leaves the frame: draw it as a polyline clipped to the box.
        val steps = 180
        // 181 angles from 0 to 2π in 2° steps; the last point repeats the first and closes the
        // ring.
        val points = (0..steps).map { Math.PI * it / (steps / 2.0) }.map {
            Point2(center.x + radius * cos(it), center.y + radius * sin(it))
        }
        // The points are already in sheet millimetres, so the box is given as both source and
        // target frame with scale 1 000.
        ParcelDocuments.addPath(sheet, points, box, box, 1_000.0, "REPERAGE", 18)
    }
}
