package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableIntState

// Collapses the row if it is already expanded, otherwise expands it.
private class ToggleExpandedRow(
    private val index: Int,
    private val expandedRow: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val current = expandedRow.intValue
        // -1 means no row is open, so at most one row is expanded at a time.
        expandedRow.intValue = if (current == index) -1 else index
    }
}
