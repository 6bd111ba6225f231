package ci.mdt.mobile.templates

import ci.mdt.mobile.model.MdtDates
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object TemplateV2ProductionEngine {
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
    private enum class DtTextAlign { LEFT, CENTER }

    private fun contextSegments(data: SelectedLotData?, mapper: Mapper, targetBounds: Bounds): List<Pair<Point2, Point2>> =
        buildList {
            data?.contextPaths?.forEachIndexed { index, path ->
                val kind = data.contextKinds.getOrNull(index).orEmpty()
                // Paths shorter than two points have no segment. CIRCLE paths are not drawn as
                // polylines here. A missing kind counts as a polyline.
                if (path.size < 2 || kind.equals("CIRCLE", ignoreCase = true)) return@forEachIndexed
                path.zipWithNext().forEach { (rawStart, rawEnd) ->
                    val clipped = clipLine(rawStart, rawEnd, targetBounds) ?: return@forEach
                    add(mapper.point(clipped.first) to mapper.point(clipped.second))
                }
            }
        }

    private fun StringBuilder.addContext(segments: List<Pair<Point2, Point2>>, layer: String, explicitUnderway: Boolean) {
        segments.forEach { (start, end) ->
            if (explicitUnderway) {
                // Tracé en tirets ; échelle de type réduite sur le calque des lots et îlots voisins.
                val typeScale = if (layer == "LOTILOTVOISIN1") 0.01 else null
                append(dxfLine(layer, start, end, lineTypeName = "ACAD_ISO03W100", ltScale = typeScale))
            }
            else append(dxfLine(layer, start, end))
        }
    }


    private fun cleanCadLabel(value: String, recordCode: String): String {
        // The leading prefix and optional colon are stripped case-insensitively, so "Lot : 12"
        // becomes "12".
        val stripped = when (recordCode) {
            "LOT" -> value.trim().replace(Regex("""(?i)^\s*LOT\s*:?\s*"""), "")
            "ILOT", "ÎLOT" -> value.trim().replace(Regex("""(?i)^\s*(?:ILOT|ÎLOT)\s*:?\s*"""), "")
            else -> value.trim()
        }
        // Labels are capped at 40 characters.
        return stripped.take(40)
    }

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
        // This width estimate differs from textBoundsAt's. For height 2 and "7", entityCode is
        // 2.72 and the width is max(1.4144, 1.496) = 1.496, so x shifts by 0.748 and y by 0.816.
        val estimatedWidth = (entityCode * 0.52).coerceAtLeast(0.55 * entityCode * number.length.coerceAtLeast(1))
        append(
            dxfText(
                layer = layer,
                position = Point2(
                    position.x - estimatedWidth / 2.0,
                    position.y - entityCode * 0.30
                ),
                value = number,
                height = height,
                rotation = rotation,
                style = "ROMANC",
                centered = true,
                anchor = position
            )
        )
    }

    private fun textBoundsAt(position: Point2, text: String, height: Double, rotation: Double): Bounds {
        val entityCode = (1.36 * height).coerceAtLeast(0.01)
        val estimatedWidth = max(entityCode * 0.7, entityCode * 0.56 * text.length.coerceAtLeast(1))
        val radians = Math.toRadians(rotation)
        val cosine = abs(cos(radians))
        val sine = abs(sin(radians))
        // These are the half-extents of the axis-aligned box around the rotated text. For height 1
        // and "12", the estimated width is 1.5232 and the text height is 1.36. At 90°, halfWidth
        // is 0.68 and halfHeight is 0.7616.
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
     * The 0.08 inset must match the excess terms in reserveText's scoring.
     */
    private fun boxFits(box: Bounds, area: Bounds): Boolean =
        box.minX >= area.minX + 0.08 && box.maxX <= area.maxX - 0.08 &&
            box.minY >= area.minY + 0.08 && box.maxY <= area.maxY - 0.08

    /**
     * Padding widens both boxes, so boxes closer than 2 × padding still count. For [0,1] and
     * [1.1,2] with 0.06, width is 1.06 − 1.04 = 0.02.
     */
    private fun overlapArea(a: Bounds, b: Bounds, padding: Double = 0.06): Double {
        val width = min(a.maxX + padding, b.maxX + padding) - max(a.minX - padding, b.minX - padding)
        val height = min(a.maxY + padding, b.maxY + padding) - max(a.minY - padding, b.minY - padding)
        return if (width > 0.0 && height > 0.0) width * height else 0.0
    }

    /**
     * This uses the same size estimate as textBoundsAt but returns the true rotated corners, so
     * the in-lot test follows the tilted rectangle. Both formulas must change together.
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
        fun overlapWith(index: Int): Double = reservedBoxes.sumOf { overlapArea(boxes[index], it, margin) }
        fun insideLot(index: Int): Boolean =
            !requireLot || textCornersAt(anchors[index], text, height, rotation).all { pointInPolygon(it, lotPolygon) }

        // Only the first anchor gets the looser overlap tolerance (0.09 against 0.015), so the
        // preferred position wins unless it is clearly crowded.
        val acceptableIndex =
            if (boxes.isNotEmpty() && boxFits(boxes[0], area) && insideLot(0) && overlapWith(0) <= targetOverlap) 0
            else boxes.indices.firstOrNull { index ->
                boxFits(boxes[index], area) && insideLot(index) && overlapWith(index) <= maximumOverlap
            }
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
        // Fallback order: the first acceptable anchor, then the anchor inside the lot that least
        // overshoots the inset area, then the anchor with least overlap. With no anchors, selected
        // falls to 0.
        val selected = acceptableIndex ?: containedIndex ?: run {
            boxes.indices.minByOrNull { index -> overlapWith(index) * 100.0 + index * 0.001 } ?: 0
        }
        reservedBoxes += boxes[selected]
        return anchors[selected]
    }


    private fun inwardBisector(polygon: List<Point2>, reference: Point2, index: Int): Point2 {
        val point = polygon[index]
        // Indices wrap, so the first and last vertices are neighbours.
        val previous = polygon[(index - 1 + polygon.size) % polygon.size]
        val next = polygon[(index + 1) % polygon.size]
        val firstEdge = inwardBisectorUnit(point, previous)
        val secondEdge = inwardBisectorUnit(point, next)
        var x = firstEdge.x + secondEdge.x
        var y = firstEdge.y + secondEdge.y
        // Neighbours in a straight line cancel to a zero sum, so the direction toward reference is
        // used instead.
        if (hypot(x, y) < 0.0000001) {
            x = reference.x - point.x
            y = reference.y - point.y
        }
        // The floor keeps the division finite when reference coincides with the vertex.
        val length = hypot(x, y).coerceAtLeast(0.000000001)
        x /= length
        y /= length
        // A step of 0.05 along the candidate must land inside. At a reflex vertex the bisector
        // points outward and is flipped.
        val probe = Point2(point.x + x * 0.05, point.y + y * 0.05)
        if (!pointInPolygon(probe, polygon)) {
            x = -x
            y = -y
        }
        return Point2(x, y)
    }

    private fun inwardBisectorUnit(from: Point2, to: Point2): Point2 {
        val dx = to.x - from.x
        val dy = to.y - from.y
        // Coincident points give a near-zero vector rather than a division by zero.
        val length = hypot(dx, dy).coerceAtLeast(0.000000001)
        return Point2(dx / length, dy / length)
    }

    private fun layoutPlVariableTexts(raw0: String, info: PlInfo): String {
        var start = raw0
        val items = buildList {
            if (info.raisonSociale.isNotBlank()) {
                var size = 14.6
                var lines = wrapPlTextToLines(info.raisonSociale, 266.85583635160583, size)
                // Shrinks by 0.35 from 14.6 toward 3.0 until at most two lines remain, about 34
                // steps at most.
                while (lines.size > 2 && size > 3.0) {
                    size = (size - 0.35).coerceAtLeast(3.0)
                    lines = wrapPlTextToLines(info.raisonSociale, 266.85583635160583, size)
                }
                // Last resort at 2.4, the field's minimum height.
                if (lines.size > 2) { size = 2.4; lines = wrapPlTextToLines(info.raisonSociale, 266.85583635160583, size) }
                // Any overflow past two lines is joined into the second line, so exactly two
                // values reach the template.
                val finalLines = if (lines.size <= 2) lines else listOf(lines.first(), lines.drop(1).joinToString(" "))
                val firstLine = finalLines.getOrElse(0) { "" }
                val secondLine = finalLines.getOrElse(1) { "" }
                // Both handles are rewritten from raw0 before fitting. When raisonSociale is
                // blank, start stays raw0 and neither handle is touched.
                start = replaceTextByHandleRequired(replaceTextByHandleRequired(raw0, "A24", firstLine), "1124", secondLine)
                add(PlFieldSpec(firstLine, "A24", Bounds(110272.2253281976, 182877.0, 110555.0811645492, 182910.0), size, DtTextAlign.LEFT, 2.4, 8.0))
                add(PlFieldSpec(secondLine, "1124", Bounds(110272.2253281976, 182855.0, 110555.0811645492, 182883.0), size, DtTextAlign.LEFT, 2.4, 8.0))
            }
            add(PlFieldSpec(info.promoteur, "A23", Bounds(110555.0811645492, 182841.243, 110955.0608112317, 182928.575), 14.6, DtTextAlign.CENTER, 6.0, 10.0, 2))
            // The cell field is added only when a number is present, always with the "CELL:"
            // prefix.
            if (info.cellulaire.isNotBlank()) add(PlFieldSpec("CELL:${info.cellulaire}", "A08", Bounds(110272.2253281976, 182841.243, 110555.0811645492, 182861.5), 15.94626306406266, DtTextAlign.LEFT, 6.2, 8.0))
            add(PlFieldSpec(info.natureOccupation, "9D7", Bounds(110955.0608112317, 182841.243, 111139.305220152, 182928.575), 15.6, DtTextAlign.CENTER, 5.6, 7.0, 2))
            add(PlFieldSpec(info.natureActivite, "A2A", Bounds(111139.305220152, 182841.243, 111607.5053083233, 182928.575), 14.6, DtTextAlign.CENTER, 5.2, 10.0, 3))
            add(PlFieldSpec(info.ncc, "A07", Bounds(111607.5053083233, 182841.243, 111775.4181480234, 182928.575), 15.6, DtTextAlign.CENTER, 5.2, 7.0, 2))
            add(PlFieldSpec(info.quartier, "A2D", Bounds(110672.6473275269, 182627.032, 110912.5715556732, 182679.855), 15.0, DtTextAlign.CENTER, 5.2, 8.0, 2))
            add(PlFieldSpec(info.lieuDit, "A2B", Bounds(110912.5715556732, 182627.032, 111166.497075667, 182679.855), 15.0, DtTextAlign.CENTER, 5.2, 8.0, 2))
            add(PlFieldSpec(info.lot, "A28", Bounds(111166.497075667, 182679.855, 111284.7554524962, 182709.542), 17.0, DtTextAlign.CENTER, 5.0, 5.0))
            add(PlFieldSpec(info.ilot, "A27", Bounds(111284.7554524962, 182679.855, 111396.3068272779, 182709.542), 17.0, DtTextAlign.CENTER, 5.0, 5.0))
            add(PlFieldSpec(info.section, "A29", Bounds(111396.3068272779, 182679.855, 111517.860203079, 182709.542), 17.0, DtTextAlign.CENTER, 5.0, 5.0))
            add(PlFieldSpec(info.parcelle, "A2C", Bounds(111517.860203079, 182679.855, 111644.3866494315, 182709.542), 17.0, DtTextAlign.CENTER, 5.0, 5.0))
            add(PlFieldSpec(info.proprietaire, "A26", Bounds(110469.1749205795, 182431.379, 110912.5715556732, 182577.867), 15.0, DtTextAlign.CENTER, 5.4, 10.0, 3))
            // A blank date falls back to today.
            val date = info.dateDresse.ifBlank { MdtDates.today() }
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
}
