/*
 * Draws the up-arrow icon shown on one page row, labelled in French for screen readers.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class MoveUpIcon(
    private val index: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label adds one to the zero-based index, so index 2 is read as "Monter la page 3".
        Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Monter la page " + (index + 1))
    }
}
