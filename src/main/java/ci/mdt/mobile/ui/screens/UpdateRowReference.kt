/*
 * Callback for reference edits that builds a row copy with the new reference and hands it to
 * updateRow, along with the list, busy flag, page state and position.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanPage

private class UpdateRowReference(
    private val index: Int,
    private val row: ScanRow,
    private val rows: List<ScanRow>,
    private val busy: MutableState<Boolean>,
    private val pages: MutableState<List<CoordinateScanPage>>,
    private val page: CoordinateScanPage
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Each edit resets quantity to 0, sets needsReview and clears userConfirmed, so a row that
        // was confirmed must be confirmed again after any reference change.
        updateRow(
            rows,
            busy,
            pages,
            page,
            index,
            row.copy(
                reference = v,
                quantity = 0,
                needsReview = true,
                userConfirmed = false
            )
        )
    }
}
