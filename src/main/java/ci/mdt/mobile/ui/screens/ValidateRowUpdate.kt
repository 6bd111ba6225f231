/*
 * A callback that validates the captured row through CoordinateScanRows.validate at call time and
 * passes the result to updateRow with the row list, busy flag, pages state, page and index.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanPage
import ci.mdt.mobile.scan.CoordinateScanRows

private class ValidateRowUpdate(
    private val index: Int,
    private val row: ScanRow,
    private val rows: List<ScanRow>,
    private val busy: MutableState<Boolean>,
    private val pages: MutableState<List<CoordinateScanPage>>,
    private val page: CoordinateScanPage,
) : () -> Unit {
    override fun invoke() {
        updateRow(rows, busy, pages, page, index, CoordinateScanRows.validate(row))
    }
}
