package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object TemplateV2ProductionEngine {

    private enum class DtTextAlign { LEFT, CENTER }

    // ======================================================
    // DT / PL
    // ======================================================

    // Rough width of a text in units of its height, per character class.
    private fun estimatePlTextUnits(text: String): Double {
        // Sums per-character width factors, scales by 1.15 and floors at 0.6, so the result is
        // never zero. Example: "AB1" gives (0.74 + 0.74 + 0.62) × 1.15 = 2.415, and "" gives 0.6.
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

    private fun wrapPlTextToLines(text: String, availableWidth: Double, height: Double): List<String> {
        val clean = text.trim().replace(Regex("\\s+"), " ")
        if (clean.isBlank()) return emptyList()
        // Width expressed in text heights. Height is floored at 1e-6 so a zero height cannot
        // divide by zero. Example: width 40 at height 5 allows 8 units.
        val maxUnits = (availableWidth / height.coerceAtLeast(1e-6)).coerceAtLeast(0.80)
        val words = clean.split(' ').flatMap { word ->
            if (estimatePlTextUnits(word) <= maxUnits) listOf(word) else splitLongWord(maxUnits, word)
        }
        val lines = mutableListOf<String>()
        var cur = ""
        for (word in words) {
            val candidate = if (cur.isBlank()) word else "$cur $word"
            // The first word of a line is always taken even if it exceeds the budget, so no
            // emitted line is ever empty.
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

    private fun splitLongWord(maxUnits: Double, word: String): List<String> {
        val out = mutableListOf<String>()
        var cur = ""
        for (ch in word) {
            val candidate = cur + ch
            // A piece always keeps at least one character, so a single glyph wider than maxUnits
            // still advances the loop.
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
        // If shrinking to fit the width would fall below minHeight, the height becomes the
        // width-fit value but never less than 3.8. Example: width 20 with 8 units gives 2.5, so
        // the height becomes 3.8 and the width is capped on the next line.
        if (height < minHeight) height = maxOf(3.8, availableWidth / units)
        val width = minOf(availableWidth, height * units)
        val x = when (align) {
            DtTextAlign.CENTER -> cell.cx - width / 2.0
            DtTextAlign.LEFT -> cell.minX + padding
        }
        // Drops the baseline 35% of the height below the centre so the glyphs sit around the
        // cell's middle.
        val y = cell.cy - height * 0.35
        return updateTextInsertionHeightAndYByHandle(raw, handle, x, y, height)
    }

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
        // The first pass shrinks in 0.35 steps, never below minHeight, until the line count and
        // the 1.18 line pitch both fit the cell height minus 8.
        while ((lines.size > maxLines || lines.size * height * 1.18 > availableHeight) && height > minHeight) {
            loop++
            if (loop > 100) break
            height = maxOf(minHeight, height - 0.35)
            lines = linesFor(height)
        }
        // The second pass only targets the line count. It may go below minHeight, down to max(2.8,
        // 0.55 × minHeight).
        while (lines.size > maxLines && height > maxOf(2.8, minHeight * 0.55)) {
            loop++
            if (loop > 160) break
            height = maxOf(maxOf(2.8, minHeight * 0.55), height - 0.25)
            lines = linesFor(height)
        }
        // Last resort: the height is sized so all current lines fit vertically, with a floor of
        // 2.4. The line count can still exceed maxLines.
        if (lines.size > maxLines) {
            height = minOf(height, (availableHeight / (lines.size * 1.18))).coerceAtLeast(2.4)
            lines = linesFor(height)
        }

        val lineStep = height * 1.18
        // Centres the block on cy. Example: 3 lines at height 5 give a step of 5.9, so yTop = cy +
        // 5.9 − 1.75.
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
                // The first line reuses the existing entity. Each further line is injected as a
                // new TEXT entity on PL_GABARIT.
                out = replaceTextByHandleRequired(out, handle, line)
                out = updateTextInsertionHeightAndYByHandle(out, handle, x, y, height)
            } else {
                out = injectEntityString(out, dxfText("PL_GABARIT", Point2(x, y), line, height, style = "ROMANC"))
            }
        }
        return out
    }

    private fun updateTextInsertionHeightAndYByHandle(raw: String, handle: String, x: Double, y: Double, height: Double): String {
        val lines = raw.normaliseDxf().split('\n').toMutableList()
        var i = 0
        var xDone = false
        var yDone = false
        var hDone = false
        while (i + 1 < lines.size) {
            // Group code 5 carries the entity handle, matched here case-insensitively.
            if (lines[i].trim() == "5" && lines[i + 1].trim().equals(handle, ignoreCase = true)) {
                i += 2
                // Code/value pairs are read until group code 0, which starts the next entity. Only
                // the first 10/20/40 of that entity are rewritten.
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
        // (vx, vy) is u rotated +90°, i.e. the text's up direction.
        val vx = -uy
        val vy = ux
        // Length is capped at 80 characters, at 0.43 height per character, with at least 0.40
        // height.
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
        // Half-width is 0.58 of the estimate, which leaves 16% extra margin around the text.
        val halfWidth = textWidth * 0.58
        val corners = arrayOf(
            Point2(p.x - ux * halfWidth - vx * down, p.y - uy * halfWidth - vy * down),
            Point2(p.x - ux * halfWidth + vx * up, p.y - uy * halfWidth + vy * up),
            Point2(p.x + ux * halfWidth - vx * down, p.y + uy * halfWidth - vy * down),
            Point2(p.x + ux * halfWidth + vx * up, p.y + uy * halfWidth + vy * up)
        )
        val usable = Bounds(frame.minX + safety, frame.minY + safety, frame.maxX - safety, frame.maxY - safety)
        // The label is dropped entirely rather than truncated when any corner leaves the frame.
        return if (corners.all { contains(usable, it) }) clean else ""
    }

    private fun resolvedLot(bornes: List<Borne>, selected: SelectedLotData?): List<Point2> {
        // A selected lot is used only with at least 3 points. Otherwise the borne positions are
        // used.
        return selected?.lot
            ?.takeIf { it.size >= 3 }
            ?: bornes.map { Point2(it.x, it.y) }
    }


    private fun resolvedBornes(bornes: List<Borne>, selected: SelectedLotData?): List<Borne> {
        val lot = selected?.lot?.takeIf { it.size >= 3 } ?: return bornes
        // Ids are renumbered from 1, and the zone and hemisphere come from the selection.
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

        out = fitDtTextByHandleRequired(out, "4AF", Bounds(9.62, 25.58, 11.60, 26.06), DtTextAlign.LEFT, 0.25, 0.10)
        out = replaceTextByHandleRequired(out, "F7", "Contenance :")

        // Each value cell is 0.96 wide, centred on x, then re-anchored at (x, 20.76).
        listOf("4B6" to 15.20, "4B7" to 16.90, "4B8" to 18.50).forEach { (h, x) ->
            out = fitDtTextByHandleRequired(out, h, Bounds(x - 0.48, 20.50, x + 0.48, 21.15), DtTextAlign.CENTER, 0.45, 0.05)
            out = alignTextByHandleRequired(out, h, x, 20.76)
        }

        return injectEntityString(
            out,
            buildString {
                // Unit labels sit 0.65 to the right of each value cell's centre.
                listOf("ha" to 15.85, "a" to 17.55, "ca" to 19.15).forEach { (unit, x) ->
                    append(dxfText("RENSEIGNEMENTS_PREDEFINIS", Point2(x, 20.76), unit, 0.30, style = "DUTCHI"))
                }
            }
        )
    }

    private fun fillCoordinateTable(raw: String, bornes: List<Borne>, topo: TopometryResult): String =
        if (bornes.size <= 4) {
            val rows = listOf(
                listOf("4D4", "4D5", "4D6", "4D7", "4D8"),
                listOf("4D9", "4DA", "4DB", "4DC", "4DD"),
                listOf("4DE", "4DF", "4E0", "4E1", "4E2"),
                listOf("4E3", "4E4", "4E5", "4E6", "4E7")
            )
            var out = raw
            // Blanks every data cell first, so unused rows render empty.
            coordinateDataHandles.forEach { h -> out = replaceTextByHandleRequired(out, h, "") }
            bornes.forEachIndexed { i, b ->
                val h = rows[i]
                out = replaceTextByHandleRequired(out, h[0], "B${i + 1}")
                out = replaceTextByHandleRequired(out, h[1], fmt(b.x))
                out = replaceTextByHandleRequired(out, h[2], fmt(b.y))
                // anglesGon and distances must have an entry for every borne index.
                out = replaceTextByHandleRequired(out, h[3], fmt(topo.anglesGon[i].toDouble()))
                out = replaceTextByHandleRequired(out, h[4], fmt(topo.distances[i].toDouble()))
            }
            // The closing row repeats B1. With no bornes, first() throws.
            val first = bornes.first()
            out = replaceTextByHandleRequired(out, "4E8", "B1")
            out = replaceTextByHandleRequired(out, "4E9", fmt(first.x))
            out = replaceTextByHandleRequired(out, "4EA", fmt(first.y))
            out = replaceTextByHandleRequired(out, "4EB", fmt(topo.anglesGon.first().toDouble()))
            out
        } else {
            injectEntityString(
                removeEntities(raw, setOf("COORDONNEES")),
                buildCoordinateTableDynamic(bornes, topo)
            )
        }


}
