/*
 * Callback that deletes one row from a scan page, passes the shortened list to updateRows, and
 * then collapses whichever row was expanded.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanPage

private class RemoveRowAction(
    private val rows: List<ScanRow>,
    private val index: Int,
    private val pages: MutableState<List<CoordinateScanPage>>,
    private val page: CoordinateScanPage,
    private val expandedRow: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The remaining rows keep their order; an index outside the list removes nothing, so the
        // same rows go back to updateRows.
        val next = rows.filterIndexed { idx, _ -> idx != index }
        updateRows(pages, page, next)
        // Collapse any expanded row after removal
        expandedRow.intValue = -1
    }
}
