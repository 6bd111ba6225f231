/*
 * Callback that blanks a scan row's label and hands the edited row to updateRow, along with the
 * row list, busy flag, page state and the row's position.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanPage

private class ClearRowLabel(
    private val index: Int,
    private val row: ScanRow,
    private val rows: List<ScanRow>,
    private val busy: MutableState<Boolean>,
    private val pages: MutableState<List<CoordinateScanPage>>,
    private val page: CoordinateScanPage
) : () -> Unit {
    override fun invoke() {
        // Clearing the label also zeroes the quantity, sets needsReview and withdraws
        // userConfirmed, so the row must be checked again; copy builds a new row and leaves the
        // captured one unchanged.
        updateRow(
            rows,
            busy,
            pages,
            page,
            index,
            row.copy(
                label = "",
                quantity = 0,
                needsReview = true,
                userConfirmed = false
            )
        )
    }
}
