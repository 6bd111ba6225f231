/*
 * Mirror of MovePageDownAction for the move-up button: a stateless click callback that gathers the
 * store, the scope and the same shared UI states and passes them all to changeDraft. The page is
 * identified by its id rather than its list position, so the callback still targets the right page
 * after other pages have been reordered.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentScanDraft
import ci.mdt.mobile.scan.DocumentScanDraftStore
import ci.mdt.mobile.scan.DocumentScanPage

import kotlinx.coroutines.CoroutineScope

internal class MovePageUpAction(
    private val page: DocumentScanPage,
    private val draftState: androidx.compose.runtime.MutableState<DocumentScanDraft>,
    private val store: DocumentScanDraftStore,
    private val readyState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String>,
    private val scope: CoroutineScope,
    private val workingState: androidx.compose.runtime.MutableState<Boolean>,
    private val externalState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        changeDraft(
            store = store,
            draftState = draftState,
            readyState = readyState,
            messageState = messageState,
            scope = scope,
            workingState = workingState,
            externalState = externalState,
            errorState = errorState,
            transform = currentDraft(draftState).move(page.id, -1),
        )
    }
}
