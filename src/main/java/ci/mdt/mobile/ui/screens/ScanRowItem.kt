/*
 * Draws one full-width card for a scan row, where the lazy-list item holds the row's position in
 * rows rather than the row itself. It works out whether the row's coordinates are complete and
 * whether the row counts as ready, then passes both, with the shared page, busy and expansion
 * state, to ScanTileContent.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanPage
import ci.mdt.mobile.scan.CoordinateScanRows

@Composable
internal fun LazyItemScope.ScanRowItem(
    index: Int,
    items: List<Any>,
    rows: List<ScanRow>,
    busy: MutableState<Boolean>,
    pages: MutableState<List<CoordinateScanPage>>,
    page: CoordinateScanPage,
    expandedRow: MutableIntState
) {
    // The item must be a Number or the cast throws; toInt turns a Long 3 into row index 3.
    val rowIndex = (items[index] as Number).toInt()
    val row = rows[rowIndex]
    val complete = CoordinateScanRows.complete(row)
    // A complete row is ready once it needs no review or the user confirmed it
    val ready = complete && (!row.needsReview || row.userConfirmed)
    Card(
        modifier = Modifier.fillMaxWidth()
    ) {
        // cardIndex is the row's position in rows, not its position in the lazy list; for a
        // complete row with needsReview true and userConfirmed false, autoValidated is false until
        // the user confirms.
        ScanTileContent(
            cardIndex = rowIndex,
            row = row,
            busy = busy,
            pages = pages,
            page = page,
            rows = rows,
            expandedRow = expandedRow,
            hasValidCoordinates = complete,
            autoValidated = ready,
        )
    }
}
