/*
 * Renders one lazy-list row by turning the row index into a file from items and wrapping
 * FileCardContent in a Card. The card receives that file along with every callback and shared
 * state held here.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class DocumentItemContent(
    private val items: List<File>,
    private val onPreviewPdf: (File) -> Unit,
    private val onPreviewCad: (CadPreviewTarget) -> Unit,
    private val ctx: Context,
    private val p: State<Project?>,
    private val scope: CoroutineScope,
    private val conversionText: MutableState<String?>,
    private val tick: MutableIntState,
    private val renameTarget: MutableState<File?>,
    private val deleteTarget: MutableState<File?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        // An index outside items throws IndexOutOfBoundsException, so indices must come from a
        // list the same size as items.
        val file = items[p2]
        Card {
            // Every row gets the same tick, renameTarget and deleteTarget instances, so a change
            // made from one card is visible to all rows that read them.
            FileCardContent(
                file,
                onPreviewPdf,
                onPreviewCad,
                ctx,
                p,
                scope,
                conversionText,
                tick,
                renameTarget,
                deleteTarget
            )
        }
    }
}
