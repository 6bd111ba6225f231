/*
 * Draws the delete icon shown on one page row, labelled in French for screen readers.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class RemovePageIcon(
    private val index: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = "Retirer la page " + (index + 1),
        )
    }
}
