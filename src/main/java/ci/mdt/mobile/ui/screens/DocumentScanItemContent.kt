/*
 * Renders one page of the scan list as a card. The lazy list calls it with its item scope and an
 * index into items. Clicking the card records the page id in selectedId, and the card is disabled
 * while busy. The draft, status states, coroutine scope, store and snackbar are handed to
 * CardContent together with the page, its index and the busy flag.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ci.mdt.mobile.scan.DocumentScanDraft
import ci.mdt.mobile.scan.DocumentScanDraftStore
import ci.mdt.mobile.scan.DocumentScanPage
import kotlinx.coroutines.CoroutineScope

internal class DocumentScanItemContent(
    val items: List<DocumentScanPage>,
    val busy: Boolean,
    val selectedId: MutableState<String?>,
    val draft: MutableState<DocumentScanDraft>,
    val working: MutableState<Boolean>,
    val external: MutableState<Boolean>,
    val error: MutableState<String?>,
    val message: MutableState<String>,
    val scope: CoroutineScope,
    val draftStore: DocumentScanDraftStore,
    val saved: MutableState<Boolean>,
    val snackbar: SnackbarHostState
) {
    @Composable
    public operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val item = items[index]
        // The click lambda is remembered per selectedId state and page, so a stable lambda is
        // reused across recompositions of the same item.
        Card(
            onClick = remember(selectedId, item) { { selectedId.value = item.id } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy
        ) {
            CardContent(
                item,
                draft,
                working,
                external,
                error,
                message,
                scope,
                draftStore,
                saved,
                snackbar,
                index,
                busy
            )
        }
    }
}
