/*
 * Reads point tables (label, X, Y) from an OCR page layout of lines and elements with boxes and
 * optional baseline slopes. The page skew is measured first, and most vertical positions are then
 * compared after subtracting centerX * slope, a deskewed frame. Header elements are paired into
 * tables, and neighbouring numeric columns without headers add inferred tables. Numeric candidate
 * cells are extracted, with split elements rejoined and duplicates dropped. Per table,
 * parseDetailed finds column cells and labels, restores missing labels, assigns cells to labels,
 * emits leftover cells, then removes duplicates and numbers unlabeled rows. The other public
 * functions rerun parts of this chain and share no mutable state.
 */
package ci.mdt.mobile.scan

import ci.mdt.mobile.model.ScanRow
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Lecture des tableaux de coordonnees a partir d'une mise en page OCR (lignes et
 * elements, avec boites et pentes). L'inclinaison residuelle est mesuree sur les
 * lignes et sert a redresser la grille de lecture.
 */
object OcrCoordinateParser {
    /**
     * One OCR element box in raw pixel coordinates; height is clamped to at least 1, so tolerances
     * built from it stay positive on zero-height boxes.
     */
    data class LayoutElement(
        val text: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val baselineSlope: Double? = null
    ) {
        val centerX get() = (left + right) / 2.0
        val centerY get() = (top + bottom) / 2.0
        val width get() = right - left
        val height get() = max(1, bottom - top)
    }

    /**
     * Same geometry as LayoutElement for a whole OCR line; lines provide the baseline slopes used
     * by pageSlope and stand in for elements when the element list is empty.
     */
    data class LayoutLine(
        val text: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val baselineSlope: Double? = null
    ) {
        val centerX get() = (left + right) / 2.0
        val centerY get() = (top + bottom) / 2.0
        val width get() = right - left
        val height get() = max(1, bottom - top)
    }

    /**
     * A full OCR page; imageWidth and imageHeight bound corridors and normalise row and table
     * positions.
     */
    data class Layout(
        val text: String,
        val lines: List<LayoutLine>,
        val elements: List<LayoutElement>,
        val imageWidth: Int,
        val imageHeight: Int
    )

    /**
     * A header occurrence: x is its raw center X, y its deskewed center Y and h its box height.
     */
    internal data class Header(
        val kind: String,
        val x: Double,
        val y: Double,
        val h: Double
    )

    /**
     * Two paired column headers. For example, headers at x = 400 and x = 600 give separation 200
     * and center 500; inferred is true when the pair was built from aligned value columns rather
     * than printed headers.
     */
    internal data class Table(val x: Header, val y: Header, val inferred: Boolean = false) {
        val separation get() = abs(y.x - x.x)
        val center get() = (x.x + y.x) / 2
        val top get() = (x.y + y.y) / 2
    }

    /**
     * One numeric reading; x is estimated from the character position inside its element, y is
     * deskewed at that x, and left/right bound the characters the reading covers.
     */
    internal data class Cell(
        val value: CoordinateNumber.Reading,
        val x: Double,
        val y: Double,
        val h: Double,
        val raw: String,
        val left: Double,
        val right: Double
    )

    /**
     * A point label in the deskewed frame; inferred marks a label restored by interpolation,
     * corrected one whose text held non-digit characters after its prefix was removed.
     */
    internal data class Label(
        val text: String,
        val x: Double,
        val y: Double,
        val h: Double,
        val inferred: Boolean = false,
        val corrected: Boolean = false
    )

    /**
     * Result row with detection context. table indexes the sorted table list of parseDetailed, and
     * position and the table fields are fractions of image height or width once parseDetailed has
     * finished.
     */
    data class ParsedRow(
        val row: ScanRow,
        val printedLabel: Boolean,
        val table: Int,
        val position: Double,
        val warnings: Set<String> = emptySet(),
        val tableCenter: Double = 0.0,
        val tableSeparation: Double = 1.0,
        val tableTop: Double = 0.0,
        val xReading: CoordinateNumber.Reading? = null,
        val yReading: CoordinateNumber.Reading? = null
    )

    /** Mode texte brut : une ligne lue par point. */
    fun parse(text: String): List<ScanRow> {
        /**
         * Text mode keeps numbers whose integer part, sign removed, has at least six digits:
         * "123456.78" passes, "12345.6" does not.
         */
        val rows = text.lineSequence().mapNotNull { line ->
            val values = CoordinateNumber.find(line).filter {
                it.first.value.substringBefore('.').removePrefix("-").length >= 6
            }
            // Lines without such a number produce no row, so the index used below counts kept
            // lines.
            if (values.isEmpty()) return@mapNotNull null
            val label = Regex("")
                .find(line)?.groupValues?.get(1)?.let(::pointLabel).orEmpty()
            // The first number becomes X and the second, when present, Y; the whole line is kept
            // as raw text.
            ScanRow(label, values[0].first.value, values.getOrNull(1)?.first?.value.orEmpty(), line, 0, 0, true)
        }.toList()
        /**
         * Rows left without a label are numbered from 1 by their position among kept rows.
         */
        return rows.mapIndexed { index, row ->
            if (row.label.isBlank()) row.copy(label = "" + (index + 1)) else row
        }
    }

    /**
     * Same pipeline as parseDetailed, keeping the ScanRow values.
     */
    fun parse(layout: Layout): List<ScanRow> = parseDetailed(layout).map { it.row }

    /** Pente globale de la ligne de base mesurée sur la page. */
    fun baselineSlope(layout: Layout): Double = pageSlope(layout)

    /** Ancres des tableaux dans le repère brut : centre, haut et hauteur d'en-tête. */
    fun tableAnchors(layout: Layout): List<DoubleArray> {
        // Inferred tables are included here. The deskewed top is moved back to the raw frame by
        // adding center * slope: top 500, center 1000, slope 0.01 gives 510. The third value is
        // the taller header height.
        val slope = pageSlope(layout)
        val headers = headers(layout, slope)
        val tables = detectedTables(headers, candidates(layout, slope))
        return tables.map { doubleArrayOf(it.center, it.top + it.center * slope, max(it.x.h, it.y.h)) }
    }

    /** Colonnes des tableaux à en-têtes : [gauche, haut, droite, bas] dans le repère brut. */
    fun columnBounds(layout: Layout): List<DoubleArray> {
        // Only printed header pairs are used here, not inferred tables.
        val slope = pageSlope(layout)
        val headers = headers(layout, slope)
        val tables = tables(headers)
        val all = candidates(layout, slope)
        return tables.flatMap { table ->
            if (table.x.x >= table.y.x) return@flatMap emptyList<DoubleArray>()
            // Ordinal candidates are point-label elements left of the X column by more than half a
            // separation but within 1.8 separations, and below the table top in the deskewed
            // frame.
            val ordinals = layout.elements.filter {
                pointLabel(cleanLabel(it.text)) != null &&
                    it.centerX < table.x.x - table.separation * .5 &&
                    table.x.x - it.centerX < table.separation * 1.8 &&
                    it.centerY - it.centerX * slope > table.top
            }
            // The closest header left of the X column within 1.8 separations and roughly level
            // with the table; with none, three or more ordinals give a synthetic header at their
            // median, otherwise the table is skipped.
            val localHeader = headers.filter {
                it.kind.isEmpty() &&
                    it.x < table.x.x &&
                    table.x.x - it.x < table.separation * 1.8 &&
                    abs(it.y - table.top) < max(it.h, table.x.h) * 2.0
            }.maxByOrNull { it.x } ?: if (ordinals.size >= 3) {
                Header("", ordinals.map { it.centerX }.median(), table.top, ordinals.map { it.height.toDouble() }.median())
            } else return@flatMap emptyList<DoubleArray>()
            // The bottom limit is the raw top, less its header height, of the next table more than
            // three header heights lower with a center within 0.7 separation; without one it is
            // the image bottom.
            val nextTop = tables.filter { other ->
                other.top > table.top + table.x.h * 3.0 &&
                    abs(other.center - table.center) < table.separation * .7
            }.minOfOrNull { it.top + it.center * slope - it.x.h } ?: layout.imageHeight.toDouble()
            // Raw top of the columns: deskewed table top moved to the raw frame, minus the taller
            // header, clamped at 0.
            val top = max(0.0, table.top + table.center * slope - max(table.x.h, localHeader.h))
            // A table needs at least 12 candidate cells inside its X column above the bottom limit
            // before bounds are returned.
            val inside = all.count {
                abs(it.x - table.x.x) < table.separation * .43 &&
                    it.y > table.top && (it.y + it.x * slope) < nextTop
            }
            if (inside < 12) return@flatMap emptyList<DoubleArray>()
            // Example: X at 400, Y at 600 (separation 200), label header at 250 gives a label band
            // 160..300, an X band 300..500 and a Y band from 500 to 700, clipped to image width.
            // Bands narrower than 12 px or without height are dropped.
            val cellRight = (table.x.x + table.y.x) / 2.0
            val cellSplit = table.x.x - table.separation * .50
            val ordinalRight = max(0.0, localHeader.x - table.separation * .45)
            listOf(
                doubleArrayOf(ordinalRight, top, cellSplit, nextTop),
                doubleArrayOf(cellSplit, top, cellRight, nextTop),
                doubleArrayOf(
                    cellRight,
                    top,
                    min(layout.imageWidth.toDouble(), table.y.x + table.separation * .5),
                    nextTop
                )
            ).filter { it[2] - it[0] >= 12.0 && it[3] > it[1] }
        }
    }

    /** Nombre de paires d'en-têtes détectées sur la page. */
    fun headerPairCount(layout: Layout): Int = tables(headers(layout, pageSlope(layout))).size

    /**
     * A pair is complete when both X and Y text are non-blank after full parsing.
     */
    fun completePairCount(layout: Layout): Int =
        parseDetailed(layout).count { it.row.x.isNotBlank() && it.row.y.isNotBlank() }

    /**
     * Complete pairs weigh 100 and header pairs 30: 8 complete pairs and 2 header pairs score 860.
     */
    fun qualityScore(layout: Layout): Int = completePairCount(layout) * 100 + headerPairCount(layout) * 30

    fun parseDetailed(layout: Layout): List<ParsedRow> {
        val slope = pageSlope(layout)
        val all = candidates(layout, slope)
        // Without numeric candidates no header or table work is done.
        if (all.isEmpty()) return emptyList()
        val headers = headers(layout, slope)
        val detectedTables = detectedTables(headers, all)
        // Band height is twice the median header height, at least 10; with no headers the median
        // is 0, giving 10. With 40, tops 95 and 130 fall in bands 2 and 3, so sorting orders by
        // band before center.
        val tableSearchRadius = max(10.0, headers.map { it.h }.median() * 2.0)
        // Tableaux rangés par bande verticale, puis de gauche à droite.
        val tables = detectedTables.sortedWith(
            compareBy<Table> { (it.top / tableSearchRadius).toInt() }.thenBy { it.center }
        )
        // Rows from all tables accumulate here; their table index refers to the sorted list, which
        // the final mapping reads back.
        val rows = mutableListOf<ParsedRow>()

        tables.forEachIndexed { tableIndex, table ->
            val sameBand = tables.filter { abs(it.top - table.top) < tableSearchRadius * 2.0 }
            // Nearest tables left and right within two band heights of this table's top bound its
            // horizontal corridor.
            val previous = sameBand.filter { it.center < table.center }.maxByOrNull { it.center }
            val next = sameBand.filter { it.center > table.center }.minByOrNull { it.center }
            // Le corridor du tableau s'arrête à mi-chemin des tableaux voisins de la même bande.
            val localLeft = previous?.let { (max(it.x.x, it.y.x) + min(table.x.x, table.y.x)) / 2.0 } ?: 0.0
            // Example: headers at 400 and 600 with the next table at 900 and 1100 give a right
            // limit of 750.
            val localRight = next?.let { (min(it.x.x, it.y.x) + max(table.x.x, table.y.x)) / 2.0 }
                ?: layout.imageWidth.toDouble()

            // Rows stop at the top of the nearest table lower by more than two band heights whose
            // center is within 0.7 separation.
            val nextTable = tables
                .filter { it.top > table.top + tableSearchRadius * 2.0 && abs(it.center - table.center) < table.separation * .70 }
                .minOfOrNull { it.top }
            // Without a table below, rows extend without limit.
            val nextTableTop = nextTable ?: Double.POSITIVE_INFINITY
            // Cells must lie more than 40% of the header height below the header center, which
            // keeps the header row itself out.
            val firstTop = table.top + table.x.h * .40

            // Cells within 0.43 separation of a column center belong to it; staying under half a
            // separation keeps the two columns from sharing cells. Sorted top to bottom.
            fun inSide(x: Double): List<Cell> = all
                .filter { it.y > firstTop && it.y < nextTableTop && abs(it.x - x) < table.separation * .43 }
                .sortedBy { it.y }

            val xCells = inSide(table.x.x)
            val yCells = inSide(table.y.x)
            // En-têtes de la colonne des libellés proches du tableau.
            val nearHeaders = headers.filter {
                it.kind == "" && it.x >= localLeft && it.x <= localRight &&
                    abs(it.y - table.top) < tableSearchRadius * 2.0
            }
            // Une colonne de numéros d'ordre successifs à droite du tableau peut
            // tenir lieu de colonne de libellés.
            val ordinalGroups = layout.elements
                .filter {
                    // Ordinals must lie right of the rightmost column by at least 0.4 separation,
                    // inside the corridor and between the first row and the next table in the
                    // deskewed frame.
                    ordinal(it.text) != null &&
                        it.centerX > max(table.x.x, table.y.x) + table.separation * .40 &&
                        it.centerX < localRight &&
                        it.centerY - it.centerX * slope > firstTop &&
                        it.centerY - it.centerX * slope < nextTableTop
                }
                .groupBy { round(it.centerX / max(8.0, table.separation * .20)).toInt() }
                .values
                .map { group -> group.sortedBy { it.centerY - it.centerX * slope } }
                .filter { group ->
                    group.size >= 3 &&
                        group.zipWithNext().count { (left, right) ->
                            val r = ordinal(right.text)
                            // The left ordinal is non-null because every grouped element passed
                            // the ordinal filter.
                            val l = ordinal(left.text)!!
                            // A step counts when the number grows by one and the element sits at
                            // least half a height lower; a group of 5 needs 3 such steps.
                            r != null && r == l + 1 &&
                                (right.centerY - right.centerX * slope) >
                                (left.centerY - left.centerX * slope) + min(left.height, right.height) * 0.50
                        } >= max(2, group.size - 2)
                }
            // The ordinal column is used only when exactly one group qualifies.
            val ordinalColumn = ordinalGroups.singleOrNull()
            // The header nearest the table top wins; otherwise a synthetic header is placed at the
            // ordinal column's median X and height, and without either this stays null.
            val ordinalHeader = nearHeaders.minByOrNull { abs(it.y - table.top) }
                ?: ordinalColumn?.let { column ->
                    Header("", column.map { it.centerX }.median(), table.top, column.map { it.height.toDouble() }.median())
                }
            // X and Y cells together mark areas where an element is a coordinate rather than a
            // label.
            val pairCells = xCells + yCells
            // Lines whose whole text reads as a point label are added as extra elements, so a
            // label split across elements can still be found from its line.
            val allElements = layout.elements.toMutableList()
            // Les lignes portant un libellé de point complètent les éléments.
            allElements += layout.lines
                .filter { pointLabel(it.text) != null }
                .map { LayoutElement(it.text, it.left, it.top, it.right, it.bottom) }
            // Each element is tested in the deskewed frame and must lie inside the corridor and
            // between the first row and the next table.
            val labels = allElements.mapNotNull { element ->
                val y = element.centerY - element.centerX * slope
                val onTable = element.centerX in localLeft..localRight && y > firstTop && y < nextTableTop
                if (!onTable) return@mapNotNull null
                // An element over a coordinate cell's character span and within 0.8 of the taller
                // height vertically is treated as part of that cell.
                if (pairCells.any { it.left <= element.centerX && element.centerX <= it.right && abs(y - it.y) < max(it.h, element.height.toDouble()) * .80 }) return@mapNotNull null
                if (nearHeaders.any { abs(it.x - element.centerX) < table.separation * .55 }) return@mapNotNull null
                // With an ordinal header, elements farther than max(0.55 separation, 3 header
                // heights) are rejected: separation 200 and height 20 give 110 px.
                if (ordinalHeader != null && abs(element.centerX - ordinalHeader.x) > max(table.separation * .55, ordinalHeader.h * 3.0)) return@mapNotNull null
                // A recognised point label is preferred; a bare ordinal is accepted only within
                // 0.35 separation of the ordinal header.
                val direct = pointLabel(cleanLabel(element.text))
                val column = if (ordinalHeader != null &&
                    abs(element.centerX - ordinalHeader.x) < table.separation * .35
                ) ordinal(element.text) else null
                // Elements giving neither form yield no label.
                val text = direct ?: column?.let { "" + it } ?: return@mapNotNull null
                Label(
                    text = text,
                    x = element.centerX,
                    y = y,
                    h = element.height.toDouble(),
                    corrected = cleanLabel(element.text)
                        .replaceFirst(Regex("""(?i)^(?:BORNE|POINT|PT|B|P)\s*"""), "")
                        .any { !it.isDigit() && !it.isWhitespace() }
                )
            }.sortedBy { it.y }
                .fold(mutableListOf<Label>()) { kept, label ->
                    if (kept.none { it.text == label.text && abs(it.y - label.y) < label.h * .6 }) kept += label
                    // The topmost copy of a text is kept; a later label with the same text within
                    // 0.6 of its height is dropped, collapsing line and element readings of one
                    // label.
                    kept
                }
            // Pas vertical entre libellés consécutifs d'une même série.
            val pitchSamples = labels.zipWithNext().mapNotNull { (a, b) ->
                val delta = (b.text.drop(1).toIntOrNull() ?: 0) - (a.text.drop(1).toIntOrNull() ?: 0)
                // Samples need the same leading character, a number step of 1 to 10 and a lower
                // second label. Example: P3 at y 200 and P5 at y 260 give delta 2 and a pitch
                // sample of 30.
                if (a.text.first() != b.text.first() || delta !in 1..10 || b.y <= a.y) null
                else (b.y - a.y) / delta
            }
            // With no samples the median is 0, which disables interpolation because the pitch must
            // exceed the label height.
            val labelPitch = pitchSamples.median()
            // Les libellés manquants d'une série régulière sont rétablis par interpolation.
            val labelObservations = labels.flatMapIndexed { index, label ->
                val observations = mutableListOf(label)
                val next = labels.getOrNull(index + 1)
                if (next != null) {
                    val n1 = label.text.drop(1).toIntOrNull()
                    if (n1 != null) {
                        val missing = (next.text.drop(1).toIntOrNull() ?: n1) - n1
                        // A gap qualifies when the prefix matches, 2 to 10 numbers are skipped and
                        // the measured spacing is within 0.35 pitch of the count. Example: P3 at
                        // 200, P6 at 290, pitch 30 gives 3, so P4 goes to 230 and P5 to 260.
                        val periodicPitch = label.text.first() == next.text.first() &&
                            missing in 2..10 && labelPitch > label.h &&
                            abs((next.y - label.y) / labelPitch - missing) < .35
                        if (periodicPitch) {
                            // Restored labels fall between the label and its successor, so the
                            // list stays sorted by y, which the binary search in nearest needs.
                            for (offset in 1 until missing) {
                                observations += Label(
                                    text = label.text.take(1) + (n1 + offset),
                                    x = label.x,
                                    y = label.y + (next.y - label.y) * offset / missing,
                                    h = label.h,
                                    inferred = true
                                )
                            }
                        }
                    }
                }
                observations
            }
            // Cells assigned to labelled rows are recorded so the leftover pass below does not
            // emit them again.
            val usedX = mutableSetOf<Cell>()
            val usedY = mutableSetOf<Cell>()
            // Row spacing comes from label positions when there are at least two, otherwise from X
            // column cells.
            val rowSamples = if (labelObservations.size >= 2) {
                labelObservations.map { it.y }
            } else {
                xCells.map { it.y }
            }
            val labelObservationGaps = rowSamples.zipWithNext { a, b -> b - a }
            val rowPitch = labelObservationGaps
                .filter { it > 3.0 }.median()
            // Gaps of 3 px or less are ignored; tolerance is 0.43 of the median gap, so pitch 30
            // gives 12.9, or the taller header height when no gap remains.
            val rowTolerance = if (rowPitch > 0.0) rowPitch * 0.43 else max(table.x.h, table.y.h)
            // Assigned independently per column, so a label can receive X without Y.
            val xByLabel = assignmentByLabel(labelObservations, rowTolerance, xCells)
            val yByLabel = assignmentByLabel(labelObservations, rowTolerance, yCells)

            // Un libellé sans coordonnée est ignoré quand le même texte en a reçu une ailleurs.
            labelObservations.forEach { label ->
                val x = xByLabel[label]
                val y = yByLabel[label]
                val ambiguousOcr = x == null && y == null && labelObservations.any {
                    it !== label && it.text == label.text && (xByLabel[it] != null || yByLabel[it] != null)
                }
                if (ambiguousOcr) return@forEach
                // Marking cells as used keeps them out of the leftover merge.
                x?.let { usedX += it }
                y?.let { usedY += it }
                val warnings = buildSet {
                    if (label.inferred) add("Libellé rétabli dans une ligne manquante")
                    if (label.corrected) add("Libellé OCR corrigé")
                    if (table.inferred) add("Colonnes sans en-tête")
                }
                // Restored labels still count as printed. Position is the deskewed y over image
                // height and is shifted back to the raw frame at the end.
                rows += makeRow(label.text, x, y, printed = true, table = tableIndex, position = label.y / max(1, layout.imageHeight), warnings = warnings)
            }

            // Unassigned cells of both columns are merged in y order, like a two-pointer merge of
            // sorted lists.
            val remainingX = xCells.filterNot { it in usedX }
            val remainingY = yCells.filterNot { it in usedY }
            var ix = 0
            var iy = 0
            while (ix < remainingX.size || iy < remainingY.size) {
                val x = remainingX.getOrNull(ix)
                val y = remainingY.getOrNull(iy)
                // Cells pair when their y differ by at most min(tolerance, 0.9 of the taller
                // height). Example: X at 100, Y at 140, height 20, tolerance 13: no pair, X is
                // taken alone and Y waits for the next X.
                val pair = x != null && y != null &&
                    abs(x.y - y.y) <= min(rowTolerance, max(x.h, y.h) * .90)
                val takeX = pair || (x != null && (y == null || x.y <= y.y))
                val takeY = pair || (y != null && (x == null || y.y < x.y))
                val selectedX = if (takeX) x else null
                val selectedY = if (takeY) y else null
                // The loop condition ensures at least one cell is selected, so selectedY is
                // present whenever selectedX is not.
                val y1 = selectedX?.y ?: selectedY!!.y
                val nearestLabel = labelObservations.minByOrNull { abs(it.y - y1) }
                // The nearest label within tolerance names the row; otherwise the row is unprinted
                // and numbered automatically later.
                val label = nearestLabel?.takeIf { abs(it.y - y1) <= rowTolerance }?.text
                val warnings = buildSet {
                    if (label == null) add("")
                    if (label != null && nearestLabel != null && nearestLabel.corrected) add("Libellé OCR corrigé")
                    if (table.inferred) add("Colonnes sans en-tête")
                }
                rows += makeRow(label.orEmpty(), selectedX, selectedY, printed = label != null, table = tableIndex, position = y1 / max(1, layout.imageHeight), warnings = warnings)
                if (takeX) ix++
                if (takeY) iy++
            }
        }

        // Une ligne vide dont le libellé a déjà reçu des coordonnées est retirée,
        // de même que les doublons d'un point imprimé.
        val printedCoordinateLabels = rows
            .filter { it.printedLabel && (it.row.x.isNotBlank() || it.row.y.isNotBlank()) }
            .map { it.row.label }
            .toSet()
        val seenPrintedPoints = mutableSetOf<String>()
        // Empty rows are dropped when their label received coordinates elsewhere; after sorting by
        // table and position, later printed rows repeating label and canonical X and Y are
        // dropped, keeping the first.
        val coherentRows = rows.filterNot {
            it.row.x.isBlank() && it.row.y.isBlank() &&
                it.row.label in printedCoordinateLabels
        }.sortedWith(compareBy<ParsedRow>({ it.table }, { it.position })).filterNot { row ->
            val key = "${row.row.label}|${CoordinateNumber.canonical(row.row.x)}|${CoordinateNumber.canonical(row.row.y)}"
            row.printedLabel &&
                (row.row.x.isNotBlank() || row.row.y.isNotBlank()) &&
                !seenPrintedPoints.add(key)
        }
        // Les lignes sans libellé imprimé reçoivent le premier numéro libre.
        val usedPrintedLabels = coherentRows.filter { it.printedLabel }.map { it.row.label }.toHashSet()
        // One counter runs over all rows in table then position order.
        var nextAutomaticPoint = 1
        return coherentRows.map { row ->
            val table = tables[row.table]
            // Adding center * slope over image height returns the position to the raw frame:
            // height 2000, center 1000, slope 0.01 adds 0.005. Table center and separation are
            // fractions of width.
            var updated = row.copy(
                position = row.position + table.center * slope / max(1, layout.imageHeight),
                tableCenter = table.center / max(1, layout.imageWidth),
                tableSeparation = table.separation / max(1, layout.imageWidth),
                tableTop = max(0.0, table.top + table.center * slope) / max(1, layout.imageHeight)
            )
            if (!row.printedLabel) {
                // Numbers already used by printed labels are skipped: with printed "1" and "2",
                // the first unlabeled row gets "3".
                while (("" + nextAutomaticPoint) in usedPrintedLabels) nextAutomaticPoint++
                updated = updated.copy(row = row.row.copy(label = "" + nextAutomaticPoint))
                nextAutomaticPoint++
            }
            updated
        }
    }

    /**
     * Labels must be sorted by y, since nearest uses a binary search. A shared vertical offset is
     * estimated first, then each cell goes to its nearest label after the shift.
     */
    private fun assignmentByLabel(
        labels: List<Label>,
        tolerance: Double,
        cells: List<Cell>
    ): Map<Label, Cell> {
        // An empty label list returns early; nearest needs at least one element.
        if (labels.isEmpty()) return emptyMap()
        // Décalage vertical médian entre cellules et libellés, limité à la tolérance.
        val deltas = cells.map { it.y - labels.nearest(it.y).y }.sorted()
        // Deltas beyond tolerance are excluded; the upper median is used, and 0 when none remain.
        val offset = deltas.filter { abs(it) <= tolerance }.takeIf { it.isNotEmpty() }
            ?.let { it[it.size / 2] }
            ?: 0.0

        return buildMap {
            cells.forEach { cell ->
                val label = labels.nearest(cell.y - offset)
                val distance = abs((cell.y - offset) - label.y)
                // A label keeps the closer of competing cells; a later cell replaces an earlier
                // one only when strictly closer.
                val currentDistance = this[label]?.let { abs((it.y - offset) - label.y) } ?: Double.MAX_VALUE
                // Distance must also stay within 0.95 of the taller height of cell and label.
                if (distance <= min(tolerance, max(cell.h, label.h) * .95) && distance < currentDistance) {
                    this[label] = cell
                }
            }
        }
    }

    private fun List<Label>.nearest(y: Double): Label {
        // With ys 100, 130, 160 and y = 140 the search returns -3, so upper is 2 and the
        // neighbours at 160 and 130 are compared, giving 130.
        val index = binarySearch { it.y.compareTo(y) }
        val upper = if (index < 0) -index - 1 else index
        return listOfNotNull(getOrNull(upper), getOrNull(upper - 1)).minBy { abs(it.y - y) }
    }

    private fun headers(layout: Layout, slope: Double): List<Header> {
        // Lines are converted to elements when no elements exist, so header detection still works
        // on line-only layouts.
        val semantic = layout.elements.ifEmpty {
            layout.lines.map {
                LayoutElement(it.text, it.left, it.top, it.right, it.bottom)
            }
        }
        return semantic.mapNotNull { element ->
            val kind = headerKind(element.text) ?: return@mapNotNull null
            // Le centre est ramené sur la ligne de base globale avant de regrouper les en-têtes.
            val deskewedY = element.centerY - element.centerX * slope
            Header(kind, element.centerX, deskewedY, element.height.toDouble())
        }
    }

    /**
     * Only letters are compared after uppercasing, so "X (m)" reads as "XM" and digits and
     * punctuation are ignored; unknown text gives null.
     */
    fun headerKind(text: String): String? = when (text.uppercase().filter { it.isLetter() }) {
        "X", "XM", "XCOORD", "COORDX", "EASTING", "EST" -> ""
        "Y", "YM", "YCOORD", "COORDY", "NORTHING", "NORD" -> ""
        "NUMERODM", "DM", "DMNUMERO", "POINT", "POINTS", "BORNE", "BORNES", "ORDRE" -> ""
        else -> null
    }

    /**
     * Upper median for even sizes: [1, 2, 3, 4] gives 3; an empty list gives 0.
     */
    private fun median(values: List<Double>): Double {
        val sorted = values.sorted()
        return if (sorted.isEmpty()) 0.0 else sorted[sorted.size / 2]
    }

    /**
     * A distinct JVM name keeps this extension from clashing with the private median(List<Double>)
     * function, which has the same JVM signature.
     */
    @JvmName("medianOf") private fun List<Double>.median(): Double = median(this)

    private fun pageSlope(layout: Layout): Double {
        // Lines more than three times wider than tall with a slope under 0.35 in magnitude are
        // trusted; two or more give their median.
        val reliable = layout.lines.filter { it.width > it.height * 3 }
            .mapNotNull { it.baselineSlope }
            .filter { abs(it) < .35 }
        if (reliable.size >= 2) return reliable.median()

        // Sans pente de ligne exploitable, la pente est estimée entre en-têtes voisins.
        val headers = layout.elements.filter { headerKind(it.text) == "" }
        val ys = layout.elements.filter { headerKind(it.text) == "" }
        // Each estimate must be finite and under 0.25 in magnitude; with none, the median yields
        // 0, leaving positions unchanged.
        return headers.mapNotNull { x ->
            val y = ys.minByOrNull { abs(it.centerX - x.centerX) } ?: return@mapNotNull null
            ((y.centerY - x.centerY) / (y.centerX - x.centerX)).takeIf { it.isFinite() && abs(it) < .25 }
        }.median()
    }

    /**
     * Header pairs need a horizontal gap larger than the taller height and a vertical gap under
     * max(12, 2 heights): with height 20, more than 20 apart and less than 40 off level.
     */
    private fun tables(headers: List<Header>): List<Table> {
        val pairs = headers.filter { it.kind == "" }.flatMap { x ->
            headers.filter { it.kind == "" }.mapNotNull { y ->
                val separation = abs(y.x - x.x)
                if (separation > max(x.h, y.h) && abs(y.y - x.y) < max(12.0, max(x.h, y.h) * 2.0)) {
                    Table(x, y)
                } else null
            }
        }.sortedBy { it.separation }

        // Chaque en-tête ne sert qu'à une seule paire.
        val used = HashSet<Header>()
        // Pairs sorted by separation are taken greedily, so each header joins only its closest
        // available partner.
        return pairs.filter { table ->
            if (table.x in used || table.y in used) return@filter false
            used += table.x
            used += table.y
            true
        }
    }

    /**
     * Whitespace is trimmed on both sides of the character-set trim, so characters hidden behind
     * spaces are also removed.
     */
    private fun cleanLabel(text: String): String = text.trim().trim(*charArrayOf()).trim()

    /**
     * Null unless the whole trimmed text matches and its number part reads as a positive integer;
     * the result is a prefix chosen from the first group followed by that integer.
     */
    private fun pointLabel(text: String): String? {
        val match = Regex("").matchEntire(text.trim())
            ?: return null
        val number = CoordinateNumber.read(match.groupValues[2].replace('i', 'I'), true)
            ?.value?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        val prefix = match.groupValues[1].uppercase()
        return (if (prefix !in listOf("", "", "")) "" else "") + number
    }

    /**
     * After the pattern check, I, l and | read as 1, so "l2" gives 12; zero and non-numbers give
     * null.
     */
    private fun ordinal(text: String): Int? {
        val clean = cleanLabel(text)
        if (!Regex("").matches(clean)) return null
        return clean.replace('I', '1').replace('l', '1').replace('|', '1')
            .toIntOrNull()?.takeIf { it > 0 }
    }

    private fun candidates(layout: Layout, slope: Double): List<Cell> {
        val cells = mutableListOf<Cell>()
        // Reading positions are interpolated from character offsets: text of length 20 with range
        // 10..19 in a box 0..200 gives x = 150.
        fun add(text: String, left: Int, top: Int, right: Int, bottom: Int) {
            CoordinateNumber.find(text).forEach { (reading, range) ->
                val x = left + (range.first + range.last + 1) / 2.0 / max(1, text.length) * (right - left)
                cells += Cell(
                    value = reading,
                    x = x,
                    y = (top + bottom) / 2.0 - slope * x,
                    h = max(1, bottom - top).toDouble(),
                    raw = text.substring(range),
                    left = left + range.first * (right - left) / max(1, text.length).toDouble(),
                    right = left + (range.last + 1) * (right - left) / max(1, text.length).toDouble()
                )
            }
        }
        // Every element is scanned first; rejoined values below replace fragments they cover.
        layout.elements.forEach { element ->
            add(element.text, element.left, element.top, element.right, element.bottom)
        }

        // Positions des éléments bordés d'un '|' : une valeur qui en contient est marquée corrigée.
        val pipePrefixes = layout.elements.filter {
            val text = it.text.trim()
            text.startsWith('|') || text.endsWith('|')
        }.map { it.left to it.top }.toSet()

        // Normalised elements matching the fragment pattern are sorted by deskewed y so grouping
        // sees them in baseline order.
        val sparseElements = layout.elements
            .map { element ->
                // Un séparateur collé après trois chiffres est retiré.
                val weakTerminal = element.text.trim().trim(*charArrayOf())
                // "123," becomes "123".
                val normalizedTerminal = if (weakTerminal.matches(Regex("[0-9]{3}[.,;:]"))) {
                    weakTerminal.dropLast(1)
                } else {
                    weakTerminal
                }
                element.copy(text = normalizedTerminal)
            }
            .filter { it.text.matches(Regex("")) }
            .sortedBy { it.centerY - it.centerX * slope }
        // Lit un groupe d'éléments voisins comme une seule valeur ; les cellules déjà
        // lues sous ce groupe sont remplacées par la valeur réunie.
        fun readPair(group: List<LayoutElement>): Boolean {
            // Returns true when the group reads as one plausible value matching one of the
            // patterns, with or without spaces; the caller then consumes the group.
            val joined = group.joinToString(" ") { it.text }
            val value = CoordinateNumber.read(joined, true) ?: return false
            if (!CoordinateNumber.plausible(value.value)) return false
            if (!Regex("").matches(joined) && !Regex("").matches(joined.replace(" ", ""))) return false
            // The joined value sits at the midpoint of the group's outer edges, on the group's
            // average baseline, with its tallest height.
            val split = (group.first().left + group.last().right) / 2.0
            val baseline = group.map { it.centerY - it.centerX * slope }.average()
            val height = group.maxOf { it.height }
            // Fragment cells already added by add under the group are removed, otherwise the
            // joined value and its pieces would both remain.
            cells.removeAll {
                it.x >= group.first().left && it.x <= group.last().right && abs(it.y - baseline) < height * 0.7
            }
            // The value is marked as changed when reading altered letters or a fragment was
            // bordered by '|'.
            val changed = value.changedLetters || group.any { (it.left to it.top) in pipePrefixes }
            cells += Cell(
                value.copy(changedLetters = changed),
                split,
                baseline,
                height.toDouble(),
                joined,
                group.first().left.toDouble(),
                group.last().right.toDouble()
            )
            return true
        }
        // Regroupe les éléments par ligne de base.
        val displayGroups = mutableListOf<MutableList<LayoutElement>>()
        // Each element joins the last group when its baseline is within 0.65 of the taller height
        // of the group's first element.
        sparseElements.forEach { element ->
            val group = displayGroups.lastOrNull()
            if (group != null) {
                val baseline = element.centerY - element.centerX * slope
                val groupBaseline = group.first().run { centerY - centerX * slope }
                if (abs(baseline - groupBaseline) <= max(element.height, group.first().height) * .65) {
                    group += element
                    return@forEach
                }
            }
            // Otherwise it starts a new group.
            displayGroups += mutableListOf(element)
        }
        displayGroups.forEach { group ->
            val row = group.sortedBy { it.centerX }
            var index = 0
            while (index < row.size) {
                var consumed = 1
                // Longer windows are tried first, 4 elements down to 2, and the first success is
                // kept.
                for (length in min(4, row.size - index) downTo 2) {
                    val candidate = row.subList(index, index + length)
                    // Un écart horizontal marqué entre deux éléments sépare deux valeurs.
                    val hasStaircaseSeparation = candidate.zipWithNext().any { (a, b) ->
                        b.left - a.right > max(a.height, b.height) * 1.25
                    }
                    // readPair is tested last, so its removal of cells happens only when the
                    // cheaper checks pass.
                    if (pointLabel(cleanLabel(candidate.first().text)) == null && !hasStaircaseSeparation &&
                        candidate.first().text.matches(Regex("")) &&
                        candidate.first().text.count { it.isDigit() } >= 2 &&
                        candidate.last().text.any { it.isDigit() } && readPair(candidate)
                    ) {
                        consumed = length
                        break
                    }
                }
                // One element is consumed when no window was joined.
                index += consumed
            }
        }
        // Lines feed candidates only when the layout has no elements.
        layout.lines.forEach { line ->
            if (layout.elements.isEmpty()) add(line.text, line.left, line.top, line.right, line.bottom)
        }
        // Une même valeur lue deux fois au même endroit n'est gardée qu'une fois.
        val size = median(cells.map { it.h }).coerceAtLeast(4.0)
        val grid = HashMap<Pair<Int, Int>, MutableList<Cell>>()
        return cells.filter { candidate ->
            val cx = (candidate.x / (size * 3)).toInt()
            val cy = (candidate.y / size).toInt()
            val duplicate = (-1..1).any { dx -> (-1..1).any { dy ->
                grid[cx + dx to cy + dy].orEmpty().any {
                    CoordinateNumber.canonical(it.value.value) == CoordinateNumber.canonical(candidate.value.value) &&
                        abs(it.x - candidate.x) < size * 1.5 && abs(it.y - candidate.y) < size * .60
                }
            } }
            // The first copy of a value in a position is kept, so element readings win over later
            // copies.
            if (!duplicate) grid.getOrPut(cx to cy) { mutableListOf() } += candidate
            !duplicate
        }
    }

    private fun detectedTables(headers: List<Header>, cells: List<Cell>): List<Table> {
        val explicit = tables(headers).toMutableList()
        // Cells with at least six integer digits, in x order, join the previous cluster when
        // within max(6, 2 heights) of its median x.
        val clusters = cells
            .filter { it.value.value.substringBefore('.').removePrefix("-").length >= 6 }
            .sortedBy { it.x }
            .fold(mutableListOf<MutableList<Cell>>()) { result, cell ->
                val row = result.lastOrNull()
                if (row != null && abs(cell.x - row.map { it.x }.median()) < max(6.0, cell.h * 2.0)) row += cell
                else result += mutableListOf(cell)
                result
            }
            .filter { row ->
                if (row.size < 2) return@filter false
                val x = row.map { it.x }.median()
                explicit.none { abs(x - it.x.x) < it.separation * .43 || abs(x - it.y.x) < it.separation * .43 }
            }

        // Deux colonnes voisines dont les cellules s'alignent ligne à ligne forment
        // un tableau sans en-tête.
        var left = 0
        while (left + 1 < clusters.size) {
            val a = clusters[left]
            val b = clusters[left + 1]
            val aligned = a.count { cell -> b.any { abs(cell.y - it.y) <= max(cell.h, it.h) * .95 } }
            val comparable = min(a.size, b.size)
            // Example: clusters of 10 and 8 cells need at least 5 aligned cells, at least 3 and at
            // least 60% of 8.
            if (aligned >= min(3, comparable) && aligned >= comparable * .60) {
                explicit += Table(
                    detectedTablesHeader(headers, "", a),
                    detectedTablesHeader(headers, "", b),
                    inferred = true
                )
                // Both clusters are consumed, so a column joins at most one inferred table.
                left += 2
            } else {
                left++
            }
        }
        return explicit
    }

    /**
     * A matching header within two cell heights of the column median is reused, the topmost first;
     * otherwise a synthetic one is placed two heights above the top cell, so a top cell at 300
     * with height 20 gives 260.
     */
    private fun detectedTablesHeader(headers: List<Header>, kind: String, column: List<Cell>): Header {
        val x = column.map { it.x }.median()
        val h = column.map { it.h }.median()
        return headers.filter { it.kind == kind && abs(it.x - x) < h * 2.0 }
            .minByOrNull { it.y }
            ?: Header(kind, x, column.minOf { it.y } - h * 2.0, h)
    }
    private fun makeRow(
        label: String,
        x: Cell?,
        y: Cell?,
        printed: Boolean,
        table: Int,
        position: Double,
        warnings: Set<String>
    ): ParsedRow {
        val merged = warnings.toMutableSet()
        // Each row gets warnings for a missing coordinate, restored decimals or corrected
        // characters on either side, added to those passed in.
        if (x == null || y == null) merged += "Coordonnée manquante"
        if (x?.value?.restoredDecimal == true || y?.value?.restoredDecimal == true) merged += "Décimales rétablies (3 chiffres)"
        if (x?.value?.changedLetters == true || y?.value?.changedLetters == true) merged += "Caractère OCR corrigé"
        val raw = "" + (x?.raw ?: "") + "" + (y?.raw ?: "")
        // A missing cell gives empty value text; readings are kept for later inspection.
        return ParsedRow(ScanRow(label, x?.value?.value.orEmpty(), y?.value?.value.orEmpty(), raw, 0, 0, true), printed, table, position, merged,
            xReading = x?.value, yReading = y?.value)
    }

    /** Indique si la valeur se lit comme une coordonnée plausible. */
    fun isPlausibleCoordinateValue(value: String): Boolean =
        CoordinateNumber.read(value)?.let { CoordinateNumber.plausible(it.value) } == true
}
