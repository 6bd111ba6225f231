/*
 * Draws the down-arrow icon shown on one page row, labelled in French for screen readers.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class MoveDownIcon(
    private val index: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = "Descendre la page " + (index + 1),
            )
    }
}
