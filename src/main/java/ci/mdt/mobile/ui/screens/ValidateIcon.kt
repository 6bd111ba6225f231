/*
 * Shows a filled check-circle icon whose accessibility description, in French, asks to validate
 * the row's label after checking.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ci.mdt.mobile.model.ScanRow

@Composable
fun ValidateIcon(row: ScanRow) {
    // Screen readers announce this description in place of the icon.
    Icon(
        Icons.Filled.CheckCircleOutline,
        "Valider ${row.label} après contrôle",
    )
}
