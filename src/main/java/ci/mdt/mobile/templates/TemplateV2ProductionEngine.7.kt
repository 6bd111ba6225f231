package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.Point2
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// Coordinate-table drawing, lot-fit check, role-text cleanup, and the convex hull,
// centroid and interior-point helpers.
object TemplateV2ProductionEngine {

    private fun buildCoordinateTableDynamic(
        bornes: List<Borne>,
        topo: TopometryResult
    ): String {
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
        // Gives 29 rows per subtable. For example, 40 bornes make 41 rows, which split into 2
        // side-by-side subtables.
        val maxRowsPerSubtable = max(1, floor(29.7).toInt())

        // The extra row is the closing row that repeats the first borne.
        val totalRows = bornes.size + 1
        val subtableCount = max(1, ceil(totalRows.toDouble() / maxRowsPerSubtable).toInt())

        val fullTableWidth = tableX.last() - tableX.first()
        val subtableWidth = fullTableWidth / subtableCount
        // Fraction of the full width each subtable gets. With 2 subtables the full width of 12.5
        // becomes 6.25 each, a step of 0.5. The scale is then max(0.46, min(1, 0.775)) = 0.775,
        // and the header height is 0.1395.
        val subtableStep = subtableWidth / fullTableWidth
        val totalWidthScaleRaw = max(0.46, min(1.0, 1.55 * subtableStep))
        val headerTextHeight = max(0.1, totalWidthScaleRaw * 0.18)
        val bodyTextHeight = max(0.095, totalWidthScaleRaw * 0.18)

        for (sub in 0 until subtableCount) {
            val startRow = sub * maxRowsPerSubtable
            val endRow = min(totalRows, startRow + maxRowsPerSubtable)
            val rows = endRow - startRow

            if (rows <= 0) continue

            val xOffset = tableX.first() + sub * subtableWidth
            val localX = tableX.map { x -> xOffset + (x - tableX.first()) * subtableStep }

            val gridBottom = headerBottom - rows * rowHeight

            /* ---- Grille physique ---- */
            sb.buildCoordinateTableDynamicLine(Point2(localX[0], tableTop), Point2(localX[5], tableTop))

            sb.buildCoordinateTableDynamicLine(Point2(localX[0], headerBottom), Point2(localX[5], headerBottom))

            for (r in 1..rows) {
                val rowY = headerBottom - r * rowHeight
                sb.buildCoordinateTableDynamicLine(Point2(localX[0], rowY), Point2(localX[4], rowY))
                // La colonne des distances est décalée d'une demi-ligne, uniquement pour les bornes réelles.
                if (startRow + r - 1 < bornes.size) {
                    val distY = rowY - 0.4
                    sb.buildCoordinateTableDynamicLine(Point2(localX[4], distY), Point2(localX[5], distY))
                }
            }

            for (x in 0 until 5) {
                // Only the first five vertical lines reach gridBottom, which includes the closing
                // row. The right edge is drawn separately below.
                sb.buildCoordinateTableDynamicLine(Point2(localX[x], tableTop), Point2(localX[x], gridBottom))
            }

            // Le bord droit s'arrête sous la dernière cellule de distance.
            val visibleBorneCount = (startRow until endRow).count { it < bornes.size }

            // 0.4 is half of rowHeight, matching the half-row shift of the distance cells.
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
                    // X and Y headers get a larger floor of 0.12 than the other titles.
                    max(0.12, totalWidthScaleRaw * 0.20)
                } else {
                    headerTextHeight
                }

                sb.buildCoordinateTableDynamicTextInCell(title, Bounds(localX[i], headerBottom, localX[i + 1], tableTop), scaleHeader)
            }

            for (r in startRow until endRow) {
                val localRow = r - startRow
                // Wraps the closing row back to index 0, so it is labelled B1. An empty bornes
                // list throws here (modulo by zero), so at least one borne is required.
                val borneIndex = r % bornes.size
                val top = headerBottom - localRow * rowHeight
                val bottom = headerBottom - (localRow + 1) * rowHeight

                sb.buildCoordinateTableDynamicTextInCell("B${borneIndex + 1}", Bounds(localX[0], bottom, localX[1], top), bodyTextHeight)

                if (r < bornes.size) {
                    val b = bornes[borneIndex]

                    sb.buildCoordinateTableDynamicTextInCell(fmt(b.x), Bounds(localX[1], bottom, localX[2], top), bodyTextHeight)
                    sb.buildCoordinateTableDynamicTextInCell(fmt(b.y), Bounds(localX[2], bottom, localX[3], top), bodyTextHeight)
                    // topo.anglesGon and topo.distances must hold at least bornes.size entries.
                    sb.buildCoordinateTableDynamicTextInCell(fmt(topo.anglesGon[borneIndex]), Bounds(localX[3], bottom, localX[4], top), bodyTextHeight)

                    // La distance est placée entre deux bornes, décalée d'une demi-ligne.
                    val distTop = if (localRow == 0) headerBottom else top - 0.4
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

    private fun StringBuilder.buildCoordinateTableDynamicLine(p1: Point2, p2: Point2) {
        append(dxfLine("COORDONNEES", p1, p2))
    }

    private fun StringBuilder.buildCoordinateTableDynamicTextInCell(
        text: String,
        bounds: Bounds,
        maxHeight: Double
    ) {
        val h = fitDtTextHeight(text, maxHeight, bounds.width, minHeight = 0.10)
        val w = estimateDtVisualTextWidth(text, h)

        val x = bounds.cx - w / 2.0
        // The insertion point sits half the estimated width left of the cell centre and 0.35·h
        // below it.
        val y = bounds.cy - h * 0.35

        append(
            dxfText(
                "COORDONNEES",
                Point2(x, y),
                text,
                h,
                style = "ROMANC",
                vertical = false
            )
        )
    }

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

        // The tolerance just above 1 keeps float noise on an exact fit from failing. frameInner
        // must have non-zero width and height.
        if (overflow > 1.000000001) {
            // Rounds the needed denominator up to a multiple of 50. For example, 1/500 with
            // overflow 1.23 gives 615, then 13 × 50 = 650.
            val suggested = (ceil(scaleDenominator * overflow / 50.0).toInt() * 50)

            error(
                "$context : le lot ne tient pas à l'échelle 1/$scaleDenominator. " +
                    "Échelle minimale conseillée : 1/$suggested."
            )
        }
    }

    private fun cadRoleText(raw: String, role: String): String {
        val clean = raw.trim().replace(Regex("\\s+"), " ")
        // Folds 'Î' to 'I' so a role of "Îlot" selects the ILOT branch.
        val roleNormalized = role.uppercase(Locale.ROOT).replace('Î', 'I')

        val withoutPrefix = when (roleNormalized) {
            "LOT" -> clean.replace(Regex("(?i)^\\s*LOT\\s*:?\\s*"), "")
            "ILOT" -> clean.replace(Regex("(?i)^\\s*(?:ILOT|ÎLOT)\\s*:?\\s*"), "")
            else -> clean
        }

        // The result is capped at 40 characters after the prefix is removed.
        return withoutPrefix.take(40)
    }

    private fun convexHull(points: List<Point2>): List<Point2> {
        // Points equal to 5 decimals count as duplicates, so near-identical vertices collapse to
        // one.
        val unique = points
            .distinctBy { "%.5f,%.5f".format(Locale.US, it.x, it.y) }
            .sortedWith(compareBy<Point2>({ it.x }, { it.y }))

        // With 0 to 2 distinct points the sorted list is returned as the hull.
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

        // Each chain's last point begins the other chain, hence dropLast. Fully collinear input
        // yields just the two end points.
        return (lower.dropLast(1) + upper.dropLast(1)).distinct()
    }

    private fun polygonCentroidSafe(poly: List<Point2>): Point2 {
        if (poly.isEmpty()) return Point2(0.0, 0.0)
        if (poly.size < 3) return Point2(poly.map { it.x }.average(), poly.map { it.y }.average())

        var a = 0.0
        var cx = 0.0
        var cy = 0.0

        for (i in poly.indices) {
            val p1 = poly[i]
            val p2 = poly[(i + 1) % poly.size]
            // The sum of these terms is twice the signed area. Orientation cancels out in cx/f and
            // cy/f.
            val cross = p1.x * p2.y - p2.x * p1.y
            a += cross
            cx += (p1.x + p2.x) * cross
            cy += (p1.y + p2.y) * cross
        }

        // A degenerate or zero-area polygon falls back to the mean of its vertices.
        if (abs(a) < 1e-9) return Point2(poly.map { it.x }.average(), poly.map { it.y }.average())

        // f is 6 × area. For the unit square a = 2 and cx = cy = 3, which gives (0.5, 0.5).
        val f = a * 3.0
        return Point2(cx / f, cy / f)
    }

    private fun polygonBoundaryDistance(p: Point2, poly: List<Point2>): Double {
        if (poly.size < 2) return 0.0
        // The modulo includes the closing edge from the last vertex to the first.
        var best = pointSegmentDistance(p, poly[0], poly[1 % poly.size])

        for (i in 1 until poly.size) {
            best = min(best, pointSegmentDistance(p, poly[i], poly[(i + 1) % poly.size]))
        }

        return best
    }

    private fun bestInteriorPoint(poly: List<Point2>): Point2 {
        if (poly.size < 3) return polygonCentroidSafe(poly)

        val b = pointsBounds(poly)
        var best = polygonCentroidSafe(poly)

        // A concave shape can put the centroid outside. The first vertex then scores 0, so any
        // interior sample beats it.
        if (!pointInPolygon(best, poly)) best = poly.first()

        var bestScore = polygonBoundaryDistance(best, poly)
        var local = b
        val grid = 13
        val rounds = 4

        // Recherche sur grille, resserrée autour du meilleur point à chaque passe.
        repeat(rounds) {
            for (i in 0 until grid) {
                for (j in 0 until grid) {
                    // Samples the centres of a 13×13 grid, 169 candidates per round.
                    val p = Point2(
                        local.minX + (local.maxX - local.minX) * (i + 0.5) / grid,
                        local.minY + (local.maxY - local.minY) * (j + 0.5) / grid
                    )

                    // The narrowed window can reach outside the polygon, so outside samples are
                    // skipped.
                    if (!pointInPolygon(p, poly)) continue

                    val score = polygonBoundaryDistance(p, poly)

                    // Only a strictly larger distance to the boundary replaces the current best.
                    if (score > bestScore) {
                        bestScore = score
                        best = p
                    }
                }
            }

            // The next window is ±1/5 of the current span around the best point, which is 2/5 of
            // the width. The 1e-6 floor keeps it from collapsing.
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
}
