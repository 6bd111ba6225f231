package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentScanDraft
import ci.mdt.mobile.scan.DocumentScanDraftStore
import ci.mdt.mobile.scan.DocumentScanPage

import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that shifts one page a single step earlier and passes the resulting draft,
 * together with all of the screen's state holders, to changeDraft.
 */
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
        val pageValue = page
        val draftStateValue = draftState
        val storeValue = store
        val readyStateValue = readyState
        val messageStateValue = messageState
        val scopeValue = scope
        val workingStateValue = workingState
        val externalStateValue = externalState
        val errorStateValue = errorState
        changeDraft(
            store = storeValue,
            draftState = draftStateValue,
            readyState = readyStateValue,
            messageState = messageStateValue,
            scope = scopeValue,
            workingState = workingStateValue,
            externalState = externalStateValue,
            errorState = errorStateValue,
            transform = currentDraft(draftStateValue).move(pageValue.id, -1),
        )
    }
}
