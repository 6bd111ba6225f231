/*
 * Generates two DXF drawings from bundled reference templates: a location plan
 * (generatePlanLocalisation) and a DT calque (generateDtCalque), plus the scale recommendations
 * that feed them. Each generator loads a reference DXF from the app assets and normalises its line
 * endings. It then fills TEXT entities found by their handle, strips the template's dynamic layers
 * and appends newly written LINE, LWPOLYLINE, CIRCLE, HATCH and TEXT entities built from the lot
 * geometry. World points reach paper through a Mapper built by fixedMapper around the lot's
 * bounding-box centre; sourceWindow gives the world rectangle the target frame shows, used both to
 * clip context lines and to reject lots that do not fit. All text fitting and collision avoidance
 * works on estimated character widths, not measured glyphs, and finalizeAutocadDxf runs last to
 * assign handles, update $HANDSEED and emit CRLF line endings.
 */
package ci.mdt.mobile.templates

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.MdtDates
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

/**
 * Holds no mutable state: every property is an immutable constant, list or set, and every helper
 * works only on the strings and lists it is passed, so the two generators can be called
 * independently. Within each generator the order of steps matters, because later steps look up
 * entities by handle that earlier steps must have left in place.
 */
object TemplateV2ProductionEngine {
    private const val DT_PREVIEW_TEXT_VISUAL_SCALE = 1.36
    private const val DT_REF_ANGLE_INSET = 0.42
    private const val DT_REF_BORNE_OFFSET = 0.3
    private const val DT_REF_DISTANCE_INSET = 0.11
    private const val PL_REFERENCE_CIRCLE_RADIUS = 195.7577583587
    private const val PL_UNITS_PER_MM = 7.555
    private const val PL_PLAN_FILL_FACTOR = 1.21

    /**
     * Rectangles in PL paper coordinates where context lines and labels must not be drawn:
     * subtractProtectedSegments cuts lines out of them, and the label loop skips any label whose
     * mapped point falls inside one. Both reach to within 0.4 of the plan frame's top edge (maxY
     * 184508.2); the first is 196 by 49.8 units, the second 67 by 137.8.
     */
    private val PL_PROTECTED_ZONES = listOf(
        Bounds(110274.0, 184458.0, 110470.0, 184507.8),
        Bounds(111637.0, 184370.0, 111704.0, 184507.8),
    )

    /**
     * Two photo frames in PL paper units, each about 751.6 wide and 472.04 tall; they share the
     * vertical edge at x ≈ 111023.82 and the same Y span, which resizePlPhotoRaster uses to tell
     * the left frame from the right one.
     */
    private val PL_PHOTO_LEFT_FRAME = Bounds(110272.2253281976, 183048.8510752523, 111023.8217381105, 183520.8926865981)
    private val PL_PHOTO_RIGHT_FRAME = Bounds(111023.8217381105, 183048.8510752523, 111775.4181480234, 183520.8926865981)

    /**
     * DT paper rectangles: the main plan frame is 19.05 by 11.2 units and the situation frame 7.0
     * by 6.3. The recommended scales, ensureLotFits and the mappers all size against these, so
     * changing one shifts every DT scale and clipping window.
     */
    private val DT_PLAN_FRAME = Bounds(1.0, 4.6, 20.05, 15.8)
    private val DT_SITUATION_FRAME = Bounds(1.0, 16.5, 8.0, 22.8)
    /**
     * Paper points that the lot's bounding-box centre is mapped to; they differ from the frame
     * centres (10.525, 10.2) and (4.5, 19.65), so each source window reaches further from the lot
     * on one side than the other.
     */
    private val DT_PLAN_PAPER_CENTER = Point2(10.468, 10.653)
    private val DT_SITUATION_PAPER_CENTER = Point2(4.494, 19.694)

    /**
     * Layers stripped from the PL reference drawing before new geometry is added; PL_PHOTOGRAPHIES
     * is subtracted from this set when a usable photo exists, so the photo frames survive in that
     * case.
     */
    private val plReferenceDynamicLayers = setOf(
        "LOT_GEOM", "ILOT_GEOM", "LOT_NOM", "ILOT_NOM", "NUMPARCELLE", "DM", "TF", "TF_GEOM", "TF_NOM",
        "SECTION_GEOM", "SECTION_NOM", "PL_LOT_SELECTIONNE", "PL_PHOTOGRAPHIES",
    )

    /**
     * Entities removed by handle from the PL reference whatever their layer, in the same pass as
     * the layers above.
     */
    private val plReferenceDynamicHandles = setOf("154C", "154D", "1566", "1567")

    /**
     * Layers cleared from the DT reference after its texts and coordinate table have been filled;
     * generateDtCalque then writes fresh entities on several of these same layer names, so only
     * generated geometry remains on them.
     */
    private val dtDynamicLayers = setOf(
        "LOT", "LOTILOTVOISIN1", "DISTANCE", "ANGLE", "CROISILLON", "RENSEIGNEMENTS_DESSIN_LOT_NOM",
        "RENSEIGNEMENTS_DESSIN_ILOT_NOM", "RENSEIGNEMENTS_DESSIN_DM", "RENSEIGNEMENTS_DESSIN_NUMPARCELLE",
        "RENSEIGNEMENTS_CARROYAGE", "BORNES", "CERCLES_BORNES", "RENSEIGNEMENTS_SITUATION_LOT_NOM",
        "RENSEIGNEMENTS_SITUATION_ILOT_NOM", "RENSEIGNEMENTS_SITUATION_NUMPARCELLE", "RENSEIGNEMENTS_SITUATION_DM",
        "RENSEIGNEMENTS_SITUATION_TF", "LOTILOTVOISIN2", "MDT_CONTOUR", "MDT_COTATIONS", "MDT_ANGLES", "MDT_BORNES",
        "MDT_TEXTES", "MDT_CONTROLE", "MDT_LOCALISATION",
    )

    /**
     * The 24 cells of the fixed coordinate table: four rows of five (borne name, X, Y, angle,
     * distance) followed by the four closing-row cells 4E8 to 4EB, all blanked before a lot of up
     * to four bornes is written.
     */
    private val coordinateDataHandles = setOf(
        "4D4", "4D5", "4D6", "4D7", "4D8", "4D9", "4DA", "4DB", "4DC", "4DD", "4DE", "4DF",
        "4E0", "4E1", "4E2", "4E3", "4E4", "4E5", "4E6", "4E7", "4E8", "4E9", "4EA", "4EB",
    )

    /**
     * Smallest denominator, rounded up by roundScaleUp, at which the points' bounding box fills at
     * most 90% of the main plan frame, never below minimum. Example: a lot 150 by 80 world units
     * gives 15000 / (19.05 × 0.90) ≈ 874.9 and 8000 / (11.2 × 0.90) ≈ 793.7, so 874.9 is rounded
     * up to 900. Because ensureLotFits uses the same 0.90 fill ratio, a value returned here below
     * the 1,000,000 cap passes that check for the same points.
     */
    fun recommendedDtMainScale(points: List<Point2>, minimum: Int = 500): Int {
        // With fewer than three points there is no outline to measure, so minimum is returned as
        // given, without rounding.
        if (points.size < 3) return minimum
        val bounds = pointsBounds(points)
        // Multiplying by 100 puts the extent in DT paper units at 1/1, matching the 100.0 /
        // denominator scale that generateDtCalque gives fixedMapper.
        val rawWidthMm = bounds.width * 100.0
        val rawHeightMm = bounds.height * 100.0
        val requiredScale = maxOf(
            maxOf(rawWidthMm / (DT_PLAN_FRAME.width * 0.90), rawHeightMm / (DT_PLAN_FRAME.height * 0.90)),
            minimum.toDouble(),
        )
        return roundScaleUp(requiredScale)
    }

    /**
     * Same rule for the situation frame, whose 7.0 by 6.3 size gives a much smaller paper area:
     * the 150 by 80 lot gives 15000 / 6.3 ≈ 2381 and 8000 / 5.67 ≈ 1411, both under the 5,000
     * default minimum, so 5,000 is returned.
     */
    fun recommendedDtSituationScale(points: List<Point2>, minimum: Int = 5_000): Int {
        if (points.size < 3) return minimum
        val bounds = pointsBounds(points)
        val rawWidthMm = bounds.width * 100.0
        val rawHeightMm = bounds.height * 100.0
        val requiredScale = maxOf(
            maxOf(rawWidthMm / (DT_SITUATION_FRAME.width * 0.90), rawHeightMm / (DT_SITUATION_FRAME.height * 0.90)),
            minimum.toDouble(),
        )
        return roundScaleUp(requiredScale)
    }

    /**
     * PL version: the bounding box, times the paper-units-per-world factor, must fit 90% of the
     * plan frame. Example: a lot 400 by 300 gives 400 × 9141.55 / 1332.18 ≈ 2744.8 and 300 ×
     * 9141.55 / 878.22 ≈ 3122.7, both above the 2,000 minimum, so 3122.7 rounds up to 3150.
     */
    fun recommendedPlScale(points: List<Point2>, minimum: Int = 2_000): Int {
        if (points.size < 3) return minimum
        val bounds = pointsBounds(points)
        // Same rectangle as the frame used in generatePlanLocalisation: 1480.2 wide and 975.8
        // tall.
        val planFrame = Bounds(110283.7, 183532.4, 111763.9, 184508.2)
        // Equals 7555 × 1.21, the numerator of baseWorldPerMm in generatePlanLocalisation, so
        // bounds × 9141.55 / S is the lot's extent on paper at the base render scale for 1/S.
        val paddedScale = 9_141.55
        val requiredScale = maxOf(
            maxOf(
                (bounds.width * paddedScale) / (planFrame.width * 0.90),
                (bounds.height * paddedScale) / (planFrame.height * 0.90),
            ),
            minimum.toDouble(),
        )
        return roundScaleUp(requiredScale)
    }

    // Rounds up to a step that grows with the scale, then clamps to a sane range.
    private fun roundScaleUp(value: Double): Int {
        // Non-finite or non-positive input gives 500 instead of letting NaN or infinity reach the
        // integer conversion.
        if (!value.isFinite() || value <= 0.0) return 500
        // Example: 1234.5 uses step 50 and becomes 25 × 50 = 1250; 7321 uses step 100 and becomes
        // 7400; 23010 uses step 500 and becomes 23500. A value already on a step, such as 900, is
        // kept.
        val increment = when {
            value <= 5_000.0 -> 50
            value <= 20_000.0 -> 100
            else -> 500
        }
        // The clamp matches the 100..1,000,000 range that both generators require for their
        // denominators.
        return (ceil(value / increment).toInt() * increment).coerceIn(100, 1_000_000)
    }

    /**
     * Builds a signer line from a free-text name: whitespace runs collapse to one space and a
     * blank name is replaced by fallbackName. Text that already starts with P/ or P/O, in any
     * case, is kept as typed; otherwise the prefix is added, glued on for P/ and followed by a
     * space for any other prefix. Example: prefix P/ with "  Le   Chef " gives "P/Le Chef"; prefix
     * P/O with "p/o chef" stays "p/o chef".
     */
    private fun signerLine(prefix: String, rawResponsable: String, fallbackName: String): String {
        val raw = rawResponsable.trim().ifBlank { fallbackName }.replace(Regex("\\s+"), " ")
        val upper = raw.uppercase(Locale.ROOT)
        return when {
            upper.startsWith("P/O") || upper.startsWith("P/") -> raw
            prefix == "P/" -> "P/$raw"
            else -> "$prefix $raw"
        }
    }

    /**
     * Fills the PL reference drawing and writes it to out. Steps run in a fixed order: strip
     * dynamic layers, replace and lay out the title texts, resize the photo rasters, append
     * context lines, the lot and labels, then clean the raster objects and finalise handles. Every
     * text replacement requires its handle in the reference, so a missing handle throws
     * IllegalStateException before anything is written. The PIECES_PLAN_LOCALISATION folder next
     * to out receives the logo and, when a photo is used, two PNG copies of it.
     */
    fun generatePlanLocalisation(context: Context, info: PlInfo, bornes: List<Borne>, out: File, selectedLot: SelectedLotData?, scaleDenominator: Int): File {
        // A denominator outside 100..1,000,000 fails with IllegalArgumentException before any
        // asset is read.
        require(scaleDenominator in 100..1_000_000) { "Échelle de Plan de localisation invalide : 1/$scaleDenominator" }
        // The photo counts only when photoEnabled is set, the path is not blank and the file
        // exists with at least one byte; otherwise photoFile is null and every later photo step
        // takes its no-photo branch.
        val photoFile = info.photoPath?.takeIf { info.photoEnabled && it.isNotBlank() }?.let { File(it) }
            ?.takeIf { it.isFile && it.length() > 0L }
        // Two templates are read: the filled reference is edited and written out, while the empty
        // one is consulted only by plDefault for a handle's default text.
        val reference = context.assets.open("official_templates_v2/pl/reference/PLAN_REMPLI.dxf").bufferedReader(Charsets.UTF_8).use { it.readText() }
            .let(::normaliseDxf)
        val empty = context.assets.open("official_templates_v2/pl/empty/PLAN.dxf").bufferedReader(Charsets.UTF_8).use { it.readText() }
            .let(::normaliseDxf)
        // Leaving PL_PHOTOGRAPHIES out of the removal set keeps the raster frames when a photo
        // will be placed in them.
        val photoLayer = if (photoFile == null) emptySet() else setOf("PL_PHOTOGRAPHIES")
        var out_s = removeEntities(reference, plReferenceDynamicLayers - photoLayer, plReferenceDynamicHandles)
        // Character-count wrap at 22 for the first A24/1124 values; layoutPlVariableTexts later
        // rewraps the same text by estimated width and overwrites both handles.
        val lines = wrap(info.raisonSociale, 22)
        // Handle-to-value map applied in insertion order. A blank field falls back first to the
        // text the empty template holds under the same handle, then to the literal given, or to an
        // empty string when there is none. A24 takes the first wrapped line and 1124 the remaining
        // lines joined by spaces.
        val variableReplacements = linkedMapOf(
            "9D5" to "DRESSE, LE ${MdtDates.forPlTemplate(info.dateDresse.ifBlank { MdtDates.today() })} PAR LE SERVICE",
            "9D6" to info.dossier.ifBlank { plDefault(empty, "9D6", "N°........./..../....") },
            "9D7" to info.natureOccupation.ifBlank { plDefault(empty, "9D7", "LOCATION") },
            "9D9" to info.commune.ifBlank { info.ville.ifBlank { plDefault(empty, "9D9", "BINGERVILLE") } },
            "A06" to plDefault(empty, "A06", "..................") ,
            "A07" to info.ncc.ifBlank { plDefault(empty, "A07", "A CREER") },
            "A08" to (if (info.cellulaire.isBlank()) plDefault(empty, "A08", "CELL:.......................") else "CELL:${info.cellulaire}"),
            "A0E" to signerLine("P/", info.chefService, "M. Alain MARTIN"),
            "A25" to signerLine("P/O", info.signataire, "M. Bernard DURAND"),
            "A23" to info.promoteur.ifBlank { plDefault(empty, "A23") },
            "A24" to if (info.raisonSociale.isBlank()) plDefault(empty, "A24") else lines.getOrElse(0) { "" },
            "1124" to if (info.raisonSociale.isBlank()) "" else lines.drop(1).joinToString(" "),
            "A26" to info.proprietaire.ifBlank { plDefault(empty, "A26") },
            "A28" to info.lot.ifBlank { plDefault(empty, "A28") },
            "A27" to info.ilot.ifBlank { plDefault(empty, "A27") },
            "A29" to info.section.ifBlank { plDefault(empty, "A29") },
            "A2A" to info.natureActivite.ifBlank { plDefault(empty, "A2A") },
            "A2B" to info.lieuDit.ifBlank { plDefault(empty, "A2B") },
            "A2C" to info.parcelle.ifBlank { plDefault(empty, "A2C") },
            "A2D" to info.quartier.ifBlank { plDefault(empty, "A2D") },
            "A2E" to (if (info.numeroPlan.isBlank()) plDefault(empty, "A2E", "PLAN DE LOCALISATION N°........................................") else "PLAN DE LOCALISATION N° ${info.numeroPlan}")
        )
        // Each replacement turns line breaks into spaces and throws if the handle or its group 1
        // is missing, so every handle in the map must exist in the reference.
        variableReplacements.forEach { (handle, value) -> out_s = replaceTextByHandleRequired(out_s, handle, value) }
        // 2C8 and 2DD are filled separately, ville and commune each with its own fallback,
        // independent of the 9D9 entry above.
        out_s = replaceTextByHandleRequired(out_s, "2C8", info.ville.ifBlank { plDefault(empty, "2C8", "Abidjan") })
        out_s = replaceTextByHandleRequired(out_s, "2DD", info.commune.ifBlank { plDefault(empty, "2DD", "Bingerville") })
        // Runs after the replacements because it resizes and repositions those same handles and
        // needs their values in place; for multi-line fields it also appends extra TEXT entities.
        out_s = layoutPlVariableTexts(out_s, info)

        // Repositionnement des deux cadres photo du gabarit officiel.
        //
        // Le modèle rempli contient deux vraies entités RASTER :
        //   - left  : IMAGEDEF 155B / IMAGE 155C
        //   - right : IMAGEDEF 155E / IMAGE 155F
        val preparedPhoto = photoFile?.let { preparePlanPhoto(it, out) }
        // preparePlanPhoto has already decoded, oriented and written the PNG pieces; its pixel
        // size now sizes both raster frames.
        if (preparedPhoto != null) {
            // The same picture fills both frames; each call edits an IMAGE entity and its IMAGEDEF
            // and throws if either handle or a required group is absent.
            out_s = resizePlPhotoRaster(
                raw = out_s,
                imageHandle = "155C",
                imageDefHandle = "155B",
                frame = PL_PHOTO_LEFT_FRAME,
                pixelW = preparedPhoto.width,
                pixelH = preparedPhoto.height
            )
            out_s = resizePlPhotoRaster(
                raw = out_s,
                imageHandle = "155F",
                imageDefHandle = "155E",
                frame = PL_PHOTO_RIGHT_FRAME,
                pixelW = preparedPhoto.width,
                pixelH = preparedPhoto.height
            )
        }

        // Géométries dynamiques du cadre central, dans l'ordre : terrain source, lot
        // sélectionné, puis libellés.
        val plLot = resolvedLot(bornes, selectedLot)
        // Fails with IllegalArgumentException when neither a selected lot of three points nor
        // three bornes is available.
        require(plLot.size >= 3) { "Aucun contour de lot disponible. Sélectionnez la parcelle dans le dessin ou indiquez au moins trois bornes." }
        // Paper rectangle of the central map frame, identical to planFrame in recommendedPlScale:
        // 1480.2 by 975.8 units.
        val frame = Bounds(110_283.7, 183_532.4, 111_763.9, 184_508.2)
        // Centre of the lot's bounding box, not its area centroid; the mapper sends it to the
        // centre of the frame.
        val lotCenter = boundsCenter(plLot)
        val paperCenter = Point2(frame.cx, frame.cy)
        // Paper units per world unit at the requested scale. Example: at 1/2000, 7555 / 2000 =
        // 3.7775, times 1.21 gives about 4.571.
        val baseWorldPerMm = (7555.0 / scaleDenominator) * 1.21
        // Largest Chebyshev distance, max(|dx|, |dy|), from the lot centre to any context point;
        // 0.0 when there is no context.
        val contextSpread = (selectedLot?.contextPaths ?: emptyList())
            .flatten()
            .maxOfOrNull { point -> max(abs(point.x - lotCenter.x), abs(point.y - lotCenter.y)) } ?: 0.0
        // Si le contexte SIG est peu étendu, l'échelle est agrandie pour qu'il remplisse le cadre.
        val contextFilledFraction = 0.98

        // Only a spread above 1.0 world unit counts. Example: a spread of 150 gives 1480.2 / (150
        // × 2 × 0.98) ≈ 5.035.
        val scaleFromContext = if (contextSpread > 1.0) {
            max(frame.width, frame.height) / (contextSpread * 2.0 * contextFilledFraction)
        } else {
            0.0
        }
        // The larger factor wins, so a compact context zooms the plan in beyond the requested
        // scale, while a wide context never zooms it out; at 1/2000 with a spread of 150, 5.035
        // beats 4.571.
        val renderScale = max(baseWorldPerMm, scaleFromContext)

        // Window and mapper take identical arguments, so the world rectangle used for clipping is
        // exactly the part that lands inside the frame. ensureLotFits throws when the lot's
        // bounding box exceeds 90% of that window.
        val sourceWindow = sourceWindow(lotCenter, frame, renderScale, paperCenter)
        ensureLotFits(plLot, sourceWindow, scaleDenominator, "Plan de localisation")
        val mapper = fixedMapper(lotCenter, frame, renderScale, paperCenter)
        val appended = buildString {
            // Terrain source : transformé avec le même calcul que le lot, découpé à la fenêtre
            // source et hors des zones protégées.
            selectedLot?.contextPaths.orEmpty().forEachIndexed { index, path ->
                if (path.size < 2) return@forEachIndexed
                // Per-path colour taken by index from contextColors; a missing entry or pure white
                // leaves the line with colour 7 and no true colour.
                val sourceRgb = plSourceRgb(selectedLot?.contextColors?.getOrNull(index))
                // Each consecutive point pair is clipped to the window in world coordinates, then
                // mapped, then cut around the protected zones in paper coordinates; every
                // surviving piece becomes its own LINE.
                path.zipWithNext().forEach { (a, b) ->
                    val clipped = clipLine(a, b, sourceWindow) ?: return@forEach
                    subtractProtectedSegments(mapper.point(clipped.first), mapper.point(clipped.second), PL_PROTECTED_ZONES).forEach { (s, e) ->
                        append(dxfLine("LOT_GEOM", s, e, color = 7, trueColor = sourceRgb))
                    }
                }
            }
            // Lot sélectionné : hachure pleine, contour, puis cercle centré sur le lot.
            append(dxfSolidHatch("0", plLot.map(mapper::point), transparency = 33554513))
            append(dxfPolyline("PL_LOT_SELECTIONNE", plLot.map(mapper::point), true, color = 7, lineWeight = 70, trueColor = plSourceRgb(selectedLot?.lotColor)))
            // The radius is a fixed paper distance, so the circle keeps the same size on paper
            // whatever the render scale.
            append(dxfCircle("0", mapper.point(lotCenter), 195.7577583587, lineWeight = 50))
            // Libellés de la fenêtre source, sauf ceux qui tombent dans les zones protégées.
            (selectedLot?.labels.orEmpty()).forEach { label ->
                if (label.point.x !in sourceWindow.minX..sourceWindow.maxX || label.point.y !in sourceWindow.minY..sourceWindow.maxY) return@forEach
                val point = mapper.point(label.point)
                // Labels are filtered twice: in world coordinates against the source window before
                // mapping, then in paper coordinates against the protected zones.
                if (PL_PROTECTED_ZONES.any { TemplateV2ProductionEngine.contains(it, point) }) return@forEach
                // Roles are upper-cased with Locale.ROOT; LOT goes to LOT_NOM, ILOT or ÎLOT to
                // ILOT_NOM, and any other role is skipped.
                val layer = when (label.role.uppercase(Locale.ROOT)) { "LOT" -> "LOT_NOM"; "ILOT", "ÎLOT" -> "ILOT_NOM"; else -> return@forEach }
                // Pas de libellé de lot à l'intérieur du lot sélectionné.
                if (layer == "LOT_NOM" && pointInPolygon(label.point, plLot)) return@forEach
                // Text heights in paper units, ilot labels slightly taller than lot labels.
                val height = if (layer == "ILOT_NOM") 7.5863602976 else 7.2070422827
                // Label text is cut to 80 characters, then dropped entirely if its estimated box
                // leaves the frame minus the safety margin; it is never shortened to fit.
                val clippedText = clipPlanLabelText(label.text.take(80), point, height, label.rotation, frame)
                if (clippedText.isNotBlank()) append(dxfText(layer, point, clippedText, height, color = 7, trueColor = plSourceRgb(label.color), style = "Standard", rotation = label.rotation))
            }
        }
        // All generated entities are inserted in one piece just before the end of the ENTITIES
        // section.
        out_s = injectEntityString(out_s, appended)
        // Sans photo, les objets raster des deux cadres sont retirés.
        out_s = cleanupRemovedPlRasterObjects(out_s, if (photoFile == null) setOf("155C", "155F") else emptySet())
        // Rewrites the listed raster proxy records as native IMAGE, IMAGEDEF and IMAGEDEF_REACTOR
        // records; handles that are not found are left as they are.
        out_s = convertPlRasterProxiesToNative(out_s)
        // Gives handles to all new entities and updates $HANDSEED; it throws when no *Model_Space
        // block record exists.
        out_s = finalizeAutocadDxf(out_s)
        out.parentFile?.mkdirs()
        // The logo is copied from the assets on every run, overwriting any previous copy.
        preparePlanLogo(context, out)
        // Sans photo, les anciennes pièces photo sont supprimées.
        if (photoFile == null) {
            val plPieces = File(out.parentFile, "PIECES_PLAN_LOCALISATION")
            // File.delete returns false for a missing file and that result is ignored, so this
            // does nothing on a clean folder.
            listOf("PHOTO_1.png", "PHOTO_2.png").forEach { File(plPieces, it).delete() }
        }

        TemplateDxfTextEncoding.write(out, out_s)
        return out
    }

    /**
     * Default text for a handle, read from the document's group 1; fallback applies when the
     * handle is absent or has no group 1 before the next entity.
     */
    private fun plDefault(doc: String, handle: String, fallback: String = "") = textByHandleOrNull(doc, handle) ?: fallback

    /**
     * Requires out to have a parent directory and throws otherwise; the folder is created when
     * needed and LOGO_DGI.png is overwritten each time.
     */
    private fun preparePlanLogo(context: Context, out: File) {
        val parent = out.parentFile ?: error("Dossier de sortie PL introuvable.")
        val piecesDir = File(parent, "PIECES_PLAN_LOCALISATION")
        piecesDir.mkdirs()
        val logo = File(piecesDir, "LOGO_DGI.png")
        context.assets.open("official_templates_v2/pl/pieces/LOGO_DGI_REFERENCE.png").use { input ->
            FileOutputStream(logo).buffered().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Decodes the photo, applies its EXIF orientation, caps the longest side at 2400 pixels and
     * writes the result twice, as PHOTO_1.png and PHOTO_2.png. It returns the written width and
     * height; a file that BitmapFactory cannot decode throws IllegalStateException.
     */
    private fun preparePlanPhoto(source: File, out: File): PreparedPlPhoto {
        val decoded = BitmapFactory.decodeFile(source.absolutePath)
            ?: error("La photo sélectionnée ne peut pas être lue.")
        val oriented = applyExifOrientation(source, decoded)
        // Limit the longest side to 2400 px
        val scale = minOf(1.0, 2400.0 / maxOf(oriented.width, oriented.height))
        // Example: a 4000 × 3000 photo gets scale 0.6 and becomes 2400 × 1800; a 2000 × 1500 photo
        // gets scale 1.0 and is kept. The 0.999999 threshold skips a rescale for factors within a
        // millionth of 1.
        val scaled: Bitmap = if (scale < 0.999999) {
            // Each side is kept at one pixel or more, so an extreme aspect ratio cannot produce a
            // zero-sized bitmap.
            Bitmap.createScaledBitmap(
                oriented,
                maxOf(1, (oriented.width * scale).roundToInt()),
                maxOf(1, (oriented.height * scale).roundToInt()),
                true,
            )
        } else {
            oriented
        }
        val parent = out.parentFile ?: error("Dossier de sortie PL introuvable.")
        val piecesDir = File(parent, "PIECES_PLAN_LOCALISATION")
        piecesDir.mkdirs()
        // Both pieces receive identical PNG bytes; the quality argument has no effect for PNG,
        // which is lossless. A failed compress throws with the file name.
        for (name in listOf("PHOTO_1.png", "PHOTO_2.png")) {
            FileOutputStream(File(piecesDir, name)).buffered().use { output ->
                check(scaled.compress(Bitmap.CompressFormat.PNG, 100, output)) { "Impossible d'écrire $name." }
            }
        }
        // The size is read before recycling, since a recycled bitmap must not be used.
        val photo = PreparedPlPhoto(scaled.width, scaled.height)
        // Each distinct bitmap is recycled once: the scaled and oriented ones only when they are
        // separate objects, the decoded one always.
        if (scaled !== oriented) {
            scaled.recycle()
        }
        if (oriented !== decoded) {
            oriented.recycle()
        }
        decoded.recycle()
        return photo
    }

    /**
     * Returns the bitmap rotated and mirrored as its EXIF Orientation tag says. Any failure
     * reading the tag counts as 1, the upright value, and codes outside 2..8 return the input
     * unchanged.
     */
    private fun applyExifOrientation(source: File, bitmap: Bitmap): Bitmap {
        val orientation = runCatching {
            ExifInterface(source.absolutePath).getAttributeInt("Orientation", 1)
        }.getOrDefault(1)
        // EXIF orientation codes 2..8 describe mirroring and rotation
        val matrix = Matrix()
        when (orientation) {
            2 -> matrix.postScale(-1.0f, 1.0f)
            3 -> matrix.postRotate(180.0f)
            4 -> matrix.postScale(1.0f, -1.0f)
            // Codes 5 and 7 are the transposed cases: a quarter turn followed by a horizontal
            // mirror.
            5 -> {
                matrix.postRotate(90.0f)
                matrix.postScale(-1.0f, 1.0f)
            }
            6 -> matrix.postRotate(90.0f)
            7 -> {
                matrix.postRotate(270.0f)
                matrix.postScale(-1.0f, 1.0f)
            }
            8 -> matrix.postRotate(270.0f)
            else -> return bitmap
        }
        // If building the transformed copy throws, runCatching returns the input bitmap, so a
        // photo is still produced, only not reoriented.
        return runCatching {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }.getOrDefault(bitmap)
    }

    /**
     * Sets the IMAGE entity's insertion point, pixel vectors and size, and the IMAGEDEF pixel
     * size, so the photo fills its frame at its own aspect ratio. Example: a 2400 × 1800 photo
     * (aspect 1.333) in a 751.6 × 472.04 frame (aspect 1.592) is limited by height, giving a
     * drawing width of 472.04 × 1.333 ≈ 629.4.
     */
    private fun resizePlPhotoRaster(
        raw: String,
        imageHandle: String,
        imageDefHandle: String,
        frame: Bounds,
        pixelW: Int,
        pixelH: Int,
    ): String {
        require(pixelW > 0 && pixelH > 0) { "Dimensions photo PL invalides." }
        val width = pixelW.toDouble()
        val height = pixelH.toDouble()
        val aspect = width / height
        // Fit the photo inside the frame while keeping its aspect ratio
        var drawHeight = frame.height.coerceAtLeast(1.0)
        var drawWidth = frame.width.coerceAtLeast(1.0)
        // A photo wider than the frame's ratio is limited by width, any other by height.
        if (aspect >= drawWidth / drawHeight) {
            drawHeight = drawWidth / aspect
        } else {
            drawWidth = drawHeight * aspect
        }
        // Frames left of the right-hand frame are aligned to their right edge
        val x = if (frame.maxX <= PL_PHOTO_RIGHT_FRAME.minX + 1e-6) frame.maxX - drawWidth else frame.minX
        // Centred vertically in the frame. With the x rule above, the left picture ends at the
        // shared edge x ≈ 111023.82 and the right one starts there, so spare width goes to the
        // outer sides.
        val y = frame.cy - drawHeight / 2.0
        // In AcDbRasterImage, 10/20 is the insertion corner, 11/21 and 12/22 are the U and V
        // vectors giving one pixel's size on paper, and 13/23 are the pixel dimensions. The second
        // 14/24 pair is the far corner of the clip boundary in pixel coordinates, set to width −
        // 0.5 and height − 0.5.
        val imageUpdated = updateDxfSubclassByHandle(
            raw,
            imageHandle,
            "AcDbRasterImage",
            mapOf(
                "10" to x.toString(),
                "20" to y.toString(),
                "11" to (drawWidth / width).toString(),
                "21" to "0.0",
                "12" to "0.0",
                "22" to (drawHeight / height).toString(),
                "13" to width.toString(),
                "23" to height.toString(),
            ),
            mapOf(
                "14" to (width - 0.5).toString(),
                "24" to (height - 0.5).toString(),
            ),
        )
        // The IMAGEDEF's 10/20 carry the image size in pixels and must agree with the entity's
        // 13/23.
        return updateDxfSubclassByHandle(
            imageUpdated,
            imageDefHandle,
            "AcDbRasterImageDef",
            mapOf("10" to width.toString(), "20" to height.toString()),
        )
    }

    /**
     * Replaces group values inside the [subclass] section of the DXF entity with [handle].
     * [firstOccurrences] targets the first occurrence of each group code, [secondOccurrences] the second.
     */
    private fun updateDxfSubclassByHandle(
        raw: String,
        handle: String,
        subclass: String,
        firstOccurrences: Map<String, String>,
        secondOccurrences: Map<String, String> = emptyMap(),
    ): String {
        // After normalising line endings each list element is one DXF line, with codes on even
        // indices when the text starts with a code.
        val lines = normaliseDxf(raw).split('\n').toMutableList()

        var handleIndex = -1
        var index = 0
        while (index + 1 < lines.size) {
            // The handle is matched case-insensitively on code 5 while scanning whole pairs, so
            // the first entity carrying that handle is the one edited.
            if (lines[index].trim() == "5" && lines[index + 1].trim().equals(handle, ignoreCase = true)) {
                handleIndex = index
                break
            }
            index += 2
        }
        check(handleIndex >= 0) { "HANDLE RasterImage officiel $handle introuvable." }

        // Walk back to the "0" group that opens the entity
        var entityStart = handleIndex
        // Lands on the code-0 line that opens the entity, so entityStart + 1 holds its type name.
        while (entityStart >= 2 && lines[entityStart - 2].trim() != "0") {
            entityStart -= 2
        }
        if (entityStart >= 2) {
            entityStart -= 2
        }
        // Walk forward to the "0" group that opens the next entity
        var entityEnd = handleIndex + 2
        while (entityEnd + 1 < lines.size && lines[entityEnd].trim() != "0") {
            entityEnd += 2
        }

        // Only the named subclass section is searched, starting after the entity's 0 pair; a
        // missing subclass throws.
        var subclassIndex = -1
        index = entityStart + 2
        while (index + 1 < entityEnd) {
            if (lines[index].trim() == "100" && lines[index + 1].trim().equals(subclass, ignoreCase = true)) {
                subclassIndex = index
                break
            }
            index += 2
        }
        check(subclassIndex >= 0) { "Sous-classe $subclass introuvable pour le HANDLE $handle." }

        // Counts each group code from the subclass marker to the entity end; codes after a later
        // 100 marker also count, so the n-th occurrence is counted over the rest of the entity.
        val seen = mutableMapOf<String, Int>()
        index = subclassIndex + 2
        while (index + 1 < entityEnd) {
            val code = lines[index].trim()
            val count = (seen[code] ?: 0) + 1
            seen[code] = count
            if (count == 1) {
                firstOccurrences[code]?.let { value -> lines[index + 1] = value }
            }
            if (count == 2) {
                secondOccurrences[code]?.let { value -> lines[index + 1] = value }
            }
            index += 2
        }
        // The checks run after the edits, on a local list; on failure the exception discards them
        // and raw is untouched.
        for (code in firstOccurrences.keys) {
            check((seen[code] ?: 0) >= 1) { "Groupe DXF $code introuvable dans $subclass / $handle." }
        }
        for (code in secondOccurrences.keys) {
            check((seen[code] ?: 0) >= 2) { "Deuxième groupe DXF $code introuvable dans $subclass / $handle." }
        }
        return lines.joinToString("\n")
    }

    /**
     * Builds the DT calque: reads the reference drawing, fills the identification fields,
     * places the lot contour, the neighbour lots, the ilots, the crosses, the bornes,
     * distances and angles, then writes the DXF.
     */
  fun generateDtCalque(
        context: Context,
        info: DtInfo,
        bornes: List<Borne>,
        out: File,
        selectedLot: SelectedLotData?,
        mainScaleDenominator: Int,
        situationScaleDenominator: Int,
        showMainAngles: Boolean,
        showMainDistances: Boolean,
        showMainBornes: Boolean,
        showMainCrosses: Boolean,
        showMainNeighborLots: Boolean,
        showMainIlots: Boolean,
        showSituationLots: Boolean,
        showSituationIlots: Boolean
    ): File {
        // Both denominators must lie in 100..1,000,000, and the lot needs three points after a
        // selected lot has replaced the bornes; either failure throws before the template is read.
        require(mainScaleDenominator in 100..1_000_000) { "Échelle du dessin DT invalide : 1/$mainScaleDenominator" }
        require(situationScaleDenominator in 100..1_000_000) { "Échelle du plan de situation invalide : 1/$situationScaleDenominator" }
        val points = resolvedBornes(bornes, selectedLot)
        require(points.size >= 3) { "Aucun contour de lot disponible. Sélectionnez la parcelle dans le dessin ou indiquez au moins trois bornes." }
        val raw = context.assets.open("official_templates_v2/dt/reference/CALQUE_REMPLI.dxf").bufferedReader(Charsets.UTF_8).use { it.readText() }
        var dxf = normaliseDxf(raw)
        // Topometry supplies the area and, per borne, the distance and angle values used in the
        // texts, the coordinate table and the plan labels.
        val topo = Topometry.calculate(points)
        // Area rounded to whole square units and split into hectares, ares and centiares. Example:
        // 12345 gives ha = 1, a = 23, ca = 45, written as 01, 23 and 45; an area of 1,000,000 or
        // more gives three-digit hectares.
        val m2 = topo.area.roundToInt().coerceAtLeast(0)
        val ha = m2 / 10_000
        val a = (m2 % 10_000) / 100
        val ca = m2 % 100
        // Consultation date, else bornage date, else today; MdtDates formats it for the template.
        val displayedDate = MdtDates.forDtTemplate(info.dateConsultation.ifBlank { info.dateBornage }.ifBlank { MdtDates.today() })

        // Every handle here must exist with a group 1 in the reference, or
        // replaceTextByHandleRequired throws and nothing is written.
        val textFills = mapOf(
            "4AD" to info.lot,
            "EB" to "Centre:${info.centre.takeIf { it.isNotBlank() }.orEmpty()}",
            "EF" to "Morcellement du TF : ${info.morcellementTf.takeIf { it.isNotBlank() }.orEmpty()}",
            "4AF" to info.titreFoncier,
            "4B0" to info.section,
            "4B1" to info.ilot,
            "4B2" to info.lot,
            "4B3" to info.livreFoncier,
            "4B4" to info.cedant,
            "4B5" to info.demandeur,
            "4B6" to "%02d".format(ha),
            "4B7" to "%02d".format(a),
            "4B8" to "%02d".format(ca),
            "4B9" to displayedDate,
            "4BB" to "ABIDJAN, le ${displayedDate.takeIf { it.isNotBlank() }.orEmpty()}",
            "4BC" to "1/$mainScaleDenominator",
            "4BD" to "1/$situationScaleDenominator"
        )
        textFills.forEach { (handle, value) -> dxf = replaceTextByHandleRequired(dxf, handle, value) }

        // Runs after the fills because it sizes the texts from their new contents;
        // fillCoordinateTable then writes the borne rows, and only afterwards are the dynamic
        // layers cleared.
        dxf = layoutDtFixedTexts(dxf)
        dxf = fillCoordinateTable(dxf, points, topo)
        dxf = removeEntities(dxf, dtDynamicLayers)

        // Plain points of the possibly replaced bornes, used for containment tests, the fit checks
        // and the lot centre.
        val lotPolygon = points.map { Point2(it.x, it.y) }
        val lotCenter = boundsCenter(lotPolygon)
        // At 1/500 the factor is 100 / 500 = 0.2 paper units per world unit; with a lot centre at
        // (1000, 2000) the main window spans X 952.66 to 1047.91 and Y 1969.735 to 2025.735.
        val mainWindow = sourceWindow(lotCenter, DT_PLAN_FRAME, 100.0 / mainScaleDenominator, DT_PLAN_PAPER_CENTER)
        val situationWindow = sourceWindow(lotCenter, DT_SITUATION_FRAME, 100.0 / situationScaleDenominator, DT_SITUATION_PAPER_CENTER)
        // Each frame is checked at its own scale; the first one that is too small throws with a
        // suggested denominator.
        ensureLotFits(lotPolygon, mainWindow, mainScaleDenominator, "Dessin principal DT")
        ensureLotFits(lotPolygon, situationWindow, situationScaleDenominator, "Plan de situation DT")
        val mainMapper = fixedMapper(lotCenter, DT_PLAN_FRAME, 100.0 / mainScaleDenominator, DT_PLAN_PAPER_CENTER)
        val situationMapper = fixedMapper(lotCenter, DT_SITUATION_FRAME, 100.0 / situationScaleDenominator, DT_SITUATION_PAPER_CENTER)

        val dyn = StringBuilder()
        // Context segments are clipped to each window separately, since the situation window
        // covers a much larger area.
        val selectedSegments = contextSegments(selectedLot, mainMapper, mainWindow)
        val selectedSitSegments = contextSegments(selectedLot, situationMapper, situationWindow)
        // Neighbour context goes to LOTILOTVOISIN1 in the main plan and LOTILOTVOISIN2 in the
        // situation plan, both dashed.
        dyn.addContext(selectedSegments, "LOTILOTVOISIN1", true)
        dyn.addContext(selectedSitSegments, "LOTILOTVOISIN2", true)

        val mainLotPoints = points.map { mainMapper.point(Point2(it.x, it.y)) }
        val situationLotPoints = points.map { situationMapper.point(Point2(it.x, it.y)) }
        val mainMarker = mainMapper.point(lotCenter)
        val mainNumberMarkers = ArrayList<Point2>()
        val situationNumberMarkers = ArrayList<Point2>()
        // Positions of neighbouring lot labels outside the selected lot, mapped into each frame;
        // they act as obstacles for ilot placement whether or not the lot labels themselves are
        // drawn.
        val selectedNeighbourLabels = selectedLot?.labels.orEmpty()
            .filter { it.role.equals("LOT", ignoreCase = true) && !pointInPolygon(it.point, lotPolygon) }
        selectedNeighbourLabels.forEach { label ->
            if (label.point.x in mainWindow.minX..mainWindow.maxX && label.point.y in mainWindow.minY..mainWindow.maxY) {
                mainNumberMarkers += mainMapper.point(label.point)
            }
            if (label.point.x in situationWindow.minX..situationWindow.maxX && label.point.y in situationWindow.minY..situationWindow.maxY) {
                situationNumberMarkers += situationMapper.point(label.point)
            }
        }

        // Draws lot number labels: the role is upper-cased with Î turned into I, only LOT labels
        // pass, and the LOT prefix is stripped from the text, which is capped at 40 characters.
        selectedLot?.labels.orEmpty().forEach { label ->
            val badge = label.role.uppercase().replace('Î', 'I')
            if (badge != "LOT") return@forEach
            val text = cleanCadLabel(label.text, badge)
            if (text.isBlank()) return@forEach
            // A label inside the selected lot is never drawn, in either frame.
            val label0 = pointInPolygon(label.point, lotPolygon)
            if (showMainNeighborLots && !label0 && label.point.x in mainWindow.minX..mainWindow.maxX && label.point.y in mainWindow.minY..mainWindow.maxY) {
                val p = mainMapper.point(label.point)
                // The label is drawn only when its estimated box stays inside the frame shrunk by
                // max(safety, 0.9 × height), here max(0.10, 0.36) = 0.36.
                if (dtLabelFitsFrame(text, p, 0.40, label.rotation, DT_PLAN_FRAME, 0.10)) {
                    dyn.append(
                        dxfText(
                            "RENSEIGNEMENTS_DESSIN_LOT_NOM",
                            p,
                            text,
                            0.40,
                            style = "ROMANC",
                            rotation = label.rotation,
                            centered = true
                        )
                    )
                }
            }
            if (showSituationLots && !label0 && label.point.x in situationWindow.minX..situationWindow.maxX && label.point.y in situationWindow.minY..situationWindow.maxY) {
                val p = situationMapper.point(label.point)
                // Same check with the situation height 0.08, giving an inset of max(0.03, 0.072) =
                // 0.072.
                if (dtLabelFitsFrame(text, p, 0.08, label.rotation, DT_SITUATION_FRAME, 0.03)) {
                    dyn.append(
                        dxfText(
                            "RENSEIGNEMENTS_SITUATION_LOT_NOM",
                            p,
                            text,
                            0.08,
                            style = "ROMANC",
                            rotation = label.rotation,
                            centered = true
                        )
                    )
                }
            }
        }

        // Set to true when an ilot label matching info.ilot is drawn in that frame; otherwise a
        // fallback ilot label is added after the borne loop.
        var mainParcelIlotVisible = false
        var situationParcelIlotVisible = false
        // Each grouped ilot anchor is placed in every frame whose window contains it and moved by
        // at most one step to keep its circle in the frame, inside its support hull and away from
        // lot numbers. It counts as the parcel's ilot when its text equals the trimmed info.ilot,
        // ignoring case.
        buildIlotPlacements(selectedLot?.labels.orEmpty()).forEach { placement ->
            val isSelected = placement.text.equals(info.ilot.trim(), ignoreCase = true)
            if (showMainIlots && placement.anchor.x in mainWindow.minX..mainWindow.maxX && placement.anchor.y in mainWindow.minY..mainWindow.maxY) {
                val targetAnchor = mainMapper.point(placement.anchor)
                val support = placement.supportHull.takeIf { it.size >= 3 }?.map(mainMapper::point)
                val position = chooseCenteredIlotPosition(targetAnchor, DT_PLAN_FRAME, 0.42, support, mainNumberMarkers, 0.18)
                dyn.appendIlot("RENSEIGNEMENTS_DESSIN_ILOT_NOM", position, placement.text, 0.34, 0.42, 0.0)
                if (isSelected) mainParcelIlotVisible = true
            }
            if (showSituationIlots && placement.anchor.x in situationWindow.minX..situationWindow.maxX && placement.anchor.y in situationWindow.minY..situationWindow.maxY) {
                val targetAnchor = situationMapper.point(placement.anchor)
                val support = placement.supportHull.takeIf { it.size >= 3 }?.map(situationMapper::point)
                val position = chooseCenteredIlotPosition(targetAnchor, DT_SITUATION_FRAME, 0.25, support, situationNumberMarkers, 0.09)
                dyn.appendIlot("RENSEIGNEMENTS_SITUATION_ILOT_NOM", position, placement.text, 0.22, 0.25, 0.0)
                if (isSelected) situationParcelIlotVisible = true
            }
        }

        // The main outline uses DXF lineweight 50, in hundredths of a millimetre; the situation
        // lot is a colour-7 solid hatch followed by its outline.
        dyn.append(dxfPolyline("LOT", mainLotPoints, closed = true, lineWeight = 50))
        dyn.append(dxfSolidHatch("LOTILOTVOISIN2", situationLotPoints, 7))
        dyn.append(dxfPolyline("LOT", situationLotPoints, closed = true))
        dyn.append(dxfPolyline("LOT", situationLotPoints, closed = true))

        // Emprises déjà occupées sur le dessin principal, complétées à chaque texte réservé.
        val boundaryMarks = ArrayList<Bounds>()
        // The lot name's box at the lot centre is reserved first, so distance, borne and angle
        // labels avoid it.
        if (info.lot.isNotBlank()) {
            boundaryMarks += textBoundsAt(mainMapper.point(lotCenter), info.lot, 0.4, 0.0)
        }

        // For each edge from borne i to borne i + 1, the last wrapping to the first, a distance
        // label position is chosen along the edge normal at increasing offsets from the midpoint.
        val distancePlacements = points.indices.map { index ->
            val p0 = mainLotPoints[index]
            val p1 = mainLotPoints[(index + 1) % mainLotPoints.size]
            val ux = p1.x - p0.x
            val uy = p1.y - p0.y
            // The length floor keeps a zero-length edge from dividing by zero; its normal then
            // becomes the zero vector.
            val len = kotlin.math.hypot(ux, uy).coerceAtLeast(1e-9)
            val mid = Point2((p0.x + p1.x) / 2.0, (p0.y + p1.y) / 2.0)
            // Left-hand normal of the edge direction; the next two tests may flip it.
            var normalX = -uy / len
            var normalY = ux / len
            // La normale est orientée vers l'intérieur du lot, ou à défaut vers son centre.
            if (!pointInPolygon(Point2(mid.x + normalX * 0.22, mid.y + normalY * 0.22), mainLotPoints)) {
                normalX = -normalX
                normalY = -normalY
            }
            // Reached when the 0.22 probe lands outside on both sides, as on a very thin lot; the
            // side facing the lot centre then wins, by the sign of the dot product.
            if (!pointInPolygon(Point2(mid.x + normalX * 0.22, mid.y + normalY * 0.22), mainLotPoints) &&
                (mainMarker.x - mid.x) * normalX + (mainMarker.y - mid.y) * normalY < 0.0
            ) {
                normalX = -normalX
                normalY = -normalY
            }
            // Edge direction in degrees, folded into −90..90 so the distance reads left to right.
            val rotation = readableRotation(Math.toDegrees(kotlin.math.atan2(uy, ux)))
            val side = fmt(topo.distances[index])
            // Evaluates to 0.18, the first offset tried.
            val minimumLift = maxOf(0.11, 0.18)
            // Seven candidate positions along the normal, from 0.18 out to 0.90, tried nearest
            // first.
            val requested = (listOf(minimumLift, 0.24, 0.32, 0.42, 0.55, 0.70, 0.90)).map { lift ->
                Point2(mid.x + normalX * lift, mid.y + normalY * lift)
            }
            // requireLot is true, so the chosen text box must lie inside the main lot outline; the
            // rotation is kept with the position for drawing.
            reserveText(DT_PLAN_FRAME, boundaryMarks, mainLotPoints, requested, side, 0.20, rotation, true) to rotation
        }

        // Borne names go outside the corner and are reserved after all distance labels, so
        // distances take priority.
        val labelPlacements = points.indices.map { index ->
            val pointNumber = index + 1
            val requested0 = inwardBisector(mainLotPoints, mainMarker, index)
            val outwardX = -requested0.x
            val outwardY = -requested0.y
            // Perpendicular to the outward direction; the Y offset below uses outwardX, the
            // matching component.
            val lateralX = -outwardY
            // Candidats à l'extérieur de la borne, le long de la bissectrice, avec un décalage latéral.
            val boundaryCandidates = listOf(0.30, 0.38, 0.48, 0.60).flatMap { d ->
                listOf(0.0, 0.10, -0.10, 0.18, -0.18).map { lateral ->
                    Point2(
                        mainLotPoints[index].x + outwardX * d + lateralX * lateral,
                        mainLotPoints[index].y + outwardY * d + outwardX * lateral
                    )
                }
            }
            // Twenty candidates, four distances by five lateral shifts, tried in that order;
            // requireLot is false, so the box may sit outside the lot.
            reserveText(DT_PLAN_FRAME, boundaryMarks, mainLotPoints, boundaryCandidates, "B$pointNumber", 0.20, 0.0)
        }

        // Angle values sit inside the corner along the inward bisector, rotated with it, and are
        // reserved last.
        val anglePlacements = if (showMainAngles) {
            points.indices.map { index ->
                val requested0 = inwardBisector(mainLotPoints, mainMarker, index)
                val rotation = readableRotation(Math.toDegrees(kotlin.math.atan2(requested0.y, requested0.x)))
                val angleText = fmt(topo.anglesGon[index])
                val requested = listOf(0.42, 0.52, 0.64, 0.78, 0.92, 1.08).map { d ->
                    Point2(mainLotPoints[index].x + requested0.x * d, mainLotPoints[index].y + requested0.y * d)
                }
                // A larger margin of 0.1 and overlap limits of 0.002 allow almost no overlap with
                // any box reserved earlier.
                reserveText(DT_PLAN_FRAME, boundaryMarks, mainLotPoints, requested, angleText, 0.16, rotation, true, 0.1, 0.002, 0.002) to rotation
            }
        } else {
            emptyList()
        }

        // All positions were chosen above; this loop only writes entities, in borne order,
        // according to the show flags.
        mainLotPoints.forEachIndexed { index, point ->
            if (showMainCrosses) {
                // Cross arms 0.20 long in total, centred on the borne.
                dyn.append(dxfLine("CROISILLON", Point2(point.x - 0.10, point.y), Point2(point.x + 0.10, point.y)))
                dyn.append(dxfLine("CROISILLON", Point2(point.x, point.y - 0.10), Point2(point.x, point.y + 0.10)))
            }
            if (showMainBornes) {
                // Borne circle of radius 0.13, with its B number at the reserved position.
                dyn.append(dxfCircle("CERCLES_BORNES", point, 0.13))
                val boundaryLabelPosition = labelPlacements[index]
                dyn.append(dxfText("BORNES", boundaryLabelPosition, "B${index + 1}", 0.20, style = "ROMANC", centered = true))
            }
            if (showMainDistances) {
                val p = distancePlacements[index]
                dyn.append(dxfText("DISTANCE", p.first, fmt(topo.distances[index]), 0.20, style = "ROMANC", rotation = p.second, centered = true))
            }
            if (showMainAngles) {
                val p = anglePlacements[index]
                dyn.append(dxfText("ANGLE", p.first, fmt(topo.anglesGon[index]), 0.16, style = "ROMANC", rotation = p.second, centered = true))
            }
        }
        // Fallback ilot label when the parcel's ilot has a name but no matching ilot label was
        // drawn in that frame.
        if (info.ilot.isNotBlank()) {
            if (showMainIlots && !mainParcelIlotVisible) {
                // Uses LOT label points within 120 world units of the lot centre; with a hull of
                // three or more vertices the label goes to its most interior point, otherwise to
                // the lot centre.
                val localIlot = selectedLot?.labels.orEmpty().filter { it.role.equals("LOT", ignoreCase = true) }.map { it.point }
                    .filter { Math.hypot(it.x - lotCenter.x, it.y - lotCenter.y) <= 120.0 }
                val hull = convexHull(localIlot)
                val targetAnchor = mainMapper.point(if (hull.size >= 3) bestInteriorPoint(hull) else lotCenter)
                val support = hull.takeIf { it.size >= 3 }?.map(mainMapper::point)
                dyn.appendIlot("RENSEIGNEMENTS_DESSIN_ILOT_NOM", chooseCenteredIlotPosition(targetAnchor, DT_PLAN_FRAME, 0.42, support, mainNumberMarkers, 0.18), info.ilot, 0.34, 0.42)
            }
            if (showSituationIlots && !situationParcelIlotVisible) {
                val localIlot = selectedLot?.labels.orEmpty().filter { it.role.equals("LOT", ignoreCase = true) }.map { it.point }
                    .filter { Math.hypot(it.x - lotCenter.x, it.y - lotCenter.y) <= 120.0 }
                val hull = convexHull(localIlot)
                val targetAnchor = situationMapper.point(if (hull.size >= 3) bestInteriorPoint(hull) else lotCenter)
                val support = hull.takeIf { it.size >= 3 }?.map(situationMapper::point)
                dyn.appendIlot("RENSEIGNEMENTS_SITUATION_ILOT_NOM", chooseCenteredIlotPosition(targetAnchor, DT_SITUATION_FRAME, 0.25, support, situationNumberMarkers, 0.09), info.ilot, 0.22, 0.25)
            }
        }

        // The monochrome pass rewrites the DT colours before the file is written.
        val withDynamic = injectEntityString(dxf, dyn.toString())
        val final = finalizeAutocadDxf(withDynamic, true)
        TemplateDxfTextEncoding.write(out, final)
        return out
    }

    /**
     * Layout of one PL field: the value for a handle, the cell it must fit, starting and minimum
     * heights, alignment and horizontal padding; a null maxLines selects the single-line fitter.
     */
    private data class PlFieldSpec(
        val value: String,
        val handle: String,
        val bounds: Bounds,
        val initialHeight: Double,
        val align: DtTextAlign,
        val minHeight: Double,
        val padding: Double,
        val maxLines: Int? = null
    )

    /**
     * Clipped and mapped context segments for one frame; paths with fewer than two points or of
     * kind CIRCLE are skipped.
     */
    private fun contextSegments(data: SelectedLotData?, mapper: Mapper, targetBounds: Bounds): List<Pair<Point2, Point2>> =
        buildList {
            data?.contextPaths?.forEachIndexed { index, path ->
                val kind = data.contextKinds.getOrNull(index).orEmpty()
                if (path.size < 2 || kind.equals("CIRCLE", ignoreCase = true)) return@forEachIndexed
                path.zipWithNext().forEach { (rawStart, rawEnd) ->
                    val clipped = clipLine(rawStart, rawEnd, targetBounds) ?: return@forEach
                    add(mapper.point(clipped.first) to mapper.point(clipped.second))
                }
            }
        }

    /**
     * Writes each segment as its own LINE on the given layer, with nothing joining consecutive
     * segments.
     */
    private fun StringBuilder.addContext(segments: List<Pair<Point2, Point2>>, layer: String, explicitUnderway: Boolean) {
        segments.forEach { (start, end) ->
            if (explicitUnderway) {
                // Tracé en tirets ; échelle de type réduite sur le calque des lots et îlots voisins.
                val typeScale = if (layer == "LOTILOTVOISIN1") 0.01 else null
                append(dxfLine(layer, start, end, linetype = "ACAD_ISO03W100", linetypeScale = typeScale))
            }
            else append(dxfLine(layer, start, end))
        }
    }


    /**
     * Removes a leading LOT or ILOT prefix with an optional colon, ignoring case, and keeps at
     * most 40 characters. Example: "Lot : 125" with code LOT gives "125".
     */
    private fun cleanCadLabel(value: String, recordCode: String): String {
        val stripped = when (recordCode) {
            "LOT" -> value.trim().replace(Regex("""(?i)^\s*LOT\s*:?\s*"""), "")
            "ILOT", "ÎLOT" -> value.trim().replace(Regex("""(?i)^\s*(?:ILOT|ÎLOT)\s*:?\s*"""), "")
            else -> value.trim()
        }
        return stripped.take(40)
    }

    /**
     * Draws an ilot marker: a circle of the given radius with its number centred on the same
     * point.
     */
    private fun StringBuilder.appendIlot(
        layer: String,
        position: Point2,
        number: String,
        height: Double,
        radius: Double,
        rotation: Double = 0.0
    ) {
        append(dxfCircle(layer, position, radius))
        // Le point d'insertion sert de centre visuel du texte : la position est décalée
        // d'une demi-largeur estimée et d'une fraction de la hauteur.
        val entityCode = 1.36 * height
        // Example: height 0.34 and text "12" give 1.36 × 0.34 = 0.4624 and a width of max(0.240,
        // 0.55 × 0.4624 × 2) ≈ 0.509, so the insertion point sits 0.254 left of and 0.139 below
        // the centre.
        val estimatedWidth = (entityCode * 0.52).coerceAtLeast(0.55 * entityCode * number.length.coerceAtLeast(1))
        // With justification written, DXF places the text by its alignment point, position; the
        // shifted point is what groups 10/20 hold.
        append(
            dxfText(
                layer = layer,
                p = Point2(
                    position.x - estimatedWidth / 2.0,
                    position.y - entityCode * 0.30
                ),
                text = number,
                height = height,
                rotation = rotation,
                style = "ROMANC",
                centered = true,
                alignmentPoint = position
            )
        )
    }

    /**
     * Axis-aligned box around an estimated text rectangle centred on position and rotated by
     * rotation degrees. Example: "12.34" at height 0.2 and rotation 0 gives a line height of 0.272
     * and a width of 0.272 × 0.56 × 5 ≈ 0.762, so the box is 0.762 by 0.272; at 90 degrees the two
     * swap.
     */
    private fun textBoundsAt(position: Point2, text: String, height: Double, rotation: Double): Bounds {
        val entityCode = (1.36 * height).coerceAtLeast(0.01)
        val estimatedWidth = max(entityCode * 0.7, entityCode * 0.56 * text.length.coerceAtLeast(1))
        val radians = Math.toRadians(rotation)
        val cosine = abs(cos(radians))
        val sine = abs(sin(radians))
        val halfWidth = (estimatedWidth * cosine + entityCode * sine) / 2.0
        val halfHeight = (estimatedWidth * sine + entityCode * cosine) / 2.0
        return Bounds(
            position.x - halfWidth,
            position.y - halfHeight,
            position.x + halfWidth,
            position.y + halfHeight
        )
    }

    /**
     * Inclusive fit test with a fixed 0.08 clearance on every side of area.
     */
    private fun boxFits(box: Bounds, area: Bounds): Boolean =
        box.minX >= area.minX + 0.08 && box.maxX <= area.maxX - 0.08 &&
            box.minY >= area.minY + 0.08 && box.maxY <= area.maxY - 0.08

    /**
     * Intersection area after both boxes grow by padding on every side, so boxes closer than 2 ×
     * padding count as overlapping. Example: unit boxes side by side at x 0..1 and 1..2 with
     * padding 0.06 give 0.12 × 1.12 ≈ 0.134.
     */
    private fun overlapArea(a: Bounds, b: Bounds, padding: Double = 0.06): Double {
        val width = min(a.maxX + padding, b.maxX + padding) - max(a.minX - padding, b.minX - padding)
        val height = min(a.maxY + padding, b.maxY + padding) - max(a.minY - padding, b.minY - padding)
        return if (width > 0.0 && height > 0.0) width * height else 0.0
    }

    /**
     * The four corners of the same estimated rectangle as textBoundsAt, rotated rather than boxed,
     * so containment in a polygon is tested on the rectangle itself.
     */
    private fun textCornersAt(position: Point2, text: String, height: Double, rotation: Double): List<Point2> {
        val entityCode = (1.36 * height).coerceAtLeast(0.01)
        val estimatedWidth = max(entityCode * 0.7, entityCode * 0.56 * text.length.coerceAtLeast(1))
        val radians = Math.toRadians(rotation)
        val cosine = cos(radians)
        val sine = sin(radians)
        return listOf(
            -estimatedWidth / 2.0 to -entityCode / 2.0,
            estimatedWidth / 2.0 to -entityCode / 2.0,
            estimatedWidth / 2.0 to entityCode / 2.0,
            -estimatedWidth / 2.0 to entityCode / 2.0
        ).map { (x, y) ->
            Point2(position.x + x * cosine - y * sine, position.y + x * sine + y * cosine)
        }
    }

    /**
     * reservedBoxes is shared state: each call appends its chosen box, so the order of calls sets
     * priority, and a box is appended even when no candidate met the limits.
     */
    private fun reserveText(
        area: Bounds,
        reservedBoxes: MutableList<Bounds>,
        lotPolygon: List<Point2>,
        anchors: List<Point2>,
        text: String,
        height: Double,
        rotation: Double,
        requireLot: Boolean = false,
        margin: Double = 0.06,
        targetOverlap: Double = 0.09,
        maximumOverlap: Double = 0.015
    ): Point2 {
        // Retient le premier ancrage dont le texte tient dans la zone sans chevauchement excessif,
        // sinon celui qui déborde et chevauche le moins ; la boîte retenue est réservée.
        val boxes = anchors.map { anchor -> textBoundsAt(anchor, text, height, rotation) }
        // Sum of padded overlaps with every box reserved so far.
        fun overlapWith(index: Int): Double = reservedBoxes.sumOf { overlapArea(boxes[index], it, margin) }
        fun insideLot(index: Int): Boolean =
            !requireLot || textCornersAt(anchors[index], text, height, rotation).all { pointInPolygon(it, lotPolygon) }

        // The first anchor may overlap up to targetOverlap (0.09 by default), any later one only
        // up to maximumOverlap (0.015); both must fit the area and, with requireLot, keep all
        // corners in the lot.
        val acceptableIndex =
            if (boxes.isNotEmpty() && boxFits(boxes[0], area) && insideLot(0) && overlapWith(0) <= targetOverlap) 0
            else boxes.indices.firstOrNull { index ->
                boxFits(boxes[index], area) && insideLot(index) && overlapWith(index) <= maximumOverlap
            }
        // Fallback among anchors inside the lot: each unit of frame overflow costs 50, each unit
        // of overlap 100, and the index adds 0.001 so ties go to the earlier anchor.
        val containedIndex = boxes.indices
            .filter { insideLot(it) }
            .minByOrNull { index ->
                val box = boxes[index]
                val excessLeft = max(0.0, area.minX + 0.08 - box.minX)
                val excessRight = max(0.0, box.maxX - (area.maxX - 0.08))
                val excessBottom = max(0.0, area.minY + 0.08 - box.minY)
                val excessTop = max(0.0, box.maxY - (area.maxY - 0.08))
                (excessLeft + excessRight + excessBottom + excessTop) * 50.0 + overlapWith(index) * 100.0 + index * 0.001
            }
        // Last fallback, when no anchor keeps its corners inside the lot: least overlap regardless
        // of the frame. An empty anchor list reaches boxes[0] and throws
        // IndexOutOfBoundsException.
        val selected = acceptableIndex ?: containedIndex ?: run {
            boxes.indices.minByOrNull { index -> overlapWith(index) * 100.0 + index * 0.001 } ?: 0
        }
        reservedBoxes += boxes[selected]
        return anchors[selected]
    }


    /**
     * Unit vector from a vertex into the polygon, bisecting its corner. The sum of the unit
     * vectors toward both neighbours points into a convex corner and out of a reflex one; a probe
     * 0.05 along it decides, and the vector is flipped when the probe falls outside.
     */
    private fun inwardBisector(polygon: List<Point2>, reference: Point2, index: Int): Point2 {
        val point = polygon[index]
        val previous = polygon[(index - 1 + polygon.size) % polygon.size]
        val next = polygon[(index + 1) % polygon.size]
        val firstEdge = inwardBisectorUnit(point, previous)
        val secondEdge = inwardBisectorUnit(point, next)
        var x = firstEdge.x + secondEdge.x
        var y = firstEdge.y + secondEdge.y
        // Neighbours in opposite directions, as at a straight vertex, cancel out; the direction
        // toward reference replaces the sum.
        if (hypot(x, y) < 0.0000001) {
            x = reference.x - point.x
            y = reference.y - point.y
        }
        val length = hypot(x, y).coerceAtLeast(0.000000001)
        x /= length
        y /= length
        val probe = Point2(point.x + x * 0.05, point.y + y * 0.05)
        if (!pointInPolygon(probe, polygon)) {
            x = -x
            y = -y
        }
        return Point2(x, y)
    }

    /**
     * Unit vector from one point toward another; coincident points give the zero vector instead of
     * NaN.
     */
    private fun inwardBisectorUnit(from: Point2, to: Point2): Point2 {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val length = hypot(dx, dy).coerceAtLeast(0.000000001)
        return Point2(dx / length, dy / length)
    }

    /**
     * Resizes and repositions the PL title-block fields by handle in one fold over the specs. Each
     * field keeps its template entity, and only its text, insertion point and height change; extra
     * wrapped lines become new TEXT entities. Fields with blank values are left untouched by both
     * fitters.
     */
    private fun layoutPlVariableTexts(raw0: String, info: PlInfo): String {
        var start = raw0
        val items = buildList {
            if (info.raisonSociale.isNotBlank()) {
                var size = 14.6
                // 266.856 is the A24 cell width, 282.856, minus twice its padding of 8.
                var lines = wrapPlTextToLines(info.raisonSociale, 266.85583635160583, size)
                // Shrinks by 0.35 from 14.6 until at most two lines remain or 3.0 is reached, then
                // drops straight to 2.4; text still longer than two lines keeps the first line and
                // joins the rest into the second.
                while (lines.size > 2 && size > 3.0) {
                    size = (size - 0.35).coerceAtLeast(3.0)
                    lines = wrapPlTextToLines(info.raisonSociale, 266.85583635160583, size)
                }
                if (lines.size > 2) { size = 2.4; lines = wrapPlTextToLines(info.raisonSociale, 266.85583635160583, size) }
                val finalLines = if (lines.size <= 2) lines else listOf(lines.first(), lines.drop(1).joinToString(" "))
                val firstLine = finalLines.getOrElse(0) { "" }
                val secondLine = finalLines.getOrElse(1) { "" }
                // Writes both wrapped lines into A24 and 1124 of raw0, the input document, and the
                // fold starts from that result.
                start = replaceTextByHandleRequired(replaceTextByHandleRequired(raw0, "A24", firstLine), "1124", secondLine)
                // size becomes the starting height, so the single-line fitter only shrinks further
                // when the estimated width still exceeds the cell.
                add(PlFieldSpec(firstLine, "A24", Bounds(110272.2253281976, 182877.0, 110555.0811645492, 182910.0), size, DtTextAlign.LEFT, 2.4, 8.0))
                add(PlFieldSpec(secondLine, "1124", Bounds(110272.2253281976, 182855.0, 110555.0811645492, 182883.0), size, DtTextAlign.LEFT, 2.4, 8.0))
            }
            // Bounds are paper rectangles of the title-block cells; maxLines of 2 or 3 route these
            // fields to the wrapping fitter.
            add(PlFieldSpec(info.promoteur, "A23", Bounds(110555.0811645492, 182841.243, 110955.0608112317, 182928.575), 14.6, DtTextAlign.CENTER, 6.0, 10.0, 2))
            if (info.cellulaire.isNotBlank()) add(PlFieldSpec("CELL:${info.cellulaire}", "A08", Bounds(110272.2253281976, 182841.243, 110555.0811645492, 182861.5), 15.94626306406266, DtTextAlign.LEFT, 6.2, 8.0))
            add(PlFieldSpec(info.natureOccupation, "9D7", Bounds(110955.0608112317, 182841.243, 111139.305220152, 182928.575), 15.6, DtTextAlign.CENTER, 5.6, 7.0, 2))
            add(PlFieldSpec(info.natureActivite, "A2A", Bounds(111139.305220152, 182841.243, 111607.5053083233, 182928.575), 14.6, DtTextAlign.CENTER, 5.2, 10.0, 3))
            add(PlFieldSpec(info.ncc, "A07", Bounds(111607.5053083233, 182841.243, 111775.4181480234, 182928.575), 15.6, DtTextAlign.CENTER, 5.2, 7.0, 2))
            add(PlFieldSpec(info.quartier, "A2D", Bounds(110672.6473275269, 182627.032, 110912.5715556732, 182679.855), 15.0, DtTextAlign.CENTER, 5.2, 8.0, 2))
            add(PlFieldSpec(info.lieuDit, "A2B", Bounds(110912.5715556732, 182627.032, 111166.497075667, 182679.855), 15.0, DtTextAlign.CENTER, 5.2, 8.0, 2))
            // Short identifiers have no maxLines and are fitted on one line.
            add(PlFieldSpec(info.lot, "A28", Bounds(111166.497075667, 182679.855, 111284.7554524962, 182709.542), 17.0, DtTextAlign.CENTER, 5.0, 5.0))
            add(PlFieldSpec(info.ilot, "A27", Bounds(111284.7554524962, 182679.855, 111396.3068272779, 182709.542), 17.0, DtTextAlign.CENTER, 5.0, 5.0))
            add(PlFieldSpec(info.section, "A29", Bounds(111396.3068272779, 182679.855, 111517.860203079, 182709.542), 17.0, DtTextAlign.CENTER, 5.0, 5.0))
            add(PlFieldSpec(info.parcelle, "A2C", Bounds(111517.860203079, 182679.855, 111644.3866494315, 182709.542), 17.0, DtTextAlign.CENTER, 5.0, 5.0))
            add(PlFieldSpec(info.proprietaire, "A26", Bounds(110469.1749205795, 182431.379, 110912.5715556732, 182577.867), 15.0, DtTextAlign.CENTER, 5.4, 10.0, 3))
            val date = info.dateDresse.ifBlank { MdtDates.today() }
            // The same date text written into 9D5 earlier, now wrapped over up to two lines.
            add(PlFieldSpec("DRESSE, LE ${MdtDates.forPlTemplate(date)} PAR LE SERVICE", "9D5", Bounds(111166.497075667, 182627.032, 111775.4181480234, 182679.855), 13.75644591194466, DtTextAlign.LEFT, 5.4, 10.0, 2))
        }
        // Sans nombre de lignes, la valeur tient sur une seule ligne ; sinon elle est répartie sur plusieurs.
        return items.fold(start) { current, item ->
            val maxLines = item.maxLines
            if (maxLines == null) {
                fitPlSingleTextByHandle(
                    current,
                    item.handle,
                    item.value,
                    item.bounds,
                    item.initialHeight,
                    item.align,
                    item.minHeight,
                    item.padding
                )
            } else {
                fitWrapPlTextByHandle(
                    current,
                    item.handle,
                    item.value,
                    item.bounds,
                    item.initialHeight,
                    item.align,
                    maxLines,
                    item.minHeight,
                    item.padding
                )
            }
        }
    }

    // ======================================================
    // DT / PL
    // ======================================================

    // Rough width of a text in units of its height, per character class.
    private fun estimatePlTextUnits(text: String): Double {
        // Example: "LOT 12" sums 0.74 × 3 + 0.42 + 0.34 + 0.62 = 3.60 height units, since 1 counts
        // as narrow, and times 1.15 gives 4.14. The result is never below 0.6, even for an empty
        // string.
        return (text.fold(0.0) { acc, ch ->
            acc + when {
                ch == ' ' -> 0.42
                ch in "Iil1|" -> 0.34
                ch in "MWmw" -> 1.00
                ch in ".,:;'-_/\\" -> 0.34
                ch.isDigit() -> 0.62
                ch.isUpperCase() -> 0.74
                else -> 0.68
            }
        } * 1.15).coerceAtLeast(0.6)
    }

    /**
     * Greedy word wrap by estimated width, where maxUnits is how many height units fit on a line.
     * Example: a width of 266.86 at height 14.6 allows about 18.3 units. Blank text gives an empty
     * list.
     */
    private fun wrapPlTextToLines(text: String, availableWidth: Double, height: Double): List<String> {
        val clean = text.trim().replace(Regex("\\s+"), " ")
        if (clean.isBlank()) return emptyList()
        val maxUnits = (availableWidth / height.coerceAtLeast(1e-6)).coerceAtLeast(0.80)
        // Words wider than a whole line are split into line-sized chunks first, so only a single
        // character wider than a line can exceed maxUnits.
        val words = clean.split(' ').flatMap { word ->
            if (estimatePlTextUnits(word) <= maxUnits) listOf(word) else splitLongWord(maxUnits, word)
        }
        val lines = mutableListOf<String>()
        var cur = ""
        for (word in words) {
            val candidate = if (cur.isBlank()) word else "$cur $word"
            // The first word on a line is always accepted; later words are added while the joined
            // line stays within maxUnits.
            if (cur.isBlank() || estimatePlTextUnits(candidate) <= maxUnits) {
                cur = candidate
            } else {
                lines += cur
                cur = word
            }
        }
        if (cur.isNotBlank()) lines += cur
        return lines
    }

    /**
     * Splits a word character by character, starting a new chunk when the next character would
     * push the current one past maxUnits.
     */
    private fun splitLongWord(maxUnits: Double, word: String): List<String> {
        val out = mutableListOf<String>()
        var cur = ""
        for (ch in word) {
            val candidate = cur + ch
            if (cur.isNotEmpty() && estimatePlTextUnits(candidate) > maxUnits) {
                out += cur
                cur = ch.toString()
            } else {
                cur = candidate
            }
        }
        if (cur.isNotEmpty()) out += cur
        return out
    }

    /**
     * Places a one-line field in its cell at the smaller of baseHeight and the height at which the
     * estimated width fills the padded cell. Example: "LOT 12" (4.14 units) in A28, 118.26 wide
     * with padding 5, could reach 108.26 / 4.14 ≈ 26.1, so 17 is kept; the text is 70.4 wide and
     * starts 35.2 left of the cell centre. Blank text leaves the entity unchanged.
     */
    private fun fitPlSingleTextByHandle(
        raw: String,
        handle: String,
        text: String,
        cell: Bounds,
        baseHeight: Double,
        align: DtTextAlign,
        minHeight: Double,
        padding: Double
    ): String {
        val value = text.trim()
        if (value.isBlank()) return raw
        val availableWidth = (cell.width - 2.0 * padding).coerceAtLeast(1.0)
        val units = estimatePlTextUnits(value)
        var height = minOf(baseHeight, availableWidth / units)
        // When that height is below minHeight, the width-limited height is used instead, raised to
        // at least 3.8.
        if (height < minHeight) height = maxOf(3.8, availableWidth / units)
        val width = minOf(availableWidth, height * units)
        val x = when (align) {
            DtTextAlign.CENTER -> cell.cx - width / 2.0
            DtTextAlign.LEFT -> cell.minX + padding
        }
        // A baseline 0.35 heights below the cell centre centres the estimated glyph body
        // vertically.
        val y = cell.cy - height * 0.35
        return updateTextInsertionHeightAndYByHandle(raw, handle, x, y, height)
    }

    /**
     * Wraps a field onto up to maxLines lines inside its cell, shrinking the height in passes,
     * then writes line one into the template entity and adds one TEXT entity on PL_GABARIT per
     * further line. Lines are spaced 1.18 heights apart, and 8 units of cell height are kept free.
     */
    private fun fitWrapPlTextByHandle(
        raw: String,
        handle: String,
        text: String,
        cell: Bounds,
        baseHeight: Double,
        align: DtTextAlign,
        maxLines: Int,
        minHeight: Double,
        padding: Double
    ): String {
        val value = text.trim()
        if (value.isBlank()) return raw

        fun linesFor(height: Double): List<String> {
            val availableWidth = (cell.width - 2.0 * padding).coerceAtLeast(1.0)
            return wrapPlTextToLines(value, availableWidth, height)
        }

        var height = baseHeight
        var lines = linesFor(height)
        val availableHeight = (cell.height - 8.0).coerceAtLeast(1.0)
        // One iteration budget shared by both shrinking passes.
        var loop = 0
        // First pass: steps of 0.35 down to minHeight while there are too many lines or the
        // stacked lines are taller than the cell; stops after 100 iterations.
        while ((lines.size > maxLines || lines.size * height * 1.18 > availableHeight) && height > minHeight) {
            loop++
            if (loop > 100) break
            height = maxOf(minHeight, height - 0.35)
            lines = linesFor(height)
        }
        // Second pass: steps of 0.25 below minHeight, down to the larger of 2.8 and 55% of
        // minHeight, only while there are too many lines; stops when the shared counter passes
        // 160.
        while (lines.size > maxLines && height > maxOf(2.8, minHeight * 0.55)) {
            loop++
            if (loop > 160) break
            height = maxOf(maxOf(2.8, minHeight * 0.55), height - 0.25)
            lines = linesFor(height)
        }
        // Still too many lines: the height that stacks them into the cell, not below 2.4, is used
        // and the text rewrapped; the line count may still exceed maxLines.
        if (lines.size > maxLines) {
            height = minOf(height, (availableHeight / (lines.size * 1.18))).coerceAtLeast(2.4)
            lines = linesFor(height)
        }

        val lineStep = height * 1.18
        // Top baseline that centres the block on the cell. Example: three lines at height 10 are
        // 11.8 apart, so yTop = cy + 11.8 − 3.5 = cy + 8.3, and the baselines sit at cy + 8.3, cy
        // − 3.5 and cy − 15.3.
        val yTop = cell.cy + ((lines.size - 1) * lineStep) / 2.0 - height * 0.35
        var out = raw
        lines.forEachIndexed { index, line ->
            val availableWidth = (cell.width - 2.0 * padding).coerceAtLeast(1.0)
            val width = minOf(availableWidth, estimatePlTextUnits(line) * height)
            val x = when (align) {
                DtTextAlign.CENTER -> cell.cx - width / 2.0
                DtTextAlign.LEFT -> cell.minX + padding
            }
            val y = yTop - index * lineStep
            if (index == 0) {
                out = replaceTextByHandleRequired(out, handle, line)
                out = updateTextInsertionHeightAndYByHandle(out, handle, x, y, height)
            } else {
                // Extra lines are new entities in the ROMANC style; finalizeAutocadDxf later gives
                // them handles.
                out = injectEntityString(out, dxfText("PL_GABARIT", Point2(x, y), line, height, style = "ROMANC"))
            }
        }
        return out
    }

    /**
     * Updates the first 10, 20 and 40 groups that follow the handle's code 5, up to the next 0, so
     * those groups must come after the handle in the entity. The search advances one line at a
     * time, and a missing handle or group throws.
     */
    private fun updateTextInsertionHeightAndYByHandle(raw: String, handle: String, x: Double, y: Double, height: Double): String {
        val lines = normaliseDxf(raw).split('\n').toMutableList()
        var i = 0
        var xDone = false
        var yDone = false
        var hDone = false
        while (i + 1 < lines.size) {
            if (lines[i].trim() == "5" && lines[i + 1].trim().equals(handle, ignoreCase = true)) {
                i += 2
                while (i + 1 < lines.size && lines[i].trim() != "0") {
                    when (lines[i].trim()) {
                        "10" -> if (!xDone) { lines[i + 1] = fmt(x); xDone = true }
                        "20" -> if (!yDone) { lines[i + 1] = fmt(y); yDone = true }
                        "40" -> if (!hDone) { lines[i + 1] = fmt(height); hDone = true }
                    }
                    i += 2
                }
                if (!xDone || !yDone || !hDone) error("TEXT officiel $handle incomplet : X/Y/hauteur introuvable.")
                return lines.joinToString("\n")
            }
            i++
        }
        error("HANDLE officiel $handle introuvable pendant la mise en page PL.")
    }

    /**
     * Tests whether a label's estimated box, rotated about p, lies within the frame shrunk by
     * max(safety, 0.9 × height). The box reaches 0.32 heights below p and 1.12 above, with a half
     * length of 0.43 heights per character, counting at most 80. Example: "125" at 0.40 has a half
     * length of 0.516 and an inset of 0.36.
     */
    private fun dtLabelFitsFrame(
        text: String,
        p: Point2,
        height: Double,
        rotationDegrees: Double,
        frame: Bounds,
        safety: Double
    ): Boolean {
        val clean = text.trim()
        if (clean.isBlank() || !contains(frame, p)) return false
        val inset = max(safety, 0.9 * height)
        val usable = Bounds(frame.minX + inset, frame.minY + inset, frame.maxX - inset, frame.maxY - inset)
        if (usable.width <= 0.0 || usable.height <= 0.0) return false
        val rad = Math.toRadians(rotationDegrees)
        val ux = cos(rad)
        val uy = sin(rad)
        val vx = -uy
        val vy = ux
        val halfLong = max(height * 0.40, clean.length.coerceAtMost(80) * height * 0.43)
        val down = height * 0.32
        val up = height * 1.12
        val corners = arrayOf(
            Point2(p.x - ux * halfLong - vx * down, p.y - uy * halfLong - vy * down),
            Point2(p.x - ux * halfLong + vx * up, p.y - uy * halfLong + vy * up),
            Point2(p.x + ux * halfLong - vx * down, p.y + uy * halfLong - vy * down),
            Point2(p.x + ux * halfLong + vx * up, p.y + uy * halfLong + vy * up)
        )
        return corners.all { contains(usable, it) }
    }

    /**
     * All-or-nothing variant for PL labels: returns the trimmed text when its estimated box fits
     * inside the frame less max(1.2, 0.14 × height), else an empty string. The box extends 0.58 of
     * the estimated width on each side, 16% wider than the estimate.
     */
    private fun clipPlanLabelText(text: String, p: Point2, height: Double, rotationDegrees: Double, frame: Bounds): String {
        val clean = text.trim()
        if (clean.isBlank() || !contains(frame, p)) return ""
        val rad = Math.toRadians(rotationDegrees)
        val ux = cos(rad)
        val uy = sin(rad)
        val vx = -uy
        val vy = ux
        val textWidth = estimatePlTextUnits(clean) * height
        val down = height * 0.30
        val up = height * 1.15
        val safety = max(1.2, height * 0.14)
        val halfWidth = textWidth * 0.58
        val corners = arrayOf(
            Point2(p.x - ux * halfWidth - vx * down, p.y - uy * halfWidth - vy * down),
            Point2(p.x - ux * halfWidth + vx * up, p.y - uy * halfWidth + vy * up),
            Point2(p.x + ux * halfWidth - vx * down, p.y + uy * halfWidth - vy * down),
            Point2(p.x + ux * halfWidth + vx * up, p.y + uy * halfWidth + vy * up)
        )
        val usable = Bounds(frame.minX + safety, frame.minY + safety, frame.maxX - safety, frame.maxY - safety)
        return if (corners.all { contains(usable, it) }) clean else ""
    }

    /**
     * The selected lot outline is preferred when it has three or more points; otherwise the borne
     * coordinates are used, in list order.
     */
    private fun resolvedLot(bornes: List<Borne>, selected: SelectedLotData?): List<Point2> {
        return selected?.lot
            ?.takeIf { it.size >= 3 }
            ?: bornes.map { Point2(it.x, it.y) }
    }


    /**
     * Same choice as resolvedLot but as Borne records: selected points are numbered from 1 and
     * take the selected lot's UTM zone and northern flag; otherwise bornes is returned unchanged.
     */
    internal fun resolvedBornes(bornes: List<Borne>, selected: SelectedLotData?): List<Borne> {
        val lot = selected?.lot?.takeIf { it.size >= 3 } ?: return bornes
        return lot.mapIndexed { index, point ->
            Borne(
                id = index + 1,
                x = point.x,
                y = point.y,
                utmZone = selected.utmZone,
                northern = selected.northern
            )
        }
    }




    // ======================================================
    // DT — mapping officiel des TEXT / MTEXT
    // ======================================================

    private fun layoutDtFixedTexts(raw: String): String {
        var out = raw

        // 4AF is refitted into a fixed cell, left-aligned and at most 0.25 high; F7 receives a
        // fixed caption.
        out = fitDtTextByHandleRequired(out, "4AF", Bounds(9.62, 25.58, 11.60, 26.06), DtTextAlign.LEFT, 0.25, 0.10)
        out = replaceTextByHandleRequired(out, "F7", "Contenance :")

        // Hectare, are and centiare values: each is fitted into a 0.96-wide cell for its height,
        // then re-anchored with horizontal centre justification at its X and Y 20.76, which
        // replaces the fitted insertion point but keeps the height.
        listOf("4B6" to 15.20, "4B7" to 16.90, "4B8" to 18.50).forEach { (h, x) ->
            out = fitDtTextByHandleRequired(out, h, Bounds(x - 0.48, 20.50, x + 0.48, 21.15), DtTextAlign.CENTER, 0.45, 0.05)
            out = alignTextByHandleRequired(out, h, x, 20.76)
        }

        return injectEntityString(
            out,
            buildString {
                // Unit captions are added 0.65 to the right of each value.
                listOf("ha" to 15.85, "a" to 17.55, "ca" to 19.15).forEach { (unit, x) ->
                    append(dxfText("RENSEIGNEMENTS_PREDEFINIS", Point2(x, 20.76), unit, 0.30, style = "DUTCHI"))
                }
            }
        )
    }

    /**
     * Up to four bornes fill the template's fixed table cells; more bornes remove the COORDONNEES
     * layer and draw a new table on it.
     */
    private fun fillCoordinateTable(raw: String, bornes: List<Borne>, topo: TopometryResult): String =
        if (bornes.size <= 4) {
            val rows = listOf(
                listOf("4D4", "4D5", "4D6", "4D7", "4D8"),
                listOf("4D9", "4DA", "4DB", "4DC", "4DD"),
                listOf("4DE", "4DF", "4E0", "4E1", "4E2"),
                listOf("4E3", "4E4", "4E5", "4E6", "4E7")
            )
            var out = raw
            // All 24 cells are blanked first, so rows beyond the borne count stay empty.
            coordinateDataHandles.forEach { h -> out = replaceTextByHandleRequired(out, h, "") }
            bornes.forEachIndexed { i, b ->
                val h = rows[i]
                out = replaceTextByHandleRequired(out, h[0], "B${i + 1}")
                out = replaceTextByHandleRequired(out, h[1], fmt(b.x))
                out = replaceTextByHandleRequired(out, h[2], fmt(b.y))
                out = replaceTextByHandleRequired(out, h[3], fmt(topo.anglesGon[i].toDouble()))
                out = replaceTextByHandleRequired(out, h[4], fmt(topo.distances[i].toDouble()))
            }
            // The closing row repeats B1 with its coordinates and angle, without a distance.
            val first = bornes.first()
            out = replaceTextByHandleRequired(out, "4E8", "B1")
            out = replaceTextByHandleRequired(out, "4E9", fmt(first.x))
            out = replaceTextByHandleRequired(out, "4EA", fmt(first.y))
            out = replaceTextByHandleRequired(out, "4EB", fmt(topo.anglesGon.first().toDouble()))
            out
        } else {
            // The template table is removed by layer and a generated one drawn in its place.
            injectEntityString(
                removeEntities(raw, setOf("COORDONNEES")),
                buildCoordinateTableDynamic(bornes, topo)
            )
        }

    // Coordinate-table drawing, lot-fit check, role-text cleanup, and the convex hull,
    // centroid and interior-point helpers.
    private fun buildCoordinateTableDynamic(
        bornes: List<Borne>,
        topo: TopometryResult
    ): String {
        // Draws the table as LINE and TEXT entities: one row per borne plus a closing row that
        // repeats B1, split into side-by-side subtables of at most 29 rows that share the width of
        // the template table. Distances sit half a row lower, between the two bornes they join.
        val sb = StringBuilder()

        val rowHeight = 0.8

        /*
         * Colonnes :
         *   Bornes          21.51 -> 23.01
         *   X               23.01 -> 26.11
         *   Y               26.11 -> 29.21
         *   Angles          29.21 -> 31.71
         *   Distances       31.71 -> 34.01
         *
         * L'en-tête occupe Y = 24.91 -> 25.91, les lignes descendent ensuite de 0.8 en 0.8.
         */
        val tableX = doubleArrayOf(21.51, 23.01, 26.11, 29.21, 31.71, 34.01)
        val tableTop = 25.91
        val headerBottom = 24.91
        // floor(29.7) = 29 rows per subtable.
        val maxRowsPerSubtable = max(1, floor(29.7).toInt())

        val totalRows = bornes.size + 1
        // Example: 40 bornes need 41 rows, so two subtables, each half of the 12.5-unit width; 10
        // bornes need 11 rows and one subtable.
        val subtableCount = max(1, ceil(totalRows.toDouble() / maxRowsPerSubtable).toInt())

        val fullTableWidth = tableX.last() - tableX.first()
        val subtableWidth = fullTableWidth / subtableCount
        val subtableStep = subtableWidth / fullTableWidth
        // Text scale from the subtable width: one subtable gives min(1, 1.55) = 1 and heights of
        // 0.18; two give 1.55 × 0.5 = 0.775 and heights of about 0.14; the 0.46 floor applies from
        // four subtables on.
        val totalWidthScaleRaw = max(0.46, min(1.0, 1.55 * subtableStep))
        val headerTextHeight = max(0.1, totalWidthScaleRaw * 0.18)
        val bodyTextHeight = max(0.095, totalWidthScaleRaw * 0.18)

        for (sub in 0 until subtableCount) {
            val startRow = sub * maxRowsPerSubtable
            val endRow = min(totalRows, startRow + maxRowsPerSubtable)
            val rows = endRow - startRow

            if (rows <= 0) continue

            val xOffset = tableX.first() + sub * subtableWidth
            // Column edges of this subtable, shrunk by subtableStep and shifted by one subtable
            // width per index.
            val localX = tableX.map { x -> xOffset + (x - tableX.first()) * subtableStep }

            // Example: 29 rows end at 24.91 − 29 × 0.8 = 1.71.
            val gridBottom = headerBottom - rows * rowHeight

            /* ---- Grille physique ---- */
            sb.buildCoordinateTableDynamicLine(Point2(localX[0], tableTop), Point2(localX[5], tableTop))

            sb.buildCoordinateTableDynamicLine(Point2(localX[0], headerBottom), Point2(localX[5], headerBottom))

            for (r in 1..rows) {
                val rowY = headerBottom - r * rowHeight
                // Row lines stop at the distance column; that column gets its own lines half a row
                // lower.
                sb.buildCoordinateTableDynamicLine(Point2(localX[0], rowY), Point2(localX[4], rowY))
                // La colonne des distances est décalée d'une demi-ligne, uniquement pour les bornes réelles.
                if (startRow + r - 1 < bornes.size) {
                    val distY = rowY - 0.4
                    sb.buildCoordinateTableDynamicLine(Point2(localX[4], distY), Point2(localX[5], distY))
                }
            }

            // The first five column edges run the full height; the right edge is drawn separately.
            for (x in 0 until 5) {
                sb.buildCoordinateTableDynamicLine(Point2(localX[x], tableTop), Point2(localX[x], gridBottom))
            }

            // Le bord droit s'arrête sous la dernière cellule de distance.
            val visibleBorneCount = (startRow until endRow).count { it < bornes.size }

            // Example: 10 bornes in one subtable end the right edge at 24.91 − 8 − 0.4 = 16.51.
            val distanceBottom = if (visibleBorneCount > 0) {
                headerBottom - visibleBorneCount * rowHeight - 0.4
            } else {
                headerBottom
            }

            sb.buildCoordinateTableDynamicLine(Point2(localX[5], tableTop), Point2(localX[5], distanceBottom))

            /* ---- Textes compacts : un texte ne dépasse jamais sa cellule ---- */
            val headers = listOf("BORNES", "X", "Y", "ANGLES", "DISTANCES")
            headers.forEachIndexed { i, title ->
                val scaleHeader = if (i == 1 || i == 2) {
                    max(0.12, totalWidthScaleRaw * 0.20)
                } else {
                    headerTextHeight
                }

                sb.buildCoordinateTableDynamicTextInCell(title, Bounds(localX[i], headerBottom, localX[i + 1], tableTop), scaleHeader)
            }

            for (r in startRow until endRow) {
                val localRow = r - startRow
                // The closing row, r = bornes.size, wraps to index 0 and is labelled B1.
                val borneIndex = r % bornes.size
                val top = headerBottom - localRow * rowHeight
                val bottom = headerBottom - (localRow + 1) * rowHeight

                sb.buildCoordinateTableDynamicTextInCell("B${borneIndex + 1}", Bounds(localX[0], bottom, localX[1], top), bodyTextHeight)

                if (r < bornes.size) {
                    val b = bornes[borneIndex]

                    sb.buildCoordinateTableDynamicTextInCell(fmt(b.x), Bounds(localX[1], bottom, localX[2], top), bodyTextHeight)
                    sb.buildCoordinateTableDynamicTextInCell(fmt(b.y), Bounds(localX[2], bottom, localX[3], top), bodyTextHeight)
                    sb.buildCoordinateTableDynamicTextInCell(fmt(topo.anglesGon[borneIndex]), Bounds(localX[3], bottom, localX[4], top), bodyTextHeight)

                    // La distance est placée entre deux bornes, décalée d'une demi-ligne.
                    val distTop = if (localRow == 0) headerBottom else top - 0.4
                    // The first distance cell starts at the header and is 1.2 units tall; later
                    // ones are 0.8 tall and shifted down 0.4, so each straddles two borne rows.
                    val distBottom = bottom - 0.4
                    sb.buildCoordinateTableDynamicTextInCell(
                        fmt(topo.distances[borneIndex]),
                        Bounds(localX[4], distBottom, localX[5], distTop),
                        bodyTextHeight
                    )
                } else {
                    // Ligne de fermeture : retour à la première borne, sans distance.
                    val b = bornes.first()

                    sb.buildCoordinateTableDynamicTextInCell(fmt(b.x), Bounds(localX[1], bottom, localX[2], top), bodyTextHeight)
                    sb.buildCoordinateTableDynamicTextInCell(fmt(b.y), Bounds(localX[2], bottom, localX[3], top), bodyTextHeight)
                    sb.buildCoordinateTableDynamicTextInCell(fmt(topo.anglesGon.first()), Bounds(localX[3], bottom, localX[4], top), bodyTextHeight)
                }
            }
        }

        return sb.toString()
    }

    /**
     * Every table line goes on COORDONNEES, the layer removed before this table is drawn.
     */
    private fun StringBuilder.buildCoordinateTableDynamicLine(p1: Point2, p2: Point2) {
        append(dxfLine("COORDONNEES", p1, p2))
    }

    /**
     * Fits the text to its cell width with a minimum height of 0.10, centres it horizontally by
     * estimated width and puts the baseline 0.35 heights below the cell centre.
     */
    private fun StringBuilder.buildCoordinateTableDynamicTextInCell(
        text: String,
        bounds: Bounds,
        maxHeight: Double
    ) {
        val h = fitDtTextHeight(text, maxHeight, bounds.width, minHeight = 0.10)
        val w = estimateDtVisualTextWidth(text, h)

        val x = bounds.cx - w / 2.0
        val y = bounds.cy - h * 0.35

        append(
            dxfText(
                "COORDONNEES",
                Point2(x, y),
                text,
                h,
                style = "ROMANC"
            )
        )
    }

    /**
     * Throws IllegalStateException when the points' bounding box exceeds fillRatio of the window,
     * naming a denominator rounded up to a multiple of 50. Example: a lot 120 wide against a
     * 95.25-wide window at 1/500 gives 120 / 85.725 ≈ 1.40 and suggests 1/700.
     */
    private fun ensureLotFits(
        points: List<Point2>,
        frameInner: Bounds,
        scaleDenominator: Int,
        context: String,
        fillRatio: Double = 0.90
    ) {
        val b = pointsBounds(points)
        val scaleX = b.width / (frameInner.width * fillRatio)
        val scaleY = b.height / (frameInner.height * fillRatio)
        val overflow = max(scaleX, scaleY)

        // The tolerance above 1.0 keeps rounding noise from rejecting a lot that fits exactly.
        if (overflow > 1.000000001) {
            val suggested = (ceil(scaleDenominator * overflow / 50.0).toInt() * 50)

            error(
                "$context : le lot ne tient pas à l'échelle 1/$scaleDenominator. " +
                    "Échelle minimale conseillée : 1/$suggested."
            )
        }
    }

    /**
     * Like cleanCadLabel, but also collapses whitespace and accepts the role in any case, with Î
     * read as I.
     */
    private fun cadRoleText(raw: String, role: String): String {
        val clean = raw.trim().replace(Regex("\\s+"), " ")
        val roleNormalized = role.uppercase(Locale.ROOT).replace('Î', 'I')

        val withoutPrefix = when (roleNormalized) {
            "LOT" -> clean.replace(Regex("(?i)^\\s*LOT\\s*:?\\s*"), "")
            "ILOT" -> clean.replace(Regex("(?i)^\\s*(?:ILOT|ÎLOT)\\s*:?\\s*"), "")
            else -> clean
        }

        return withoutPrefix.take(40)
    }

    /**
     * Convex hull by the monotone chain: points deduplicated at five decimals, sorted by X then Y,
     * lower and upper chains built with collinear points dropped. Vertices come out
     * counter-clockwise; two or fewer distinct points are returned as they are.
     */
    private fun convexHull(points: List<Point2>): List<Point2> {
        val unique = points
            .distinctBy { "%.5f,%.5f".format(Locale.US, it.x, it.y) }
            .sortedWith(compareBy<Point2>({ it.x }, { it.y }))

        if (unique.size <= 2) return unique

        fun cross(o: Point2, a: Point2, b: Point2): Double =
            (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

        val lower = mutableListOf<Point2>()

        for (p in unique) {
            while (
                lower.size >= 2 &&
                cross(lower[lower.size - 2], lower[lower.size - 1], p) <= 1e-9
            ) {
                lower.removeAt(lower.lastIndex)
            }

            lower.add(p)
        }

        val upper = mutableListOf<Point2>()

        for (p in unique.asReversed()) {
            while (
                upper.size >= 2 &&
                cross(upper[upper.size - 2], upper[upper.size - 1], p) <= 1e-9
            ) {
                upper.removeAt(upper.lastIndex)
            }

            upper.add(p)
        }

        return (lower.dropLast(1) + upper.dropLast(1)).distinct()
    }

    /**
     * Area centroid by the shoelace formula, where a is twice the signed area, so dividing the
     * sums by 3a gives the centroid. Empty input gives the origin; fewer than three points or a
     * near-zero area give the vertex average.
     */
    private fun polygonCentroidSafe(poly: List<Point2>): Point2 {
        if (poly.isEmpty()) return Point2(0.0, 0.0)
        if (poly.size < 3) return Point2(poly.map { it.x }.average(), poly.map { it.y }.average())

        var a = 0.0
        var cx = 0.0
        var cy = 0.0

        for (i in poly.indices) {
            val p1 = poly[i]
            val p2 = poly[(i + 1) % poly.size]
            val cross = p1.x * p2.y - p2.x * p1.y
            a += cross
            cx += (p1.x + p2.x) * cross
            cy += (p1.y + p2.y) * cross
        }

        if (abs(a) < 1e-9) return Point2(poly.map { it.x }.average(), poly.map { it.y }.average())

        val f = a * 3.0
        return Point2(cx / f, cy / f)
    }

    /**
     * Shortest distance from p to any edge, including the closing edge.
     */
    private fun polygonBoundaryDistance(p: Point2, poly: List<Point2>): Double {
        if (poly.size < 2) return 0.0
        var best = pointSegmentDistance(p, poly[0], poly[1 % poly.size])

        for (i in 1 until poly.size) {
            best = min(best, pointSegmentDistance(p, poly[i], poly[(i + 1) % poly.size]))
        }

        return best
    }

    /**
     * Approximates the interior point farthest from the boundary with a 13 × 13 grid search
     * repeated four times, each round recentred on the best point with a window 2/5 the size of
     * the previous one. Example: a 100-wide hull is searched over windows 100, 40, 16 and 6.4
     * wide.
     */
    private fun bestInteriorPoint(poly: List<Point2>): Point2 {
        if (poly.size < 3) return polygonCentroidSafe(poly)

        val b = pointsBounds(poly)
        var best = polygonCentroidSafe(poly)

        // If the centroid lies outside, as in a concave shape, the first vertex is the seed; its
        // score is 0, so any interior grid point replaces it.
        if (!pointInPolygon(best, poly)) best = poly.first()

        var bestScore = polygonBoundaryDistance(best, poly)
        var local = b
        val grid = 13
        val rounds = 4

        // Recherche sur grille, resserrée autour du meilleur point à chaque passe.
        repeat(rounds) {
            for (i in 0 until grid) {
                for (j in 0 until grid) {
                    val p = Point2(
                        local.minX + (local.maxX - local.minX) * (i + 0.5) / grid,
                        local.minY + (local.maxY - local.minY) * (j + 0.5) / grid
                    )

                    if (!pointInPolygon(p, poly)) continue

                    val score = polygonBoundaryDistance(p, poly)

                    if (score > bestScore) {
                        bestScore = score
                        best = p
                    }
                }
            }

            val spanX = max(1e-6, (local.maxX - local.minX) / 5.0)
            val spanY = max(1e-6, (local.maxY - local.minY) / 5.0)

            local = Bounds(
                best.x - spanX,
                best.y - spanY,
                best.x + spanX,
                best.y + spanY
            )
        }

        return best
    }

    // Groups ilot labels into placements and holds the geometry helpers for choosing centred
    // positions, testing polygons and clipping segments against rectangles.
    private fun buildIlotPlacements(labels: List<IdentificationLabel>): List<IlotPlacement> {
        // A group of same-text ilot labels; its centre is the mean of its sample points,
        // recomputed on each call.
        data class Seed(
            val text: String,
            val samples: MutableList<Point2>
        ) {
            fun center(): Point2 = Point2(samples.map { it.x }.average(), samples.map { it.y }.average())
        }

        val seeds = mutableListOf<Seed>()
        // Ilot labels only; each text is cleaned by cadRoleText and blank ones are skipped.
        labels.filter { it.role.uppercase(Locale.ROOT).replace('Î', 'I') == "ILOT" }.forEach { label ->
            val value = cadRoleText(label.text, "ILOT")
            if (value.isBlank()) return@forEach
            // Labels with the same text close to an existing seed are merged into it
            val nearSeed = seeds.firstOrNull { seed ->
                seed.text.equals(value, true) &&
                    hypot(seed.center().x - label.point.x, seed.center().y - label.point.y) <= 35.0
            }
            // The label joins the first seed with the same text, ignoring case, whose current
            // centre lies within 35 world units; otherwise it starts a new seed.
            if (nearSeed != null) nearSeed.samples += label.point else seeds += Seed(value, mutableListOf(label.point))
        }
        if (seeds.isEmpty()) return emptyList()

        val centers = seeds.map { it.center() }
        // Distinct non-blank LOT label positions, deduplicated at three decimals; only an exact
        // upper-case LOT role counts here.
        val lotPoints = labels
            .filter { it.role.uppercase(Locale.ROOT) == "LOT" && cadRoleText(it.text, "LOT").isNotBlank() }
            .map { it.point }
            .distinctBy { "%.3f,%.3f".format(Locale.US, it.x, it.y) }

        // Each lot is assigned to its nearest ilot center, together with that distance
        val lotsByIlot = MutableList(seeds.size) { mutableListOf<Pair<Point2, Double>>() }
        lotPoints.forEach { lot ->
            val index = centers.indices.minByOrNull { index ->
                hypot(lot.x - centers[index].x, lot.y - centers[index].y)
            } ?: return@forEach
            lotsByIlot[index].add(lot to hypot(lot.x - centers[index].x, lot.y - centers[index].y))
        }

        return seeds.indices.map { index ->
            val center = centers[index]
            val nearestOtherIlot = centers.indices
                .filter { it != index }
                .minOfOrNull { hypot(center.x - centers[it].x, center.y - centers[it].y) }
            // Lots assigned to this ilot, nearest first; the middle element gives the median
            // distance.
            val ranked = lotsByIlot[index].sortedBy { it.second }
            val median = ranked.getOrNull(ranked.size / 2)?.second ?: 0.0
            // Search radius: 2.35 times the median, at least 45, at most 0.68 of the distance to
            // the nearest other ilot but still at least 45, and never above 190. Example: a median
            // of 30 gives 70.5; with another ilot 80 away the cap is 54.4.
            var maxRadius = maxOf(45.0, median * 2.35)
            if (nearestOtherIlot != null) maxRadius = minOf(maxRadius, maxOf(45.0, nearestOtherIlot * 0.68))
            maxRadius = minOf(maxRadius, 190.0)

            var candidates = ranked.filter { it.second <= maxRadius }.map { it.first }
            // Fewer than three lots in range: up to ten nearest within min(120, 0.72 × the nearest
            // other ilot) are used instead.
            if (candidates.size < 3) {
                val fallbackRadius = minOf(120.0, nearestOtherIlot?.times(0.72) ?: 120.0)
                candidates = ranked.filter { it.second <= fallbackRadius }.take(10).map { it.first }
            }

            val hull = convexHull(candidates)
            // Placement by candidate count: the most interior point of a hull of three or more
            // vertices, the mean of two or more lots, the single lot, or the label centre when
            // none.
            val rawMass = when {
                hull.size >= 3 -> bestInteriorPoint(hull)
                candidates.size >= 2 -> Point2(candidates.map { it.x }.average(), candidates.map { it.y }.average())
                candidates.size == 1 -> candidates.first()
                else -> center
            }
            // The computed position may move away from the label center only by a bounded shift
            val maxShift = minOf(150.0, nearestOtherIlot?.times(0.58) ?: 150.0).coerceAtLeast(35.0)
            val shift = hypot(rawMass.x - center.x, rawMass.y - center.y)
            val computed = when {
                // Example: with another ilot 80 away, maxShift is min(150, 46.4) = 46.4, so a raw
                // point 60 from the centre is pulled back along the same line to 46.4.
                shift > maxShift && shift > 1e-9 -> {
                    val ratio = maxShift / shift
                    Point2(center.x + (rawMass.x - center.x) * ratio, center.y + (rawMass.y - center.y) * ratio)
                }
                else -> rawMass
            }
            // original keeps the label centre and anchor the computed position; the hull is passed
            // on as the support polygon.
            IlotPlacement(seeds[index].text, center, computed, hull)
        }
    }

    /**
     * Tries the preferred point and its eight neighbours one step away in X, Y or both, and
     * returns the one centeredScore rates highest; maxByOrNull keeps the first of equal scores, so
     * the preferred point wins ties.
     */
    private fun chooseCenteredIlotPosition(
        preferred: Point2,
        frame: Bounds,
        radius: Double,
        allowedPolygon: List<Point2>?,
        textCenters: List<Point2>,
        step: Double
    ): Point2 {
        val candidates = listOf(
            0.0 to 0.0,
            0.0 to step, step to 0.0, -step to 0.0, 0.0 to -step,
            step to step, -step to step, step to -step, -step to -step
        ).map { (dx, dy) -> Point2(preferred.x + dx, preferred.y + dy) }
        return candidates.maxByOrNull { candidate ->
            centeredScore(frame, radius, allowedPolygon, textCenters, preferred, candidate)
        } ?: preferred
    }

    /**
     * Score for a candidate ilot centre: the smaller of its frame clearance beyond radius and 0.75
     * × its distance to the support polygon's edge, plus a capped bonus for distance from lot
     * numbers, minus 1.8 per unit moved from preferred.
     */
    private fun centeredScore(
        frame: Bounds,
        radius: Double,
        allowedPolygon: List<Point2>?,
        textCenters: List<Point2>,
        preferred: Point2,
        candidate: Point2
    ): Double {
        // Frame clearance after the circle's radius; a negative value means the circle crosses the
        // frame.
        val safeMargin = minOf(candidate.x - frame.minX, frame.maxX - candidate.x, candidate.y - frame.minY, frame.maxY - candidate.y) - radius
        // Leaving the frame or the allowed polygon is penalised far below any valid score
        if (safeMargin < 0.0) return safeMargin - 1_000_000_000.0
        val boundaryScore = if (allowedPolygon != null && allowedPolygon.size >= 3) {
            // A candidate outside the support polygon scores −100,000,000; without a polygon of
            // three points the boundary term is 99, leaving frame clearance as the first term.
            if (!pointInPolygon(candidate, allowedPolygon)) return -100_000_000.0
            polygonBoundaryDistance(candidate, allowedPolygon)
        } else {
            99.0
        }
        // Clearance from the nearest lot number beyond radius + 0.22; 99 when there are none, and
        // capped at 0.45 below.
        val textClearance = textCenters.minOfOrNull { hypot(candidate.x - it.x, candidate.y - it.y) - (radius + 0.22) } ?: 99.0
        val centerDistance = hypot(candidate.x - preferred.x, candidate.y - preferred.y)
        // Example: frame clearance 0.5, boundary distance 2.0, text clearance 0.3 and a move of
        // 0.18 give min(0.5, 1.5) + 0.3 × 0.35 − 0.324 = 0.281.
        return minOf(safeMargin, boundaryScore * 0.75) + min(0.45, textClearance) * 0.35 - centerDistance * 1.8
    }

    /**
     * Bounding box of a point list; minOf throws on an empty list, and every caller in this object
     * first requires three points.
     */
    private fun pointsBounds(points: List<Point2>): Bounds = Bounds(
        points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y }
    )

    /**
     * Even-odd ray casting toward +X: each edge crossing the horizontal through point flips the
     * result. Polygons with fewer than three vertices contain nothing, and a point lying on an
     * edge may count as either side.
     */
    private fun pointInPolygon(point: Point2, polygon: List<Point2>): Boolean {
        if (polygon.size < 3) return false
        var inside = false
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            if ((a.y > point.y) != (b.y > point.y)) {
                val denominator = if (abs(b.y - a.y) > 1e-15) b.y - a.y else 1e-15
                val xCross = (b.x - a.x) * (point.y - a.y) / denominator + a.x
                if (point.x < xCross) inside = !inside
            }
            j = i
        }
        return inside
    }

    /**
     * Inclusive on all four sides.
     */
    private fun contains(outer: Bounds, point: Point2): Boolean {
        return point.x >= outer.minX && point.x <= outer.maxX && point.y >= outer.minY && point.y <= outer.maxY
    }

    /**
     * Distance from p to segment a-b: the projection parameter is clamped to 0..1 so points beyond
     * the ends measure to the nearer endpoint; a zero-length segment measures to a.
     */
    private fun pointSegmentDistance(p: Point2, a: Point2, b: Point2): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len = dx * dx + dy * dy
        if (len <= 1e-18) return hypot(p.x - a.x, p.y - a.y)
        val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / len).coerceIn(0.0, 1.0)
        return hypot(p.x - (a.x + dx * t), p.y - (a.y + dy * t))
    }

    /**
     * Cuts segment a-b around each protected rectangle in turn and drops pieces shorter than 1e-8.
     */
    private fun subtractProtectedSegments(a: Point2, b: Point2, protected: List<Bounds>): List<Pair<Point2, Point2>> {
        var parts = listOf(a to b)
        protected.forEach { zone ->
            parts = parts.flatMap { (p, q) -> subtractRect(p, q, zone) }
        }
        return parts.filter { hypot(it.second.x - it.first.x, it.second.y - it.first.y) > 1e-8 }
    }

    /**
     * Removes the part of a-b inside r. Example: if r covers parameters 0.3 to 0.6, the pieces
     * 0..0.3 and 0.6..1 remain; a segment wholly inside gives nothing, and one that misses r is
     * returned whole.
     */
    private fun subtractRect(a: Point2, b: Point2, r: Bounds): List<Pair<Point2, Point2>> {
        val interval = clipInterval(a, b, r) ?: return listOf(a to b)
        val t0 = interval.first
        val t1 = interval.second
        if (t0 <= 0.0 && t1 >= 1.0) return emptyList()
        val out = mutableListOf<Pair<Point2, Point2>>()
        if (t0 > 1e-9) out += a to pointAt(a, b, t0)
        if (t1 < 0.999999999) out += pointAt(a, b, t1) to b
        return out
    }

    private fun pointAt(a: Point2, b: Point2, t: Double): Point2 {
        return Point2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
    }

    // This part of the TemplateV2ProductionEngine object holds the geometry helpers
    // (clipping and hatch segments) and the DXF text helpers that centre, fit and size
    // text inside a table cell, plus the north-arrow line builder.
    // Members used here that are declared elsewhere in the object: dxfLine, normaliseDxf, fmt, Bounds.
    // Liang-Barsky clipping: returns the parameter interval of segment a-b that lies inside r.
    private fun clipInterval(a: Point2, b: Point2, r: Bounds): Pair<Double, Double>? {
        var t0 = 0.0
        var t1 = 1.0
        val dx = b.x - a.x
        val dy = b.y - a.y
        fun step(p: Double, q: Double): Boolean {
            // Parallel to this edge: kept only if the start lies on the inner side.
            if (abs(p) < 1e-15) return q >= 0.0
            val t = q / p
            if (p < 0.0) {
                if (t > t1) return false
                if (t > t0) t0 = t
            } else {
                if (t < t0) return false
                if (t < t1) t1 = t
            }
            return true
        }
        // The four tests cover the left, right, bottom and top edges; any rejection means the
        // segment misses r.
        if (!step(-dx, a.x - r.minX)) return null
        if (!step(dx, r.maxX - a.x)) return null
        if (!step(-dy, a.y - r.minY)) return null
        if (!step(dy, r.maxY - a.y)) return null
        return t0 to t1
    }
    private fun hatchPolygonSegments(poly: List<Point2>, spacing: Double): List<Pair<Point2, Point2>> {
        if (poly.size < 3 || spacing <= 1e-9) return emptyList()
        // Hatching runs at 45 degrees: points are rotated into (u, v) space and back.
        val d = 1.0 / sqrt(2.0)
        fun uv(p: Point2): Point2 = Point2((p.x + p.y) * d, (-p.x + p.y) * d)
        fun xy(u: Double, v: Double): Point2 = Point2((u - v) * d, (u + v) * d)
        val pr = poly.map(::uv)
        val minY = pr.minOf { it.y }
        val maxY = pr.maxOf { it.y }
        var y = floor(minY / spacing) * spacing
        val out = ArrayList<Pair<Point2, Point2>>()
        while (y <= maxY + 1e-9) {
            val xs = ArrayList<Double>()
            for (i in pr.indices) {
                val a = pr[i]
                val b = pr[(i + 1) % pr.size]
                if (abs(b.y - a.y) < 1e-12) continue
                val yMin = min(a.y, b.y)
                val yMax = max(a.y, b.y)
                if (y < yMin || y >= yMax) continue
                val t = (y - a.y) / (b.y - a.y)
                xs.add(a.x + (b.x - a.x) * t)
            }
            xs.sort()
            var i = 0
            while (i + 1 < xs.size) {
                val x0 = xs[i]
                val x1 = xs[i + 1]
                if (x1 - x0 > 1e-6) out.add(xy(x0, y) to xy(x1, y))
                i += 2
            }
            y += spacing
        }
        return out
    }
    private fun centerTextVisuallyByHandleRequired(raw: String, handle: String, cell: Bounds, verticalMiddle: Boolean): String {
        val toks = normaliseDxf(raw).split('\n').toMutableList()
        var obj = -1
        var i = 0
        while (i + 1 < toks.size) {
            if (toks[i].trim() == "5" && toks[i+1].trim().equals(handle, true)) { obj = i; break }
            i += 2
        }
        check(obj >= 0) { "HANDLE officiel $handle introuvable : centrage PL interrompu." }
        var start = obj
        while (start >= 2 && toks[start - 2].trim() != "0") start -= 2
        if (start >= 2) start -= 2
        var end = obj + 2
        while (end + 1 < toks.size && toks[end].trim() != "0") end += 2
        check(start + 1 < toks.size && toks[start + 1].trim().equals("TEXT", true)) { "Le HANDLE $handle" }
        val obj0 = toks.subList(start, end).toMutableList()
        fun val0(code: String): String? {
            var k = 2
            while (k + 1 < obj0.size) { if (obj0[k].trim() == code) return obj0[k+1]; k += 2 }
            return null
        }
        fun setFirst(code: String, value: String) {
            var k = 2
            while (k + 1 < obj0.size) { if (obj0[k].trim() == code) { obj0[k+1] = value; return }; k += 2 }
            error("Le HANDLE $handle ne contient pas le groupe DXF $code attendu.")
        }
        val txt = val0("1").orEmpty()
        val height = val0("40")?.trim()?.toDoubleOrNull()?.coerceAtLeast(0.000001) ?: 2.5
        val widthFactor = val0("41")?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
        var units = 0.0
        txt.forEach { ch -> units += when (ch) { '@','M','W','m','w' -> 0.88; 'I','i','l','1','.',',',':',';','\'' -> 0.30; ' ' -> 0.34; else -> 0.58 } }
        val height2 = min(height, max(cell.width * 0.92, 1.0) / (max(units, 0.50) * widthFactor)).coerceAtLeast(height * 0.48)
        val x = cell.cx - (units * height2 * widthFactor) / 2.0
        val oldY = val0("20")?.trim()?.toDoubleOrNull() ?: cell.cy
        // DXF anchors text at its baseline, so the baseline is set below the cell centre for visual centring.
        val y = if (verticalMiddle) cell.cy - 0.35 * height2 else oldY
        setFirst("10", fmt(x)); setFirst("20", fmt(y)); setFirst("40", fmt(height2))
        val out = ArrayList<String>(toks.size)
        out.addAll(toks.subList(0, start)); out.addAll(obj0); out.addAll(toks.subList(end, toks.size))
        return out.joinToString("\n")
    }
    /**
     * Sum of rough character widths for DT texts: wide letters 0.88, narrow marks 0.30, space
     * 0.34, all others 0.58. Example: "01" gives 0.58 + 0.30 = 0.88.
     */
    private fun estimateDtTextUnits(text: String): Double {
        var units = 0.0
        text.forEach { ch ->
            units += when (ch) {
                '@', 'M', 'W', 'm', 'w' -> 0.88
                'I', 'i', 'l', '1', '.', ',', ':', ';', '\'' -> 0.30
                ' ' -> 0.34
                else -> 0.58
            }
        }
        return units
    }
    /**
     * Estimated width on paper: units × height × width factor × 1.36 × 1.06.
     */
    private fun estimateDtVisualTextWidth(text: String, height: Double, widthFactor: Double = 1.0): Double {
        return estimateDtTextUnits(text) * height * widthFactor * 1.36 * 1.06
    }
    /**
     * Largest height, up to requestedHeight, whose estimated width fits the cell minus padding on
     * both sides, but never below minHeight; units are floored at 0.50. Example: "01" in a 0.96
     * cell with padding 0.05 allows 0.86 / (0.88 × 1.4416) ≈ 0.678, so a requested 0.45 is kept.
     */
    private fun fitDtTextHeight(text: String, requestedHeight: Double, cellWidth: Double, widthFactor: Double = 1.0, padding: Double = 0.12, minHeight: Double = 0.085): Double {
        val usable = kotlin.math.max(0.05, cellWidth - 2.0 * padding)
        val units = kotlin.math.max(estimateDtTextUnits(text), 0.50)
        val fitted = usable / (units * widthFactor * 1.36 * 1.06)
        return min(requestedHeight, fitted).coerceAtLeast(minHeight)
    }
    /**
     * Refits a template TEXT by handle: reads its text, height and width factor, computes the
     * fitted height, sets the insertion point for the alignment and strips justification so the
     * insertion point governs placement. Throws when the handle is missing, the entity is not TEXT
     * or it lacks a 10, 20 or 40 group.
     */
    private fun fitDtTextByHandleRequired(raw: String, handle: String, cell: Bounds, align: DtTextAlign, maxHeight: Double, padding: Double = 0.12): String {
        val toks = normaliseDxf(raw).split('\n').toMutableList()
        var obj = -1
        var i = 0
        while (i + 1 < toks.size) {
            if (toks[i].trim() == "5" && toks[i+1].trim().equals(handle, true)) { obj = i; break }
            i += 2
        }
        check(obj >= 0) { "HANDLE officiel $handle introuvable : mise en page DT interrompue." }
        var start = obj
        while (start >= 2 && toks[start - 2].trim() != "0") start -= 2
        if (start >= 2) start -= 2
        var end = obj + 2
        while (end + 1 < toks.size && toks[end].trim() != "0") end += 2
        check(start + 1 < toks.size && toks[start + 1].trim().equals("TEXT", true)) { "Le HANDLE $handle" }
        val obj0 = toks.subList(start, end).toMutableList()
        fun val0(code: String): String? {
            var k = 2
            while (k + 1 < obj0.size) { if (obj0[k].trim() == code) return obj0[k+1]; k += 2 }
            return null
        }
        fun setFirst(code: String, value: String) {
            var k = 2
            while (k + 1 < obj0.size) { if (obj0[k].trim() == code) { obj0[k+1] = value; return }; k += 2 }
            error("Le HANDLE $handle ne contient pas le groupe DXF $code attendu.")
        }
        val txt = val0("1").orEmpty()
        // The current height caps the new one, with maxHeight as a further cap; a missing or
        // unreadable height uses maxHeight.
        val oldH = val0("40")?.trim()?.toDoubleOrNull()?.coerceAtLeast(0.000001) ?: maxHeight
        val widthFactor = val0("41")?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
        val height = fitDtTextHeight(txt, min(oldH, maxHeight), cell.width, widthFactor, padding)
        val visualWidth = estimateDtVisualTextWidth(txt, height, widthFactor)
        val x = when (align) {
            DtTextAlign.LEFT -> cell.minX + padding
            DtTextAlign.CENTER -> cell.cx - visualWidth / 2.0
        }
        val y = cell.cy - 0.35 * height // DXF anchors baseline: visual centring uses a baseline below the box centre.
        setFirst("10", fmt(x))
        setFirst("20", fmt(y))
        setFirst("40", fmt(height))
        // Drop alignment point and justification groups so the text stays anchored at group 10/20.
        var r = 2
        while (r + 1 < obj0.size) {
            if (obj0[r].trim() in setOf("11", "21", "31", "72", "73")) {
                obj0.removeAt(r); obj0.removeAt(r)
            } else r += 2
        }
        val out = ArrayList<String>(toks.size)
        out.addAll(toks.subList(0, start)); out.addAll(obj0); out.addAll(toks.subList(end, toks.size))
        return out.joinToString("\n")
    }
    private fun buildDtNorthArrowLines(): String {
        val groups = listOf(
            listOf(Point2(10.446, 18.741), Point2(10.446, 20.710)),
            listOf(Point2(10.281, 20.049), Point2(10.613, 20.049), Point2(10.446, 20.710), Point2(10.281, 20.049)),
            listOf(Point2(10.281, 18.835), Point2(10.281, 18.741), Point2(10.613, 18.741), Point2(10.613, 18.840), Point2(10.281, 18.835)),
            listOf(Point2(10.446, 20.049), Point2(10.613, 20.049), Point2(10.446, 20.710), Point2(10.446, 20.049)),
            listOf(Point2(10.281, 18.835), Point2(10.281, 18.741), Point2(10.446, 18.741), Point2(10.446, 18.838), Point2(10.281, 18.835))
        )
        val sb = StringBuilder()
        groups.forEach { pts ->
            pts.zipWithNext().forEach { (a, b) -> sb.append(dxfLine("CADRES", a, b)) }
        }
        return sb.toString()
    }

    /** Recalage ciblé sur l'identifiant DXF officiel (HANDLE), sans recherche par texte. */
    private fun alignTextByHandleRequired(
        raw: String,
        handle: String,
        x: Double,
        y: Double,
        verticalMiddle: Boolean = false
    ): String {
        // Moves a TEXT entity to (x, y): groups 10/20 get the point, old justification groups are
        // removed, and horizontal justification 1 with alignment point (x, y) is written back,
        // with 73 = 2 when verticalMiddle is set and 0 otherwise.
        val lines = normaliseDxf(raw).split('\n').toMutableList()
        var handleIndex = -1
        var i = 0
        while (i + 1 < lines.size) {
            if (lines[i].trim() == "5" && lines[i + 1].trim().equals(handle, true)) {
                handleIndex = i
                break
            }
            i += 2
        }
        // Missing handle, a non-TEXT entity or a missing 10 or 20 group all throw
        // IllegalStateException.
        if (handleIndex < 0) throw IllegalStateException("HANDLE officiel $handle introuvable : alignement interrompu pour éviter toute superposition inventée.")

        var start = handleIndex
        while (start >= 2 && lines[start - 2].trim() != "0") start -= 2
        if (start >= 2) start -= 2
        var end = handleIndex + 2
        while (end + 1 < lines.size && lines[end].trim() != "0") end += 2
        val type = lines.getOrElse(start + 1) { "" }.trim()
        if (!type.equals("TEXT", true)) throw IllegalStateException("Le HANDLE $handle n'est pas une entité TEXT modifiable.")

        val entity = lines.subList(start, end).toMutableList()
        fun setFirst(code: String, value: String) {
            var j = 2
            while (j + 1 < entity.size) {
                if (entity[j].trim() == code) { entity[j + 1] = value; return }
                j += 2
            }
            throw IllegalStateException("Le HANDLE $handle ne contient pas le groupe DXF $code attendu.")
        }
        setFirst("10", fmt(x)); setFirst("20", fmt(y))
        var j = 2
        while (j + 1 < entity.size) {
            if (entity[j].trim() in setOf("11", "21", "31", "72", "73")) { entity.removeAt(j); entity.removeAt(j) } else j += 2
        }
        val subMarkers = buildList {
            var k = 2
            while (k + 1 < entity.size) { if (entity[k].trim() == "100" && entity[k + 1].trim().equals("", true)) add(k); k += 2 }
        }
        if (subMarkers.size < 2) throw IllegalStateException("Structure TEXT officielle inattendue pour le HANDLE $handle.")
        entity.addAll(subMarkers[1], listOf("72", "1", "11", fmt(x), "21", fmt(y), "31", "0"))
        entity.addAll(subMarkers[1] + 10, listOf("73", if (verticalMiddle) "2" else "0"))
        return (lines.subList(0, start) + entity + lines.subList(end, lines.size)).joinToString("\n")
    }
    /**
     * Group 1 text of the first entity carrying handle, or null when the handle is absent or its
     * entity has no group 1 before the next 0.
     */
    private fun textByHandleOrNull(raw: String, handle: String): String? {
        val lines = normaliseDxf(raw).split('\n')
        var i = 0
        while (i + 1 < lines.size) {
            if (lines[i].trim() == "5" && lines[i + 1].trim().equals(handle, true)) {
                var j = i + 2
                while (j + 1 < lines.size && lines[j].trim() != "0") { if (lines[j].trim() == "1") return lines[j + 1]; j += 2 }
                return null
            }
            i++
        }
        return null
    }

    /**
     * Replaces the group 1 value of the entity with this handle, with line breaks turned into
     * spaces. The scan advances one line at a time, and only the first match is changed.
     */
    private fun replaceTextByHandleRequired(raw: String, handle: String, value: String): String {
        val lines = normaliseDxf(raw).split('\n').toMutableList()
        var i = 0
        while (i + 1 < lines.size) {
            if (lines[i].trim() == "5" && lines[i + 1].trim().equals(handle, true)) {
                var j = i + 2
                while (j + 1 < lines.size && lines[j].trim() != "0") {
                    // Groups are read only after the handle, so a group 1 placed before code 5 in
                    // the entity is not found.
                    if (lines[j].trim() == "1") { lines[j + 1] = escapeDxf(value); return lines.joinToString("\n") }
                    j += 2
                }
                throw IllegalStateException("Le HANDLE $handle existe mais ne contient pas de texte modifiable dans le gabarit officiel.")
            }
            i++
        }
        throw IllegalStateException("HANDLE officiel $handle introuvable : génération interrompue pour éviter toute superposition inventée.")
    }

    /**
     * Copies the DXF, dropping every ENTITIES record whose layer or handle is in the given sets,
     * compared case-insensitively; a record without group 8 counts as layer 0. Other sections pass
     * through unchanged.
     */
    private fun removeEntities(raw: String, layers: Set<String>, handles: Set<String> = emptySet()): String {
        val lines = normaliseDxf(raw).split('\n')
        val out = ArrayList<String>(lines.size)
        val layerSet = layers.map { it.uppercase() }.toSet()
        val handleSet = handles.map { it.uppercase() }.toSet()
        var i = 0
        var inEntities = false
        while (i + 1 < lines.size) {
            val code = lines[i].trim(); val value = lines[i + 1].trim()
            if (code == "2" && value.equals("ENTITIES", true)) inEntities = true
            // Each record opened by a 0 inside ENTITIES, other than ENDSEC, is measured up to the
            // next 0 and read for its layer and handle.
            if (inEntities && code == "0" && !value.equals("ENDSEC", true)) {
                var end = i + 2
                while (end + 1 < lines.size && lines[end].trim() != "0") end += 2
                var handle = ""
                var layer = "0"
                var j = i + 2
                while (j + 1 < end) {
                    when (lines[j].trim()) {
                        "8" -> layer = lines[j + 1].trim()
                        "5" -> handle = lines[j + 1].trim()
                    }
                    j += 2
                }
                // Entité ciblée : tout son bloc est sauté.
                if (layer.uppercase() in layerSet) { i = end; continue }
                if (handle.uppercase() in handleSet) { i = end; continue }
            }
            // Kept pairs are copied verbatim; the ENDSEC pair ends ENTITIES mode.
            out += lines[i]; out += lines[i + 1]
            if (inEntities && code == "0" && value.equals("ENDSEC", true)) inEntities = false
            i += 2
        }
        // A trailing unpaired line, such as an empty last line, is kept.
        if (i < lines.size) out += lines[i]
        return out.joinToString("\n")
    }

    /**
     * Inserts raw entity text just before the ENTITIES section's ENDSEC. The inserted text must
     * end with a line break, as every dxf writer here does, so ENDSEC stays on its own line; a
     * document without an ENTITIES section throws IllegalArgumentException.
     */
    private fun injectEntityString(raw: String, entity: String): String {
        if (entity.isBlank()) return raw
        val flat = normaliseDxf(raw)
        val start = flat.indexOf("2\nENTITIES")
        require(start >= 0) { "Section ENTITIES absente du gabarit officiel." }
        val end = flat.indexOf("0\nENDSEC", start)
        require(end >= 0) { "Fin de section ENTITIES introuvable dans le gabarit officiel." }
        return flat.substring(0, end) + entity + flat.substring(end)
    }

    /**
     * Turns raster proxy records into native ones by handle: the record is renamed, its groups
     * before the proxy marker are kept minus the binary 160/310 groups, and everything from the
     * native subclass marker on is copied. Groups between the proxy marker and the subclass marker
     * are dropped.
     */
    private fun convertPlRasterProxiesToNative(raw0: String): String {
        var raw = raw0
        fun convert(handle: String, entityName: String, subclass: String): String {
            data class P(val c: String, val v: String)
            val lines = normaliseDxf(raw).split('\n')
            val pairs = buildList { var i = 0; while (i + 1 < lines.size) { add(P(lines[i], lines[i + 1])); i += 2 } }
            val start = pairs.indices.firstOrNull { i ->
                pairs[i].c.trim() == "0" && run {
                    // Matches the record whose code 5 equals the handle, ignoring case; a handle
                    // found nowhere leaves the text unchanged.
                    var j = i + 1; var h = ""; while (j < pairs.size && pairs[j].c.trim() != "0") { if (pairs[j].c.trim() == "5") h = pairs[j].v.trim(); j++ }; h.equals(handle, true)
                }
            } ?: return raw
            var end = start + 1
            while (end < pairs.size && pairs[end].c.trim() != "0") end++
            val block = pairs.subList(start, end).toMutableList()
            val proxyMarker = block.indexOfFirst { it.c.trim() == "100" && (it.v.trim() == "AcDbProxyEntity" || it.v.trim() == "AcDbProxyObject") }
            val subclassMarker = block.indexOfFirst { it.c.trim() == "100" && it.v.trim() == subclass }
            // A record with that handle but no native subclass marker throws.
            check(subclassMarker >= 0) { "Sous-classe $subclass introuvable pour $handle" }
            val out = ArrayList<P>(pairs.size)
            out += pairs.subList(0, start)
            out += P(block[0].c, entityName)
            val payloadEnd = if (proxyMarker >= 0) proxyMarker else subclassMarker
            // Données du proxy conservées sans les groupes binaires 160/310.
            var k = 1
            while (k < payloadEnd) {
                val code = block[k].c.trim()
                if (code != "160" && code != "310") out += block[k]
                k++
            }
            var supportIndex = subclassMarker
            while (supportIndex < block.size) {
                out += block[supportIndex]
                supportIndex++
            }
            out += pairs.subList(end, pairs.size)
            return out.joinToString("\n") { "${it.c}\n${it.v}" }
        }
        // The image entity is converted first, then its definition and reactor; each call reparses
        // the whole text.
        raw = convert("1558", "IMAGE", "AcDbRasterImage")
        raw = convert("1557", "IMAGEDEF", "AcDbRasterImageDef")
        raw = convert("1559", "IMAGEDEF_REACTOR", "AcDbRasterImageDefReactor")
        raw = convert("", "IMAGE", "AcDbRasterImage")
        raw = convert("", "IMAGE", "AcDbRasterImage")
        raw = convert("", "IMAGEDEF", "AcDbRasterImageDef")
        raw = convert("", "IMAGEDEF", "AcDbRasterImageDef")
        raw = convert("", "IMAGEDEF_REACTOR", "AcDbRasterImageDefReactor")
        raw = convert("1560", "IMAGEDEF_REACTOR", "AcDbRasterImageDefReactor")
        return raw
    }

    /**
     * Without a photo, removes from the OBJECTS section the raster objects tied to the removed
     * image entities, together with dictionary entries that point to them; an empty set returns
     * raw unchanged.
     */
    private fun cleanupRemovedPlRasterObjects(
        raw: String,
        removedImageEntities: Set<String>,
    ): String {
        if (removedImageEntities.isEmpty()) return raw
        val objectPairs = mapOf(
            "1558" to ("1557" to "1559"),
            "" to ("" to ""),
            "" to ("" to "1560"),
        )
        // The handles to drop are both members of each looked-up pair; reactorsToRemove takes only
        // the first member, which is matched against dictionary entries.
        val handlesToRemove = removedImageEntities
            .mapNotNull { objectPairs[it.uppercase(Locale.ROOT)] }
            .flatMap { listOf(it.first, it.second) }
            .map { it.uppercase(Locale.ROOT) }
            .toSet()
        val reactorsToRemove = removedImageEntities
            .mapNotNull { objectPairs[it.uppercase(Locale.ROOT)]?.first }
            .map { it.uppercase(Locale.ROOT) }
            .toSet()
        if (handlesToRemove.isEmpty()) return raw

        val pairs = normaliseDxf(raw).split('\n')
        val out = ArrayList<String>(pairs.size)
        var inObjects = false
        var index = 0
        while (index + 1 < pairs.size) {
            val code = pairs[index].trim()
            val value = pairs[index + 1].trim()
            if (code == "2" && value.equals("OBJECTS", ignoreCase = true)) inObjects = true
            // An OBJECTS record is skipped whole when its first code 5 matches.
            if (inObjects && code == "0" && !value.equals("ENDSEC", ignoreCase = true)) {
                var end = index + 2
                while (end + 1 < pairs.size && pairs[end].trim() != "0") end += 2
                // First handle (code 5) of the object; an object without one counts as "".
                val handle =
                    (index + 2 until end - 1 step 2).firstNotNullOfOrNull { pairIndex ->
                        if (pairs[pairIndex].trim() == "5") pairs[pairIndex + 1].trim().uppercase(Locale.ROOT) else null
                    } ?: ""
                if (handle in handlesToRemove) {
                    index = end
                    continue
                }
            }
            // Dictionary entry (3 = name, 350 = owned object) pointing at a removed object.
            if (inObjects && code == "3") {
                // Pair index + 2 is the code after the entry name and index + 3 its value; a 350
                // pointing to a removed object drops both pairs.
                val reactorIndex = index + 3
                if (reactorIndex < pairs.size &&
                    pairs[index + 2].trim() == "350" &&
                    pairs[reactorIndex].trim().uppercase(Locale.ROOT) in reactorsToRemove
                ) {
                    index += 4
                    continue
                }
            }
            out += pairs[index]
            out += pairs[index + 1]
            if (inObjects && code == "0" && value.equals("ENDSEC", ignoreCase = true)) {
                inObjects = false
            }
            index += 2
        }
        // Any non-blank line left over after the last pair is kept.
        while (index < pairs.size) {
            if (pairs[index].isNotBlank()) out += pairs[index]
            index++
        }
        return out.joinToString("\n")
    }

    /**
     * Final pass over the whole DXF. Pairs are rebuilt from LF lines after dropping one empty
     * trailing line, and ENTITIES records without code 5 get new hexadecimal handles above the
     * highest existing one, owned by *Model_Space. $HANDSEED becomes the next free handle, and the
     * output uses CRLF with a trailing CRLF. With monochrome set, true colours are removed and
     * fixed colour numbers become 7.
     */
    private fun finalizeAutocadDxf(raw: String, monochrome: Boolean = false): String {
        data class PairLine(val code: String, val value: String)

        val pairs = normaliseDxf(raw)
            .split('\n')
            .let { values -> if (values.isNotEmpty() && values.last().isEmpty()) values.dropLast(1) else values }
        // An odd number of lines means a broken pair and throws IllegalArgumentException.
        require(pairs.size % 2 == 0) { "DXF produit invalide : paire code/valeur incomplète." }
        val lines = pairs.indices.step(2).map { PairLine(pairs[it], pairs[it + 1]) }
        // Handles are parsed as hexadecimal and non-hex values ignored; a document with no handle
        // starts numbering from 1.
        val maxHandle = (lines
            .filter { it.code.trim() == "5" }
            .mapNotNull { it.value.trim().toLongOrNull(16) }
            .maxOrNull() ?: 0L).coerceAtLeast(0L)
        // The *Model_Space block record's handle becomes the owner (330) of every new entity;
        // without it the document is rejected.
        val modelSpaceHandle = lines.indices.firstNotNullOfOrNull { index ->
            if (lines[index].code.trim() != "0" || !lines[index].value.trim().equals("BLOCK_RECORD", ignoreCase = true)) {
                return@firstNotNullOfOrNull null
            }
            var cursor = index + 1
            var name = ""
            var handle = ""
            while (cursor < lines.size && lines[cursor].code.trim() != "0") {
                when (lines[cursor].code.trim()) {
                    "2" -> name = lines[cursor].value.trim()
                    "5" -> handle = lines[cursor].value.trim()
                }
                cursor++
            }
            handle.takeIf { name.equals("*Model_Space", ignoreCase = true) && it.isNotBlank() }
        } ?: error("DXF produit invalide : BLOCK_RECORD *Model_Space introuvable.")
        var nextHandle = maxHandle + 1L
        val uniqueHandleLines = ArrayList<PairLine>(lines.size + 128)
        var currentSection = ""
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            val code = line.code.trim()
            val value = line.value.trim()
            if (code == "2" && value.equals("ENTITIES", ignoreCase = true)) currentSection = "ENTITIES"
            if (currentSection == "ENTITIES" && code == "0" && !value.equals("ENDSEC", ignoreCase = true)) {
                val start = index
                index++
                var body = ArrayList<PairLine>()
                while (index < lines.size && lines[index].code.trim() != "0") {
                    body.add(lines[index])
                    index++
                }
                // Entities without a handle get a fresh one, owned by *Model_Space.
                val hasHandle = body.any { it.code.trim() == "5" }
                uniqueHandleLines.add(lines[start])
                if (!hasHandle) {
                    // The new handle and owner are written right after the 0 pair, ahead of the
                    // entity's subclass markers.
                    uniqueHandleLines.add(PairLine("5", nextHandle.toString(16).uppercase(Locale.ROOT)))
                    uniqueHandleLines.add(PairLine("330", modelSpaceHandle))
                    nextHandle += 1L
                }
                uniqueHandleLines.addAll(body)
                continue
            }
            uniqueHandleLines.add(line)
            if (currentSection == "ENTITIES" && code == "0" && value.equals("ENDSEC", ignoreCase = true)) currentSection = ""
            index++
        }
        index = 0
        // Only the first code 5 after $HANDSEED, before the next 9 or 0, is replaced.
        while (index + 1 < uniqueHandleLines.size) {
            if (uniqueHandleLines[index].code.trim() == "9" &&
                uniqueHandleLines[index].value.trim().equals("\$HANDSEED", ignoreCase = true)
            ) {
                var seedIndex = index + 1
                while (seedIndex < uniqueHandleLines.size &&
                    uniqueHandleLines[seedIndex].code.trim() !in setOf("9", "0")
                ) {
                    if (uniqueHandleLines[seedIndex].code.trim() == "5") {
                        uniqueHandleLines[seedIndex] = uniqueHandleLines[seedIndex].copy(
                            value = nextHandle.toString(16).uppercase(Locale.ROOT),
                        )
                        break
                    }
                    seedIndex++
                }
                break
            }
            index++
        }
        if (!monochrome) return uniqueHandleLines.joinToString("\r\n", postfix = "\r\n") { "${it.code}\r\n${it.value}" }

        val out = mutableListOf<PairLine?>()
        var lastValue = ""
        var section = ""
        for (line in uniqueHandleLines) {
            val code = line.code.trim()
            val value = line.value.trim()
            if (code == "0") lastValue = value
            if (lastValue == "SECTION" && code == "2") section = value
            var output: PairLine? = line
            // Applies to entities, block contents and LAYER table records; the header and objects
            // keep their colours.
            if (section == "ENTITIES" || section == "BLOCKS" || (section == "TABLES" && lastValue == "LAYER")) {
                when (code) {
                    "420", "430" -> output = null
                    "62" -> {
                        val color = value.toIntOrNull()
                        if (color == 0 || color == 256) {
                            // ByBlock (0) and ByLayer (256) stay as they are.
                        } else if (color != null) {
                            // A negative colour on a layer means the layer is off, so the sign is
                            // kept: −7 rather than 7.
                            output = output?.copy(value = if (color < 0) "-7" else "7")
                        }
                    }
                }
            }
            if (output != null) out += output
        }
        return out.joinToString("\r\n", postfix = "\r\n") { "${it!!.code}\r\n${it.value}" }
    }

    /**
     * Keeps the 24-bit RGB part of an ARGB colour; pure white returns null, so the entity gets no
     * true colour group.
     */
    private fun plSourceRgb(color: Int?): Int? {
        if (color == null) return null
        val rgb = color and 0xFFFFFF
        // White gives no colour.
        return if (rgb == 0xFFFFFF) null else rgb
    }

    /**
     * Mapper whose scale must be finite and positive; its src is the same window sourceWindow
     * computes for these arguments.
     */
    private fun fixedMapper(
        center: Point2,
        dst: Bounds,
        scale: Double,
        paperCenter: Point2 = Point2(dst.cx, dst.cy),
    ): Mapper {
        require(scale.isFinite() && scale > 0.0) { "Facteur d'échelle invalide." }
        return Mapper(sourceWindow(center, dst, scale, paperCenter), center, dst, scale, paperCenter.x, paperCenter.y)
    }

    /**
     * World rectangle that the mapper sends onto dst: each paper edge's offset from paperCenter,
     * divided by scale, added to center.
     */
    private fun sourceWindow(
        center: Point2,
        dst: Bounds,
        scale: Double,
        paperCenter: Point2 = Point2(dst.cx, dst.cy),
    ) = Bounds(
        center.x + (dst.minX - paperCenter.x) / scale,
        center.y + (dst.minY - paperCenter.y) / scale,
        center.x + (dst.maxX - paperCenter.x) / scale,
        center.y + (dst.maxY - paperCenter.y) / scale,
    )

    // Geometry helpers (bounds, clipping, triangulation) and the writers that build DXF entity text.
    private fun boundsCenter(points: List<Point2>): Point2 {
        // Centre of the points' bounding box; throws on an empty list.
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val centerX = (minX + maxX) / 2.0
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        return Point2(centerX, (minY + maxY) / 2.0)
    }

    private fun expandedBounds(points: List<Point2>, padFactor: Double, minPad: Double = 1.0): Bounds {
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val pad = max(minPad, max(maxX - minX, maxY - minY).coerceAtLeast(1e-6) * padFactor)
        return Bounds(minX - pad, minY - pad, maxX + pad, maxY + pad)
    }

    // Liang-Barsky clipping of segment a-b to the bounds; null when the segment lies outside.
    private fun clipLine(a: Point2, b: Point2, r: Bounds): Pair<Point2, Point2>? {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val p = doubleArrayOf(-dx, dx, -dy, dy)
        val q = doubleArrayOf(a.x - r.minX, r.maxX - a.x, a.y - r.minY, r.maxY - a.y)
        var tExit = 1.0
        var tEnter = 0.0
        for (i in 0 until 4) {
            if (abs(p[i]) < 1e-15) {
                if (q[i] < 0.0) return null
            } else {
                val t = q[i] / p[i]
                if (p[i] < 0.0) {
                    if (t > tExit) return null
                    if (t > tEnter) tEnter = t
                } else {
                    if (t < tEnter) return null
                    if (t < tExit) tExit = t
                }
            }
        }
        // Both ends are rebuilt from the clipped parameters, so a segment wholly inside comes back
        // with its own endpoints.
        return Point2(a.x + tEnter * dx, a.y + tEnter * dy) to Point2(a.x + dx * tExit, a.y + tExit * dy)
    }

    // Ear-clipping triangulation; falls back to a fan from the first vertex when no ear is found.
    private fun triangulatePolygon(poly0: List<Point2>): List<List<Point2>> {
        val poly = poly0.toMutableList()
        if (poly.size > 1 && hypot(poly.first().x - poly.last().x, poly.first().y - poly.last().y) < 1e-9) {
            poly.removeAt(poly.lastIndex)
        }
        if (poly.size < 3) return emptyList()

        fun signedArea(points: List<Point2>): Double {
            var area = 0.0
            for (i in points.indices) {
                val p = points[i]
                val q = points[(i + 1) % points.size]
                area += p.x * q.y - q.x * p.y
            }
            return area / 2.0
        }

        fun cross(o: Point2, a: Point2, b: Point2): Double =
            (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

        fun inside(p: Point2, a: Point2, b: Point2, c: Point2): Boolean {
            val c1 = cross(a, b, p)
            val c2 = cross(b, c, p)
            val c3 = cross(c, a, p)
            return c1 >= -1e-9 && c2 >= -1e-9 && c3 >= -1e-9
        }

        if (signedArea(poly) < 0.0) poly.reverse()
        val indices = poly.indices.toMutableList()
        val triangles = ArrayList<List<Point2>>()
        var guard = 0
        outer@ while (indices.size > 3) {
            if (guard++ >= poly.size * poly.size) break
            for (k in 0 until indices.size) {
                val prev = indices[(k - 1 + indices.size) % indices.size]
                val cur = indices[k]
                val next = indices[(k + 1) % indices.size]
                val a = poly[prev]
                val b = poly[cur]
                val c = poly[next]
                if (cross(a, b, c) <= 1e-10) continue
                if (indices.any { it != prev && it != cur && it != next && inside(poly[it], a, b, c) }) continue
                triangles.add(listOf(a, b, c))
                indices.removeAt(k)
                continue@outer
            }
            break
        }
        if (indices.size == 3) {
            triangles.add(listOf(poly[indices[0]], poly[indices[1]], poly[indices[2]]))
        }
        if (triangles.isEmpty() && poly.size >= 3) {
            for (i in 1 until poly.lastIndex) {
                triangles.add(listOf(poly[0], poly[i], poly[i + 1]))
            }
        }
        return triangles
    }

    /**
     * Writes a HATCH with one polyline boundary loop and SOLID fill; a repeated closing point is
     * removed, and fewer than three points write nothing. In the boundary, 92 = 3 marks an
     * external polyline loop, 72 = 0 no bulges, 73 = 1 closed and 93 the vertex count; 75 is the
     * hatch style, clamped to 0..2, and 97 and 98 declare no source objects and no seed points.
     */
    private fun dxfSolidHatch(
        layer: String,
        poly0: List<Point2>,
        color: Int? = null,
        transparency: Int? = null,
        hatchStyle: Int = 1
    ): String = buildString {
        val poly = poly0.toMutableList()
        if (poly.size > 1 && hypot(poly.first().x - poly.last().x, poly.first().y - poly.last().y) < 1e-9) {
            poly.removeAt(poly.lastIndex)
        }
        if (poly.size >= 3) {
            append("0\nHATCH\n100\nAcDbEntity\n8\n$layer\n")
            color?.let { append("62\n$it\n") }
            transparency?.let { append("440\n$it\n") }
            append("100\nAcDbHatch\n10\n0\n20\n0\n30\n0\n210\n0\n220\n0\n230\n1\n2\nSOLID\n70\n1\n71\n0\n91\n1\n92\n3\n72\n0\n73\n1\n")
            append("93\n${poly.size}\n")
            for (point in poly) {
                append("10\n${fmt(point.x)}\n20\n${fmt(point.y)}\n")
            }
            append("97\n0\n")
            append("75\n${hatchStyle.coerceIn(0, 2)}\n76\n1\n")
            append("98\n0\n")
        }
    }

    /**
     * Writes one LINE; optional groups are 62 colour number, 420 true colour, 370 lineweight (only
     * when positive), 6 linetype and 48 linetype scale (only when finite and positive). Z is
     * always 0.
     */
    private fun dxfLine(
        layer: String,
        a: Point2,
        b: Point2,
        color: Int? = null,
        lineWeight: Int? = null,
        linetype: String? = null,
        trueColor: Int? = null,
        linetypeScale: Double? = null
    ): String = buildString {
        append("0\nLINE\n100\nAcDbEntity\n8\n$layer\n")
        color?.let { append("62\n$it\n") }
        trueColor?.let { append("420\n$it\n") }
        lineWeight?.takeIf { it > 0 }?.let { append("370\n$it\n") }
        linetype?.let { append("6\n$it\n") }
        linetypeScale?.takeIf { it.isFinite() && it > 0.0 }?.let { append("48\n${fmt(it)}\n") }
        append("100\nAcDbLine\n10\n${fmt(a.x)}\n20\n${fmt(a.y)}\n30\n0\n11\n${fmt(b.x)}\n21\n${fmt(b.y)}\n31\n0\n")
    }

    /**
     * Writes an LWPOLYLINE with 90 as the vertex count and 70 = 1 when closed; fewer than two
     * points write nothing.
     */
    private fun dxfPolyline(
        layer: String,
        pts: List<Point2>,
        closed: Boolean,
        color: Int? = null,
        lineWeight: Int? = null,
        linetype: String? = null,
        trueColor: Int? = null
    ): String = buildString {
        if (pts.size >= 2) {
            append("0\nLWPOLYLINE\n100\nAcDbEntity\n8\n$layer\n")
            color?.let { append("62\n$it\n") }
            trueColor?.let { append("420\n$it\n") }
            lineWeight?.takeIf { it > 0 }?.let { append("370\n$it\n") }
            linetype?.let { append("6\n$it\n") }
            append("100\nAcDbPolyline\n90\n${pts.size}\n70\n${if (closed) 1 else 0}\n")
            for (point in pts) {
                append("10\n${fmt(point.x)}\n20\n${fmt(point.y)}\n")
            }
        }
    }

    /**
     * Writes a CIRCLE; the radius is kept at 1e-6 or more, so a zero radius still gives a valid
     * circle.
     */
    private fun dxfCircle(
        layer: String,
        c: Point2,
        r: Double,
        color: Int? = null,
        lineWeight: Int? = null
    ): String = buildString {
        append("0\nCIRCLE\n100\nAcDbEntity\n8\n$layer\n")
        color?.let { append("62\n$it\n") }
        lineWeight?.takeIf { it > 0 }?.let { append("370\n$it\n") }
        append("100\nAcDbCircle\n10\n${fmt(c.x)}\n20\n${fmt(c.y)}\n30\n0\n40\n${fmt(max(1e-6, r))}\n")
    }

    /**
     * Writes a TEXT at p offset by dx and dy. Rotation group 50 is written only when non-zero;
     * centered adds horizontal justification 1 and vertical justification 2 with the alignment
     * point, which defaults to the insertion point, placing 73 after a second AcDbText marker as
     * the DXF TEXT layout requires.
     */
    private fun dxfText(
        layer: String,
        p: Point2,
        text: String,
        height: Double,
        color: Int? = null,
        trueColor: Int? = null,
        dx: Double = 0.0,
        dy: Double = 0.0,
        style: String? = null,
        rotation: Double = 0.0,
        centered: Boolean = false,
        alignmentPoint: Point2? = null
    ): String = buildString {
        val x = p.x + dx
        val y = p.y + dy
        append("0\nTEXT\n100\nAcDbEntity\n8\n$layer\n")
        color?.let { append("62\n$it\n") }
        trueColor?.let { append("420\n$it\n") }
        append("100\nAcDbText\n10\n${fmt(x)}\n20\n${fmt(y)}\n30\n0\n40\n${fmt(height)}\n")
        append("1\n${escapeDxf(text)}\n")
        if (abs(rotation) > 1e-9) {
            append("50\n${fmt(rotation)}\n")
        }
        style?.let { append("7\n$it\n") }
        if (centered) {
            val align = alignmentPoint ?: Point2(x, y)
            append("72\n1\n11\n${fmt(align.x)}\n21\n${fmt(align.y)}\n31\n0\n100\nAcDbText\n73\n2\n")
        }
    }

    // Greedy word wrap on single spaces; a word longer than max stays on its own line.
    private fun wrap(s: String, max: Int): List<String> {
        if (s.isBlank()) return emptyList()
        if (s.length <= max) return listOf(s)
        // Example: "AAAA BBBB CCCC DDDD EEEE" (24 characters) with max 22 gives "AAAA BBBB CCCC
        // DDDD" and "EEEE"; text of 22 characters or fewer is returned whole.
        val words = s.split(' ')
        val lines = ArrayList<String>()
        var current = ""
        for (word in words) {
            if (current.isNotBlank() && current.length + 1 + word.length > max) {
                lines.add(current)
                current = word
            } else if (current.isNotBlank()) {
                current = "$current $word"
            } else {
                current = word
            }
        }
        if (current.isNotBlank()) lines.add(current)
        return lines
    }

    /**
     * CRLF and lone CR become LF, so splitting on line feeds yields one DXF line per element.
     */
    private fun normaliseDxf(raw: String): String = raw.replace("\r\n", "\n").replace("\r", "\n")

    /**
     * A DXF value must stay on one line, so line breaks in user text become spaces.
     */
    private fun escapeDxf(s: String): String = s.replace("\n", " ").replace("\r", "")

    /**
     * Three decimals with a dot separator whatever the device locale.
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%.3f", v)

    // Maps any angle into [-90, 90] so that text never reads upside down.
    private fun readableRotation(degrees: Double): Double {
        // Example: 200 becomes −160 and then 20; 135 becomes −45; 90 and −90 are kept.
        var d = (degrees % 360.0 + 360.0) % 360.0
        if (d > 180.0) d -= 360.0
        if (d > 90.0) d -= 180.0
        return if (d < -90.0) d + 180.0 else d
    }

    /**
     * Axis-aligned rectangle; width and height never fall below 1e-9, so divisions by them stay
     * finite even for an empty or inverted rectangle.
     */
    private data class Bounds(
        val minX: Double,
        val minY: Double,
        val maxX: Double,
        val maxY: Double
    ) {
        val width: Double get() = max(1e-9, maxX - minX)
        val height: Double get() = max(1e-9, maxY - minY)
        val cx: Double get() = (minX + maxX) / 2.0
        val cy: Double get() = (minY + maxY) / 2.0
    }

    private enum class DtTextAlign {
        LEFT, CENTER
    }

    /**
     * Ilot text, its label centre (original), the chosen anchor and the lot hull around it.
     */
    private data class IlotPlacement(
        val text: String,
        val original: Point2,
        val anchor: Point2,
        val supportHull: List<Point2>
    )

    /**
     * Uniform scale about a centre, with no rotation; point does not read src, so points outside
     * the window map outside dst.
     */
    private data class Mapper(
        val src: Bounds,
        val srcCenter: Point2,
        val dst: Bounds,
        val scale: Double,
        val dstCx: Double,
        val dstCy: Double
    ) {
        // Scales the offset from the source center and places it around the destination center.
        fun point(p: Point2): Point2 {
            return Point2(
                dstCx + (p.x - srcCenter.x) * scale,
                dstCy + (p.y - srcCenter.y) * scale
            )
        }

        fun radius(r: Double): Double = r * scale
    }

    /**
     * Pixel size of the bitmap written to the photo pieces.
     */
    private data class PreparedPlPhoto(
        val width: Int,
        val height: Int
    )
}
