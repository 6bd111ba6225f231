/*
 * Shows a filled delete-outline icon whose accessibility description, in French, names the row's
 * label.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ci.mdt.mobile.model.ScanRow

@Composable
fun DeleteIcon(row: ScanRow) {
    // Screen readers announce this description in place of the icon.
    Icon(
        Icons.Filled.DeleteOutline,
        "Supprimer ${row.label}",
    )
}
