/*
 * Turns a page's remove button into a no-argument click callback that delegates all the work to
 * removePage. Besides the store, scope and shared draft, ready, message, working, external and
 * error states, it also carries the snackbar host. It keeps both the page and its zero-based row
 * index, so removePage receives the page's identity and its position.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material3.SnackbarHostState

import ci.mdt.mobile.scan.DocumentScanDraft
import ci.mdt.mobile.scan.DocumentScanDraftStore
import ci.mdt.mobile.scan.DocumentScanPage

import kotlinx.coroutines.CoroutineScope

internal class RemovePageAction(
    private val page: DocumentScanPage,
    private val index: Int,
    private val draftState: androidx.compose.runtime.MutableState<DocumentScanDraft>,
    private val scope: CoroutineScope,
    private val store: DocumentScanDraftStore,
    private val readyState: androidx.compose.runtime.MutableState<Boolean>,
    private val messageState: androidx.compose.runtime.MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val workingState: androidx.compose.runtime.MutableState<Boolean>,
    private val externalState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by name, so the differing parameter order here and in removePage
        // cannot swap page and index.
        removePage(
            draftState = draftState,
            scope = scope,
            store = store,
            readyState = readyState,
            messageState = messageState,
            snackbar = snackbar,
            workingState = workingState,
            externalState = externalState,
            errorState = errorState,
            page = page,
            index = index,
        )
    }
}
