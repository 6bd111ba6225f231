package ci.mdt.mobile.templates

import android.content.Context
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.MdtDates
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

object TemplateV2ProductionEngine {

    /**
     * These areas are in output drawing coordinates. Source lines and labels that fall inside them
     * are not drawn.
     */
    private val PL_PROTECTED_ZONES = listOf(
        Bounds(110274.0, 184458.0, 110470.0, 184507.8),
        Bounds(111637.0, 184370.0, 111704.0, 184507.8)
    )
    private val PL_PHOTO_LEFT_FRAME = Bounds(110272.2253281976, 183048.8510752523, 111023.8217381105, 183520.8926865981)
    private val PL_PHOTO_RIGHT_FRAME = Bounds(111023.8217381105, 183048.8510752523, 111775.4181480234, 183520.8926865981)
    private val plReferenceDynamicHandles = setOf("154C", "154D", "1566", "1567")

    fun generatePlanLocalisation(context: Context, info: PlInfo, bornes: List<Borne>, out: File, selectedLot: SelectedLotData?, scaleDenominator: Int): File {
        // The range is inclusive. Anything outside it fails before any asset is read.
        require(scaleDenominator in 100..1_000_000) { "Échelle de Plan de localisation invalide : 1/$scaleDenominator" }
        // A photo is used only when enabled, the path is non-blank, and it names a non-empty
        // regular file.
        val photoFile = info.photoPath?.takeIf { info.photoEnabled && it.isNotBlank() }?.let { File(it) }
            ?.takeIf { it.isFile && it.length() > 0L }
        val reference = context.assets.open("official_templates_v2/pl/reference/PLAN_REMPLI.dxf").bufferedReader(Charsets.UTF_8).use { it.readText() }
            .let(::normaliseDxf)
        val empty = context.assets.open("official_templates_v2/pl/empty/PLAN.dxf").bufferedReader(Charsets.UTF_8).use { it.readText() }
            .let(::normaliseDxf)
        val photoLayer = if (photoFile == null) emptySet() else setOf("PL_PHOTOGRAPHIES")
        // When a photo exists, its layer is spared from removal. The fixed handles are always
        // removed.
        var out_s = removeEntities(reference, plReferenceDynamicLayers - photoLayer, plReferenceDynamicHandles)
        // The first wrapped line goes to A24 and the rest, joined by spaces, go to 1124.
        val lines = wrap(info.raisonSociale, 22)
        // Blank fields fall back to the empty template's text at the same handle, then to the
        // literal. The linked map keeps replacements in the listed order.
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
        variableReplacements.forEach { (handle, value) -> out_s = replaceTextByHandleRequired(out_s, handle, value) }
        out_s = replaceTextByHandleRequired(out_s, "2C8", info.ville.ifBlank { plDefault(empty, "2C8", "Abidjan") })
        out_s = replaceTextByHandleRequired(out_s, "2DD", info.commune.ifBlank { plDefault(empty, "2DD", "Bingerville") })
        out_s = layoutPlVariableTexts(out_s, info)

        // Repositionnement des deux cadres photo du gabarit officiel.
        //
        // Le modèle rempli contient deux vraies entités RASTER :
        //   - left  : IMAGEDEF 155B / IMAGE 155C
        //   - right : IMAGEDEF 155E / IMAGE 155F
        val preparedPhoto = photoFile?.let { preparePlanPhoto(it, out) }
        if (preparedPhoto != null) {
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
        // A closed outline needs at least three points. Fewer fails here, before any geometry is
        // appended.
        require(plLot.size >= 3) { "Aucun contour de lot disponible. Sélectionnez la parcelle dans le dessin ou indiquez au moins trois bornes." }
        val frame = Bounds(110_283.7, 183_532.4, 111_763.9, 184_508.2)
        val lotCenter = boundsCenter(plLot)
        val paperCenter = Point2(frame.cx, frame.cy)
        // With a denominator of 1000 the base scale is (7555 / 1000) × 1.21 ≈ 9.14 drawing units
        // per millimetre.
        val baseWorldPerMm = (7555.0 / scaleDenominator) * 1.21
        val contextSpread = (selectedLot?.contextPaths ?: emptyList())
            .flatten()
            .maxOfOrNull { point -> max(abs(point.x - lotCenter.x), abs(point.y - lotCenter.y)) } ?: 0.0
        // Si le contexte SIG est peu étendu, l'échelle est agrandie pour qu'il remplisse le cadre.
        val contextFilledFraction = 0.98

        // A spread of 1.0 or less, including no context paths (0.0), leaves the base scale in
        // charge.
        val scaleFromContext = if (contextSpread > 1.0) {
            // The context is scaled to 98% of the larger frame side. With a spread of 100 and a
            // side of 1480.2 (111763.9 − 110283.7), the scale is 1480.2 / 196 ≈ 7.55.
            max(frame.width, frame.height) / (contextSpread * 2.0 * contextFilledFraction)
        } else {
            0.0
        }
        // Taking the maximum means the context can only raise the scale, never lower it below the
        // base.
        val renderScale = max(baseWorldPerMm, scaleFromContext)

        val sourceWindow = sourceWindow(lotCenter, frame, renderScale, paperCenter)
        ensureLotFits(plLot, sourceWindow, scaleDenominator, "Plan de localisation")
        // The window and the mapper share the same centre, frame and scale, so geometry clipped to
        // the window lands inside the frame.
        val mapper = fixedMapper(lotCenter, frame, renderScale, paperCenter)
        val appended = buildString {
            // Terrain source : transformé avec le même calcul que le lot, découpé à la fenêtre
            // source et hors des zones protégées.
            selectedLot?.contextPaths.orEmpty().forEachIndexed { index, path ->
                if (path.size < 2) return@forEachIndexed
                // A path with no matching colour entry gets null from getOrNull.
                val sourceRgb = plSourceRgb(selectedLot?.contextColors?.getOrNull(index))
                path.zipWithNext().forEach { (a, b) ->
                    val clipped = clipLine(a, b, sourceWindow) ?: return@forEach
                    // Protected zones are subtracted after mapping, since they are expressed in
                    // output coordinates.
                    subtractProtectedSegments(mapper.point(clipped.first), mapper.point(clipped.second), PL_PROTECTED_ZONES).forEach { (s, e) ->
                        append(dxfLine("LOT_GEOM", s, e, colour = 7, color24 = sourceRgb))
                    }
                }
            }
            // Lot sélectionné : hachure pleine, contour, puis cercle centré sur le lot.
            append(dxfSolidHatch("0", plLot.map(mapper::point), transparency = 33554513, priority = 0))
            append(dxfPolyline("PL_LOT_SELECTIONNE", plLot.map(mapper::point), true, colour = 7, lineweight = 70, color24 = plSourceRgb(selectedLot?.lotColor)))
            append(dxfCircle("0", mapper.point(lotCenter), 195.7577583587, lineweight = 50))
            // Libellés de la fenêtre source, sauf ceux qui tombent dans les zones protégées.
            (selectedLot?.labels.orEmpty()).forEach { label ->
                if (label.point.x !in sourceWindow.minX..sourceWindow.maxX || label.point.y !in sourceWindow.minY..sourceWindow.maxY) return@forEach
                val point = mapper.point(label.point)
                // The protected-zone test uses the mapped point because the zones are in output
                // coordinates. The window test above uses the source point.
                if (PL_PROTECTED_ZONES.any { TemplateV2ProductionEngine.contains(it, point) }) return@forEach
                // Roles other than LOT, ILOT or ÎLOT are skipped. Locale.ROOT keeps the uppercase
                // mapping independent of the device locale.
                val layer = when (label.role.uppercase(Locale.ROOT)) { "LOT" -> "LOT_NOM"; "ILOT", "ÎLOT" -> "ILOT_NOM"; else -> return@forEach }
                // Pas de libellé de lot à l'intérieur du lot sélectionné.
                if (layer == "LOT_NOM" && pointInPolygon(label.point, plLot)) return@forEach
                val height = if (layer == "ILOT_NOM") 7.5863602976 else 7.2070422827
                // Text is capped at 80 characters before frame clipping, and a blank result is not
                // written.
                val clippedText = clipPlanLabelText(label.text.take(80), point, height, label.rotation, frame)
                if (clippedText.isNotBlank()) append(dxfText(layer, point, clippedText, height, colour = 7, color24 = plSourceRgb(label.color), style = "Standard", rotationDeg = label.rotation))
            }
        }
        out_s = injectEntityString(out_s, appended)
        // Sans photo, les objets raster des deux cadres sont retirés.
        out_s = cleanupRemovedPlRasterObjects(out_s, if (photoFile == null) setOf("155C", "155F") else emptySet())
        out_s = convertPlRasterProxiesToNative(out_s)
        out_s = finalizeAutocadDxf(out_s)
        out.parentFile?.mkdirs()
        preparePlanLogo(context, out)
        // Sans photo, les anciennes pièces photo sont supprimées.
        if (photoFile == null) {
            val plPieces = File(out.parentFile, "PIECES_PLAN_LOCALISATION")
            listOf("PHOTO_1.png", "PHOTO_2.png").forEach { File(plPieces, it).delete() }
        }

        TemplateDxfTextEncoding.write(out, out_s)
        return out
    }

    /**
     * Returns the empty template's text at the handle, or the fallback, which defaults to "".
     */
    private fun plDefault(doc: String, handle: String, fallback: String = "") = textByHandleOrNull(doc, handle) ?: fallback

}
