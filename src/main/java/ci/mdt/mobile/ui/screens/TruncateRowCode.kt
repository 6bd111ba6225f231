/*
 * Callback for code edits that keeps only the first 16 characters of the text and hands the
 * updated row copy to updateRow.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanPage

private class TruncateRowCode(
    private val index: Int,
    private val row: ScanRow,
    private val rows: List<ScanRow>,
    private val busy: MutableState<Boolean>,
    private val pages: MutableState<List<CoordinateScanPage>>,
    private val page: CoordinateScanPage
) : (String) -> Unit {
    /**
     * Unlike label and reference edits, this leaves quantity and the review flags untouched; a
     * 20-character entry is stored as its first 16.
     */
    override fun invoke(text: String) {
        // Codes are limited to 16 characters
        updateRow(rows, busy, pages, page, index, row.copy(code = text.take(16)))
    }
}
