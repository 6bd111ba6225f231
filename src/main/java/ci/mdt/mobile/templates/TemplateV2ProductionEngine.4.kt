package ci.mdt.mobile.templates

import android.content.Context
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.MdtDates
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import java.io.File
import kotlin.math.roundToInt

object TemplateV2ProductionEngine {

    private val DT_SITUATION_FRAME = Bounds(
        1.0, 16.5, 8.0, 22.8
    )
    private val DT_PLAN_FRAME = Bounds(
        1.0, 4.6, 20.05, 15.8
    )
    /**
     * The lot centre is mapped to this paper point on the main plan.
     */
    private val DT_PLAN_PAPER_CENTER = Point2(10.468, 10.653)
    private val DT_SITUATION_PAPER_CENTER = Point2(4.494, 19.694)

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
        // The factor 100.0 / denominator turns ground units into paper units: at 1/500 one ground
        // unit becomes 0.2 on paper.
        require(mainScaleDenominator in 100..1_000_000) { "Échelle du dessin DT invalide : 1/$mainScaleDenominator" }
        require(situationScaleDenominator in 100..1_000_000) { "Échelle du plan de situation invalide : 1/$situationScaleDenominator" }
        val points = resolvedBornes(bornes, selectedLot)
        // A closed contour needs at least three points for area, angles and the point-in-polygon
        // tests.
        require(points.size >= 3) { "Aucun contour de lot disponible. Sélectionnez la parcelle dans le dessin ou indiquez au moins trois bornes." }
        val raw = context.assets.open("official_templates_v2/dt/reference/CALQUE_REMPLI.dxf").bufferedReader(Charsets.UTF_8).use { it.readText() }
        var dxf = normaliseDxf(raw)
        val topo = Topometry.calculate(points)
        // The area is split into hectares, ares and centiares, for example 12 345 m² gives 01, 23
        // and 45. A negative rounded area becomes 0, and 100 ha or more prints three digits.
        val m2 = topo.area.roundToInt().coerceAtLeast(0)
        val ha = m2 / 10_000
        val a = (m2 % 10_000) / 100
        val ca = m2 % 100
        // The date falls back from consultation to bornage, then to today.
        val displayedDate = MdtDates.forDtTemplate(info.dateConsultation.ifBlank { info.dateBornage }.ifBlank { MdtDates.today() })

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

        dxf = layoutDtFixedTexts(dxf)
        dxf = fillCoordinateTable(dxf, points, topo)
        // The template's entities on the dynamic layers are removed before the new ones are
        // injected at 285, so the new entities are not removed.
        dxf = removeEntities(dxf, dtDynamicLayers)

        val lotPolygon = points.map { Point2(it.x, it.y) }
        val lotCenter = boundsCenter(lotPolygon)
        // The window and the mapper use the same centre, frame and scale, so a point that passes
        // the window test maps inside the frame.
        val mainWindow = sourceWindow(lotCenter, DT_PLAN_FRAME, 100.0 / mainScaleDenominator, DT_PLAN_PAPER_CENTER)
        val situationWindow = sourceWindow(lotCenter, DT_SITUATION_FRAME, 100.0 / situationScaleDenominator, DT_SITUATION_PAPER_CENTER)
        ensureLotFits(lotPolygon, mainWindow, mainScaleDenominator, "Dessin principal DT")
        ensureLotFits(lotPolygon, situationWindow, situationScaleDenominator, "Plan de situation DT")
        // The mappers are built only after both fit checks pass.
        val mainMapper = fixedMapper(lotCenter, DT_PLAN_FRAME, 100.0 / mainScaleDenominator, DT_PLAN_PAPER_CENTER)
        val situationMapper = fixedMapper(lotCenter, DT_SITUATION_FRAME, 100.0 / situationScaleDenominator, DT_SITUATION_PAPER_CENTER)

        val dyn = StringBuilder()
        val selectedSegments = contextSegments(selectedLot, mainMapper, mainWindow)
        val selectedSitSegments = contextSegments(selectedLot, situationMapper, situationWindow)
        addContext(dyn, selectedSegments, "LOTILOTVOISIN1", true)
        addContext(dyn, selectedSitSegments, "LOTILOTVOISIN2", true)

        val mainLotPoints = points.map { mainMapper.point(Point2(it.x, it.y)) }
        val situationLotPoints = points.map { situationMapper.point(Point2(it.x, it.y)) }
        val mainMarker = mainMapper.point(lotCenter)
        val mainNumberMarkers = ArrayList<Point2>()
        val situationNumberMarkers = ArrayList<Point2>()
        // Neighbour numbers are collected whether or not they are drawn, so ilot names always
        // avoid them.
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

        selectedLot?.labels.orEmpty().forEach { label ->
            val badge = label.role.uppercase().replace('Î', 'I')
            if (badge != "LOT") return@forEach
            val text = cleanCadLabel(label.text, badge)
            if (text.isBlank()) return@forEach
            // Labels inside the lot are skipped; the lot's own number has space reserved at 183.
            val label0 = pointInPolygon(label.point, lotPolygon)
            if (showMainNeighborLots && !label0 && label.point.x in mainWindow.minX..mainWindow.maxX && label.point.y in mainWindow.minY..mainWindow.maxY) {
                val p = mainMapper.point(label.point)
                // A label that would cross the frame margin is dropped, not moved.
                if (dtLabelFitsFrame(text, p, 0.40, label.rotation, DT_PLAN_FRAME, 0.10)) {
                    dyn.append(
                        dxfText(
                            "RENSEIGNEMENTS_DESSIN_LOT_NOM",
                            p,
                            text,
                            0.40,
                            style = "ROMANC",
                            rotation = label.rotation,
                            alignCenter = true
                        )
                    )
                }
            }
            if (showSituationLots && !label0 && label.point.x in situationWindow.minX..situationWindow.maxX && label.point.y in situationWindow.minY..situationWindow.maxY) {
                val p = situationMapper.point(label.point)
                if (dtLabelFitsFrame(text, p, 0.08, label.rotation, DT_SITUATION_FRAME, 0.03)) {
                    dyn.append(
                        dxfText(
                            "RENSEIGNEMENTS_SITUATION_LOT_NOM",
                            p,
                            text,
                            0.08,
                            style = "ROMANC",
                            rotation = label.rotation,
                            alignCenter = true
                        )
                    )
                }
            }
        }

        var mainParcelIlotVisible = false
        var situationParcelIlotVisible = false
        buildIlotPlacements(selectedLot?.labels.orEmpty()).forEach { placement ->
            val isSelected = placement.text.equals(info.ilot.trim(), ignoreCase = true)
            if (showMainIlots && placement.anchor.x in mainWindow.minX..mainWindow.maxX && placement.anchor.y in mainWindow.minY..mainWindow.maxY) {
                val targetAnchor = mainMapper.point(placement.anchor)
                // Fewer than three hull points give no support area.
                val support = placement.supportHull.takeIf { it.size >= 3 }?.map(mainMapper::point)
                val position = chooseCenteredIlotPosition(targetAnchor, DT_PLAN_FRAME, 0.42, support, mainNumberMarkers, 0.18)
                appendIlot(dyn, "RENSEIGNEMENTS_DESSIN_ILOT_NOM", position, placement.text, 0.34, 0.42, 0.0)
                if (isSelected) mainParcelIlotVisible = true
            }
            if (showSituationIlots && placement.anchor.x in situationWindow.minX..situationWindow.maxX && placement.anchor.y in situationWindow.minY..situationWindow.maxY) {
                val targetAnchor = situationMapper.point(placement.anchor)
                val support = placement.supportHull.takeIf { it.size >= 3 }?.map(situationMapper::point)
                val position = chooseCenteredIlotPosition(targetAnchor, DT_SITUATION_FRAME, 0.25, support, situationNumberMarkers, 0.09)
                appendIlot(dyn, "RENSEIGNEMENTS_SITUATION_ILOT_NOM", position, placement.text, 0.22, 0.25, 0.0)
                if (isSelected) situationParcelIlotVisible = true
            }
        }

        dyn.append(dxfPolyline("LOT", mainLotPoints, closed = true, lineWeight = 50))
        // The situation lot is filled first, then outlined, so the outline is not hidden by the
        // fill.
        dyn.append(dxfSolidHatch("LOTILOTVOISIN2", situationLotPoints, 7))
        dyn.append(dxfPolyline("LOT", situationLotPoints, closed = true))
        dyn.append(dxfPolyline("LOT", situationLotPoints, closed = true))

        // Emprises déjà occupées sur le dessin principal, complétées à chaque texte réservé.
        val boundaryMarks = ArrayList<Bounds>()
        if (info.lot.isNotBlank()) {
            boundaryMarks += textBoundsAt(mainMapper.point(lotCenter), info.lot, 0.4, 0.0)
        }

        // Edge i runs from point i to point i+1, and the last edge wraps back to point 0, so
        // topo.distances[index] lines up with this edge.
        val distancePlacements = points.indices.map { index ->
            val p0 = mainLotPoints[index]
            val p1 = mainLotPoints[(index + 1) % mainLotPoints.size]
            val ux = p1.x - p0.x
            val uy = p1.y - p0.y
            // The floor at 1e-9 keeps two equal consecutive points from dividing by zero.
            val len = kotlin.math.hypot(ux, uy).coerceAtLeast(1e-9)
            val mid = Point2((p0.x + p1.x) / 2.0, (p0.y + p1.y) / 2.0)
            var normalX = -uy / len
            var normalY = ux / len
            // La normale est orientée vers l'intérieur du lot, ou à défaut vers son centre.
            if (!pointInPolygon(Point2(mid.x + normalX * 0.22, mid.y + normalY * 0.22), mainLotPoints)) {
                normalX = -normalX
                normalY = -normalY
            }
            // This second flip applies only when neither side of the edge probes inside the lot,
            // for example on a very narrow lot.
            if (!pointInPolygon(Point2(mid.x + normalX * 0.22, mid.y + normalY * 0.22), mainLotPoints) &&
                (mainMarker.x - mid.x) * normalX + (mainMarker.y - mid.y) * normalY < 0.0
            ) {
                normalX = -normalX
                normalY = -normalY
            }
            val rotation = readableRotation(Math.toDegrees(kotlin.math.atan2(uy, ux)))
            val side = fmt(topo.distances[index])
            val minimumLift = maxOf(0.11, 0.18)
            // Candidates are listed from nearest to farthest from the edge, 0.18 to 0.90 paper
            // units.
            val requested = (listOf(minimumLift, 0.24, 0.32, 0.42, 0.55, 0.70, 0.90)).map { lift ->
                Point2(mid.x + normalX * lift, mid.y + normalY * lift)
            }
            // The rotation is kept with the position so the text drawn at 259 uses the same angle
            // it was reserved with.
            reserveText(DT_PLAN_FRAME, boundaryMarks, mainLotPoints, requested, side, 0.20, rotation, true) to rotation
        }

        val labelPlacements = points.indices.map { index ->
            val pointNumber = index + 1
            val requested0 = inwardBisector(mainLotPoints, mainMarker, index)
            val outwardX = -requested0.x
            val outwardY = -requested0.y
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
            // Borne label spots are reserved even when showMainBornes is off, so hiding the labels
            // does not move the angle texts.
            reserveText(DT_PLAN_FRAME, boundaryMarks, mainLotPoints, boundaryCandidates, "B$pointNumber", 0.20, 0.0)
        }

        // The angle list is empty when angles are hidden; it is only indexed at 262 under the same
        // flag.
        val anglePlacements = if (showMainAngles) {
            points.indices.map { index ->
                val requested0 = inwardBisector(mainLotPoints, mainMarker, index)
                val rotation = readableRotation(Math.toDegrees(kotlin.math.atan2(requested0.y, requested0.x)))
                val angleText = fmt(topo.anglesGon[index])
                val requested = listOf(0.42, 0.52, 0.64, 0.78, 0.92, 1.08).map { d ->
                    Point2(mainLotPoints[index].x + requested0.x * d, mainLotPoints[index].y + requested0.y * d)
                }
                reserveText(DT_PLAN_FRAME, boundaryMarks, mainLotPoints, requested, angleText, 0.16, rotation, true, 0.1, 0.002, 0.002) to rotation
            }
        } else {
            emptyList()
        }

        mainLotPoints.forEachIndexed { index, point ->
            if (showMainCrosses) {
                // Each cross arm reaches 0.10 paper units on either side of the borne.
                dyn.append(dxfLine("CROISILLON", Point2(point.x - 0.10, point.y), Point2(point.x + 0.10, point.y)))
                dyn.append(dxfLine("CROISILLON", Point2(point.x, point.y - 0.10), Point2(point.x, point.y + 0.10)))
            }
            if (showMainBornes) {
                dyn.append(dxfCircle("CERCLES_BORNES", point, 0.13))
                val boundaryLabelPosition = labelPlacements[index]
                dyn.append(dxfText("BORNES", boundaryLabelPosition, "B${index + 1}", 0.20, style = "ROMANC", alignCenter = true))
            }
            if (showMainDistances) {
                val p = distancePlacements[index]
                dyn.append(dxfText("DISTANCE", p.first, fmt(topo.distances[index]), 0.20, style = "ROMANC", rotation = p.second, alignCenter = true))
            }
            if (showMainAngles) {
                val p = anglePlacements[index]
                dyn.append(dxfText("ANGLE", p.first, fmt(topo.anglesGon[index]), 0.16, style = "ROMANC", rotation = p.second, alignCenter = true))
            }
        }
        if (info.ilot.isNotBlank()) {
            if (showMainIlots && !mainParcelIlotVisible) {
                // Fallback: the ilot name goes at an interior point of the hull of LOT labels
                // within 120 drawing units of the lot centre, or at the lot centre when that hull
                // has fewer than three points.
                val localIlot = selectedLot?.labels.orEmpty().filter { it.role.equals("LOT", ignoreCase = true) }.map { it.point }
                    .filter { Math.hypot(it.x - lotCenter.x, it.y - lotCenter.y) <= 120.0 }
                val hull = convexHull(localIlot)
                val targetAnchor = mainMapper.point(if (hull.size >= 3) bestInteriorPoint(hull) else lotCenter)
                val support = hull.takeIf { it.size >= 3 }?.map(mainMapper::point)
                appendIlot(dyn, "RENSEIGNEMENTS_DESSIN_ILOT_NOM", chooseCenteredIlotPosition(targetAnchor, DT_PLAN_FRAME, 0.42, support, mainNumberMarkers, 0.18), info.ilot, 0.34, 0.42)
            }
            if (showSituationIlots && !situationParcelIlotVisible) {
                val localIlot = selectedLot?.labels.orEmpty().filter { it.role.equals("LOT", ignoreCase = true) }.map { it.point }
                    .filter { Math.hypot(it.x - lotCenter.x, it.y - lotCenter.y) <= 120.0 }
                val hull = convexHull(localIlot)
                val targetAnchor = situationMapper.point(if (hull.size >= 3) bestInteriorPoint(hull) else lotCenter)
                val support = hull.takeIf { it.size >= 3 }?.map(situationMapper::point)
                appendIlot(dyn, "RENSEIGNEMENTS_SITUATION_ILOT_NOM", chooseCenteredIlotPosition(targetAnchor, DT_SITUATION_FRAME, 0.25, support, situationNumberMarkers, 0.09), info.ilot, 0.22, 0.25)
            }
        }

        val withDynamic = injectEntityString(dxf, dyn.toString())
        val final = finalizeAutocadDxf(withDynamic, true)
        TemplateDxfTextEncoding.write(out, final)
        return out
    }

}
