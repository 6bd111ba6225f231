/*
 * Draft edits show in the UI state at once and are then saved on the IO dispatcher from the given
 * scope. workingState stays set while the save runs. Removing a page uses this same path and then
 * shows a snackbar with an undo action. The restore waits until neither working nor external is
 * set. It puts the page back only if the same draft is still shown, the draft lacks the page and
 * it has fewer than 50 pages. Save errors go to errorState; cancellation is rethrown.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import ci.mdt.mobile.scan.DocumentScanDraft
import ci.mdt.mobile.scan.DocumentScanDraftStore
import ci.mdt.mobile.scan.DocumentScanPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The draft as it stands now, not as it stood when the action was built. */
internal fun currentDraft(draftState: MutableState<DocumentScanDraft>): DocumentScanDraft = draftState.value

/**
 * Shows transform at once, then saves it; done goes to the message once the draft is written.
 * workingState stays set while the draft is written.
 */
internal fun changeDraft(
    store: DocumentScanDraftStore,
    draftState: MutableState<DocumentScanDraft>,
    readyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    scope: CoroutineScope,
    workingState: MutableState<Boolean>,
    externalState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    transform: DocumentScanDraft,
    done: String = "",
) {
    // If the save later fails, draftState keeps this new value and only errorState reports it.
    draftState.value = transform
    workingState.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { store.save(transform) }
            // readyState and the message are set only after store.save returns without error.
            readyState.value = true
            messageState.value = done
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            errorState.value = e.message ?: "Le brouillon n'a pas pu être enregistré."
        } finally {
            // Cleared after success, failure or cancellation alike, which is what lets a waiting
            // restore go on.
            workingState.value = false
        }
    }
}

/** Removes the page at once and offers to put it back at its place from the snackbar. */
internal fun removePage(
    draftState: MutableState<DocumentScanDraft>,
    scope: CoroutineScope,
    store: DocumentScanDraftStore,
    readyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    snackbar: SnackbarHostState,
    workingState: MutableState<Boolean>,
    externalState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    page: DocumentScanPage,
    index: Int,
) {
    // This pre-removal snapshot is passed to the restore so it can check the draft id.
    val draft = currentDraft(draftState)
    changeDraft(
        store, draftState, readyState, messageState, scope, workingState, externalState, errorState,
        draft.copy(pages = draft.pages.filterNot { it.id == page.id }),
    )
    // The snackbar runs in its own coroutine, so removePage returns without waiting for the user.
    scope.launch {
        restoreRemovedPage(snackbar, index, draft, workingState, externalState, draftState, page, store, readyState, messageState, scope, errorState)
    }
}

private suspend fun restoreRemovedPage(
    snackbarHostState: SnackbarHostState,
    index: Int,
    draft: DocumentScanDraft,
    working: MutableState<Boolean>,
    external: MutableState<Boolean>,
    draftHolder: MutableState<DocumentScanDraft>,
    page: DocumentScanPage,
    draftStore: DocumentScanDraftStore,
    saved: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    error: MutableState<String?>,
) {
    // Dismissing the current snackbar lets the undo offer for this page show at once rather than
    // wait behind an earlier one.
    snackbarHostState.currentSnackbarData?.dismiss()
    val result = snackbarHostState.showSnackbar(
        message = "Page ${index + 1} retirée",
        actionLabel = "Annuler",
        duration = SnackbarDuration.Long,
    )
    // If the snackbar is dismissed or times out, the page stays removed.
    if (result != SnackbarResult.ActionPerformed) return
    // Wait until no other operation is running before restoring.
    snapshotFlow { working.value || external.value }.first { !it }
    // Stops if another draft is now shown or the page is already back, so the same page is never
    // restored twice.
    if (draftHolder.value.id != draft.id || draftHolder.value.pages.any { it.id == page.id }) return
    if (draftHolder.value.pages.size >= 50) return
    val pages = draftHolder.value.pages.toMutableList()
    // Example: removing index 4 from 5 pages leaves 4, and coerceAtMost(4) puts the page back at
    // 4. If only 2 pages remain by then, it goes to index 2, the end.
    pages.add(index.coerceAtMost(pages.size), page)
    changeDraft(draftStore, draftHolder, saved, message, scope, working, external, error, draftHolder.value.copy(pages = pages), "Page restaurée.")
}
