package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanPage
import ci.mdt.mobile.scan.CoordinateScanRows

private fun readPages(state: MutableState<List<CoordinateScanPage>>): List<CoordinateScanPage> = state.value
private fun readQuery(state: MutableState<String>): String = state.value
/**
 * Replaces every page whose id matches page.id and leaves the rest in order. The transform gets
 * the entry now in state, not the page snapshot passed in, so edits made since that snapshot are
 * kept. No match leaves the list as it was.
 */
private fun editPage(
    state: MutableState<List<CoordinateScanPage>>,
    page: CoordinateScanPage,
    transform: (CoordinateScanPage) -> CoordinateScanPage,
) = writePages(state, readPages(state).map { current -> if (current.id == page.id) transform(current) else current })
/**
 * Setting new rows also clears any error on that page.
 */
private fun updateRows(state: MutableState<List<CoordinateScanPage>>, page: CoordinateScanPage, rows: List<ScanRow>) {
    editPage(state, page) { it.copy(rows = rows, error = null) }
}
/**
 * Rows are kept; passing null clears the error.
 */
private fun setError(state: MutableState<List<CoordinateScanPage>>, page: CoordinateScanPage, message: String?) {
    editPage(state, page) { it.copy(error = message) }
}
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readName(state: MutableState<String>): String = state.value
private fun readNames(state: MutableState<ArrayList<String>>): ArrayList<String> = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMessage(state: MutableState<String>): String = state.value
private fun readOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPath(state: MutableState<String>): String = state.value
private fun readSavedPages(state: MutableState<List<CoordinateScanPage>>): List<CoordinateScanPage> = state.value
private fun readProgress(state: MutableState<Double>): Double = state.value
private fun writeProgress(state: MutableState<Double>, value: Double) { state.value = value }
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDialog(state: MutableState<Boolean>): Boolean = state.value
private fun writeDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIndex(state: MutableIntState): Int = state.intValue
private fun readCount(state: MutableIntState): Int = state.intValue

/**
 * Does nothing while flag is true. The edit is built from list, not the page's stored rows, so
 * list must hold the page's current rows.
 */
private fun updateRow(
    list: List<ScanRow>,
    flag: MutableState<Boolean>,
    pages: MutableState<List<CoordinateScanPage>>,
    page: CoordinateScanPage,
    i: Int,
    row: ScanRow,
) { if (!readFlag(flag)) updateRows(pages, page, CoordinateScanRows.edit(list, i, row)) }
