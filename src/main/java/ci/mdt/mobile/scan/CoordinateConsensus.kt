/*
 * Merges several OCR passes over the same coordinate tables into one list of rows by voting. Each
 * layout is parsed, and the pass with the most complete rows and printed labels becomes the
 * anchor. Rows from all passes are grouped by table and vertical position. Groups are then
 * clustered into tables and ordered top to bottom and left to right. Each group yields one ScanRow
 * whose pair, label, warnings and confidence depend on how many passes agree, and a final sweep
 * drops redundant empty rows and flags repeated pairs or unusual digit counts.
 */
package ci.mdt.mobile.scan

import ci.mdt.mobile.model.ScanRow
import kotlin.math.abs

object CoordinateConsensus {
    /**
     * Outcome of one build: the voted rows, the pass count, the orientation passed in, rows clear
     * of review versus rows needing it, whether any layout showed a header, and the number of
     * table clusters.
     */
    data class Result(
        val rows: List<ScanRow>,
        val passes: Int,
        val orientationDegrees: Int,
        val reliableRows: Int,
        val reviewRows: Int,
        val headerDetected: Boolean,
        val detectedPointCount: Int,
        val tableCount: Int = 0,
    )

    fun build(layouts: List<OcrCoordinateParser.Layout>, orientation: Int): Result {
        /**
         * The anchor pass and the spacing table both need at least one parsed layout, so empty
         * input throws IllegalArgumentException.
         */
        require(layouts.isNotEmpty()) { "Aucune lecture OCR à comparer" }
        val totalPasses = layouts.size
        val parsed = layouts.map(OcrCoordinateParser::parseDetailed)
        /**
         * Each pass scores 100 per complete row plus 20 per printed label, so 8 complete rows and
         * 5 labels give 900.
         */
        val bestIndex = parsed.indices.maxByOrNull { index ->
            parsed[index].sumOf { if (it.row.complete()) 100 else 0 } + parsed[index].count { it.printedLabel } * 20
        } ?: 0
        // Median row spacing of each table in the best pass, used as the matching tolerance.
        val spacingByTable = parsed[bestIndex].groupBy { it.table }.mapValues { (_, rows) ->
            rows.map { it.position }.distinct().sorted()
                .zipWithNext { a, b -> b - a }.filter { it > 0.002 }.sorted().let { it.getOrNull(it.size / 2) } ?: 0.030
        }
        val groups = mutableListOf<Group>()
        /**
         * The best pass goes first so that its rows become the anchors; later passes add votes or
         * open groups for rows it missed.
         */
        val anchorPassIndex = listOf(bestIndex) + parsed.indices.filterNot { it == bestIndex }
        for (pass in anchorPassIndex) for (item in parsed[pass]) {
            // Anchors never move, so items always match against a group's first row, not an
            // average. Several items from one pass may join one group, but the per-pass distinct
            // steps below count that pass once per value.
            val match = groups.filter { group ->
                val sameTable = abs(group.anchor.tableCenter - item.tableCenter) <
                    minOf(group.anchor.tableSeparation, item.tableSeparation) * 0.55
                // With gaps 0.03, 0.03 and 0.04, index size/2 gives 0.03, so an item matches only
                // within 0.0129 of an anchor. A table absent from the best pass, or one with fewer
                // than two distinct positions, uses 0.030.
                val spacing = spacingByTable[group.anchor.table] ?: 0.030
                sameTable && abs(group.anchor.position - item.position) < spacing * 0.43
            }.minByOrNull { abs(it.anchor.position - item.position) }
            if (match != null) match.votes += Vote(pass, item)
            else groups += Group(item, mutableListOf(Vote(pass, item)))
        }
        // Cluster the groups into tables by horizontal center and top edge.
        val tableAreas = mutableListOf<MutableList<Group>>()
        for (group in groups) {
            // Only an area's first group is compared, so that group fixes the area's center and
            // top; tops must lie within 0.040.
            val table = tableAreas.firstOrNull { area ->
                abs(area[0].anchor.tableCenter - group.anchor.tableCenter) <
                    minOf(area[0].anchor.tableSeparation, group.anchor.tableSeparation) * 0.55 &&
                    abs(area[0].anchor.tableTop - group.anchor.tableTop) < 0.040
            }
            if (table != null) table.add(group) else tableAreas.add(mutableListOf(group))
        }
        /**
         * Tops are rounded to bands of 0.050, so tops 0.110 and 0.120 share band 2 and are then
         * ordered by center, leftmost first.
         */
        val ordered = tableAreas
            .sortedWith(compareBy<MutableList<Group>> { kotlin.math.round(it[0].anchor.tableTop / 0.050) }
                .thenBy { it[0].anchor.tableCenter })
            .flatMap { table -> table.sortedBy { it.anchor.position } }
        // The three-decimal format is judged per table, separately for each axis.
        val tableGeometry = tableAreas.flatMap { table ->
            val geometry = threeDecimals(table) { it.xReading } to threeDecimals(table) { it.yReading }
            table.map { it to geometry }
        }.toMap()
        val rows = ordered.map { group ->
            val votes = group.votes
            val complete = votes.filter { it.parsed.row.complete() }
            // Each pass counts at most once per pair, so the winner's count is the number of
            // distinct passes agreeing, e.g. 2 of 3.
            val pairVotes = complete.map { it.pass to pairKey(it.parsed.row) }.distinct()
            // Keep one complete pair coming from a single reading.
            val best = pairVotes.groupingBy { it.second }.eachCount().maxByOrNull { it.value }
            // The first vote carrying the winning pair is chosen, anchor first. With no complete
            // vote, x and y are voted separately on a copy of the anchor and passes stays 0.
            val choose = best?.let { winner -> votes.first { pairKey(it.parsed.row) == winner.key }.parsed.row }
                ?: group.anchor.row.copy(x = axis(votes) { it.x }, y = axis(votes) { it.y })
            val passes = best?.value ?: 0
            val xSet = votes.map { CoordinateNumber.canonical(it.parsed.row.x) }.filter(String::isNotBlank).toSet()
            val ySet = votes.map { CoordinateNumber.canonical(it.parsed.row.y) }.filter(String::isNotBlank).toSet()
            val labelPairs = votes
                .filter { it.parsed.printedLabel }
                .map { it.pass to it.parsed.row.label }
                .distinct()
                .groupingBy { it.second }
                .eachCount()
            val labelSet = labelPairs.keys.toList()
            val bestLabel = labelPairs.maxByOrNull { it.value }?.key
            // Any disagreement among all votes counts, including incomplete readings; labels are
            // compared only among printed ones.
            val conflict = xSet.size > 1 || ySet.size > 1 || labelSet.size > 1
            val warnings = votes.flatMap { it.parsed.warnings }.toMutableSet()
            // Drop a warning when at least two passes agree on the chosen pair without it.
            val agreeingVotes = votes.filter { it.parsed.row.complete() && pairKey(it.parsed.row) == pairKey(choose) }
            // A warning raised by passes 1 and 2 is dropped if passes 0 and 3 read the chosen pair
            // without it.
            warnings.removeAll { warning ->
                agreeingVotes.filterNot { warning in it.parsed.warnings }.map { it.pass }.distinct().size >= 2
            }
            val geometry = tableGeometry.getValue(group)
            // The restored-decimal warning goes only without conflict, with two or more agreeing
            // passes, and when no agreeing vote restored decimals on an axis the table does not
            // confirm as three-decimal.
            if (!conflict && passes >= 2 && agreeingVotes.none {
                    (it.parsed.xReading?.restoredDecimal == true && !geometry.first) ||
                        (it.parsed.yReading?.restoredDecimal == true && !geometry.second)
                }) warnings.remove("Décimales rétablies (3 chiffres)")
            if (choose.complete()) warnings.remove("Coordonnée manquante")
            if (labelSet.isNotEmpty()) warnings.remove("Libellé non lu")
            if (conflict) warnings += "Lectures différentes : vérifier sur l'image"
            if (passes < 2) warnings += "Lecture à confirmer"
            val raw = buildString {
                append(votes.map { it.parsed.row.raw }.distinct().joinToString("\n"))
                append("\nConcordance ").append(passes).append('/').append(totalPasses)
                // Note a restored three-decimal format that the table confirms.
                if (agreeingVotes.any { it.parsed.xReading?.restoredDecimal == true || it.parsed.yReading?.restoredDecimal == true } &&
                    "Décimales rétablies (3 chiffres)" !in warnings
                ) append("\nFormat à trois décimales concordant dans le tableau")
                if (warnings.isNotEmpty()) append('\n').append(warnings.joinToString(" · "))
            }
            choose.copy(
                // Most frequent printed label, else the anchor's.
                label = bestLabel ?: group.anchor.row.label,
                raw = raw,
                confidence = when {
                    // Confidence is 0 without a full pair, 60 with any remaining warning, else 97;
                    // needsReview follows the same two tests.
                    !choose.complete() -> 0
                    warnings.isNotEmpty() -> 60
                    else -> 97
                },
                confirmations = passes,
                needsReview = !choose.complete() || warnings.isNotEmpty(),
                userConfirmed = false,
            )
        }.toMutableList()
        // Drop empty rows whose label also appears on a row with coordinates.
        val entered = rows.filterNot { it.x.isBlank() && it.y.isBlank() }
        val labelFallbacks = entered.map { it.label }.toSet()
        /**
         * Only rows blank on both axes are removed, and only when their final label also sits on a
         * row with coordinates; a row missing one axis stays.
         */
        rows.removeAll { it.x.isBlank() && it.y.isBlank() && it.label in labelFallbacks }
        // Coordinate pairs shared by more than one complete row.
        val duplicatedPairs = rows
            .filter { it.complete() }
            .groupingBy { pairKey(it) }
            .eachCount()
            .filterValues { it > 1 }
            .keys
        // Most frequent integer-digit count of each axis among complete rows.
        val usualXDigits = rows
            .filter { it.complete() }
            .groupingBy { CoordinateNumber.canonical(it.x).substringBefore('.').removePrefix("-").length }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
        val usualYDigits = rows
            .filter { it.complete() }
            .groupingBy { CoordinateNumber.canonical(it.y).substringBefore('.').removePrefix("-").length }
            .eachCount()
            .maxByOrNull { it.value }
            ?.key
        for (index in rows.indices) {
            val row = rows[index]
            // The check needs at least four rows after removal and compares integer digits with
            // the most common count, e.g. a six-digit x among seven-digit ones.
            val atypical = row.complete() && rows.size >= 4 &&
                (CoordinateNumber.canonical(row.x).substringBefore('.').removePrefix("-").length != usualXDigits ||
                    CoordinateNumber.canonical(row.y).substringBefore('.').removePrefix("-").length != usualYDigits)
            val duplicated = pairKey(row) in duplicatedPairs
            // A row that is both atypical and duplicated gets only the atypical note; its
            // confidence is capped at 60, never raised.
            if (duplicated || atypical) {
                rows[index] = row.copy(
                    confidence = minOf(row.confidence, 60),
                    needsReview = true,
                    raw = row.raw + if (atypical) "\nFormat numérique atypique"
                    else "\nCoordonnées identiques à une autre borne",
                )
            }
        }
        /**
         * reliableRows and reviewRows are complementary, so together they equal rows.size.
         */
        return Result(
            rows = rows,
            passes = totalPasses,
            orientationDegrees = orientation,
            reliableRows = rows.count { it.complete() && !it.needsReview },
            reviewRows = rows.count { !it.complete() || it.needsReview },
            headerDetected = layouts.any { OcrCoordinateParser.headerPairCount(it) > 0 },
            detectedPointCount = rows.size,
            tableCount = tableAreas.size,
        )
    }

    /**
     * Ties a parsed row to the index of the pass it came from.
     */
    private data class Vote(val pass: Int, val parsed: OcrCoordinateParser.ParsedRow)
    /**
     * The anchor is the group's first item and is also its first vote.
     */
    private class Group(val anchor: OcrCoordinateParser.ParsedRow, val votes: MutableList<Vote>)

    /**
     * Majority of canonical values for one axis, each pass counted once per value; blank readings
     * are ignored and an empty string results when none remain.
     */
    private fun axis(votes: List<Vote>, value: (ScanRow) -> String): String {
        val pairs = votes.map { it.pass to CoordinateNumber.canonical(value(it.parsed.row)) }.filter { it.second.isNotBlank() }.distinct()
        return pairs.groupingBy { it.second }.eachCount().maxByOrNull { it.value }?.key.orEmpty()
    }

    private fun pairKey(row: ScanRow) =
        CoordinateNumber.canonical(row.x) + "|" + CoordinateNumber.canonical(row.y)
    /**
     * Completeness is judged on the canonical form, so a value that canonicalizes to blank counts
     * as missing.
     */
    private fun ScanRow.complete() = CoordinateNumber.canonical(x).isNotBlank() && CoordinateNumber.canonical(y).isNotBlank()

    // True when at least three readings exist and 80 % of them have 5 to 7
    // integer digits and exactly three decimals, without changed letters.
    private fun threeDecimals(
        group: List<Group>,
        reading: (OcrCoordinateParser.ParsedRow) -> CoordinateNumber.Reading?,
    ): Boolean {
        // Each group contributes one reading, taken from its first vote that has one for this
        // axis.
        val readings = group.mapNotNull { item -> item.votes.firstNotNullOfOrNull { vote -> reading(vote.parsed) } }
        if (readings.size < 3) return false
        val coherent = readings.count { item ->
            val integerDigits = item.value.substringBefore('.').removePrefix("-").length
            !item.changedLetters && integerDigits in 5..7 && '.' in item.value && item.value.substringAfter('.').length == 3
        }
        // With 5 readings, 4 coherent ones meet 5 × 0.80 = 4.0 and the axis counts as
        // three-decimal.
        return coherent >= readings.size * 0.80
    }
}
