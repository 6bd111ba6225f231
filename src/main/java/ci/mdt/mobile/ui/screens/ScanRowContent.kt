/*
 * Shows a scan row's label followed by an 18 dp chevron whose direction depends on whether this
 * row is the one recorded in the shared expandedRow state.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.model.ScanRow

@Composable
private fun RowScope.ScanRowContent(
    row: ScanRow,
    index: Int,
    expandedRow: MutableIntState,
) {
    Text(row.label)
    Icon(
        imageVector = if (expandedRow.intValue == index) {
            Icons.Default.ExpandLess
        } else {
            Icons.Default.ExpandMore
        },
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
