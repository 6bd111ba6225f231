/*
 * Renders one survey-point row of a lazy list. It takes the borne at the given index from items
 * and the entry before it from bornes. Selection is read from the shared selectedIds list, and it
 * passes remembered callbacks to SelectableSurveyPointCard. Deleting only records the borne in
 * pendingDelete for another part of the screen to act on.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import ci.mdt.mobile.model.Borne

private class SurveyPointsItemContent(
    private val items: List<Borne>,
    private val bornes: List<Borne>,
    private val selectedIds: SnapshotStateList<Int>,
    private val pendingDelete: MutableState<Borne?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val borne = items[index]
        // The previous entry comes from bornes, not items. At index 0, getOrNull yields null.
        val previous = bornes.getOrNull(index - 1)
        val selected = borne.id in selectedIds
        val onSelectedChange: (Boolean) -> Unit = remember(borne) {
            { checked ->
                if (checked) {
                    // The membership check keeps each id at most once in selectedIds.
                    if (borne.id !in selectedIds) selectedIds += borne.id
                } else {
                    selectedIds -= borne.id
                }
            }
        }
        val onDelete: () -> Unit = remember(borne) {
            { pendingDelete.value = borne }
        }
        SelectableSurveyPointCard(
            borne = borne,
            previous = previous,
            selected = selected,
            onSelectedChange = onSelectedChange,
            onDelete = onDelete,
        )
    }
}
