/*
 * Holds the rules for coordinate-scan rows. A row is complete when both X and Y parse through
 * CoordinateNumber.read. It is active when any of X, Y or the raw text is non-blank. The checks,
 * the edits and the next label all return new values and never change the input rows.
 */
package ci.mdt.mobile.scan

import ci.mdt.mobile.model.ScanRow

/** Coordinate-scan rows: completeness, validation, labelling and blocking messages. */
internal object CoordinateScanRows {
    fun complete(row: ScanRow) =
        CoordinateNumber.read(row.x) != null && CoordinateNumber.read(row.y) != null

    fun active(row: ScanRow) = row.x.isNotBlank() || row.y.isNotBlank() || row.raw.isNotBlank()

    /**
     * A row is pending if it is active and either incomplete or flagged for review without the
     * user's confirmation; blank rows are never pending.
     */
    fun pending(row: ScanRow) = active(row) && (!complete(row) || row.needsReview && !row.userConfirmed)

    /**
     * Returns a new list with only the row at index replaced; an index out of range gives an
     * unchanged copy.
     */
    fun edit(rows: List<ScanRow>, index: Int, row: ScanRow) =
        rows.mapIndexed { current, value -> if (current == index) row else value }

    fun validate(row: ScanRow): ScanRow {
        // If either coordinate does not parse, the row comes back as it was, still unconfirmed.
        val x = CoordinateNumber.read(row.x) ?: return row
        val y = CoordinateNumber.read(row.y) ?: return row
        // Normalised values, full confidence, marked as confirmed by the user
        return row.copy(row.label, x.value, y.value, row.raw, 100, needsReview = false, userConfirmed = true)
    }

    fun nextLabel(rows: List<ScanRow>): String {
        val labels = rows.map { it.label }.toSet()
        // The highest number from labels of the form B or P plus digits, leading zeros ignored, or
        // 0 if none match; labels of any other form and numbers too big for Int are skipped.
        val last = rows.mapNotNull { Regex("[BP]0*([0-9]+)").matchEntire(it.label)?.groupValues?.get(1)?.toIntOrNull() }.maxOrNull() ?: 0
        var next = last + 1
        // Labels B2 and P05 give last 5, so B6; if B6 already exists the result is B7. The check
        // matches exact strings only, so B06 does not block B6.
        while ("B$next" in labels) next++
        return "B$next"
    }

    fun blockingMessage(rows: List<ScanRow>, expected: Int?): String? {
        val invalid = rows.count { active(it) && !complete(it) }
        val unconfirmed = rows.count { complete(it) && it.needsReview && !it.userConfirmed }
        val completeCount = rows.count(::complete)
        // Incomplete rows are reported first, then unconfirmed rows, then the count check, so only
        // one message shows at a time.
        return when {
            invalid > 0 -> "$invalid ligne(s) incomplète(s) : complétez les coordonnées X/Y ou supprimez la ligne."
            unconfirmed > 0 -> "$unconfirmed ligne(s) à vérifier sur l'image puis à valider."
            // With expected 10 and 9 complete rows, this reports 9 of 10; a null or zero expected
            // count skips the check.
            expected != null && expected > 0 && expected != completeCount ->
                "$completeCount points complets pour $expected attendus. Vérifiez les lignes ou " +
                    "ajustez le nombre attendu dans les détails."
            else -> null
        }
    }
}
