package ci.mdt.mobile.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import ci.mdt.mobile.scan.DocumentScanDraft
import ci.mdt.mobile.scan.DocumentScanDraftStore
import ci.mdt.mobile.scan.DocumentScanPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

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
    error: MutableState<String>,
) {
    // The current snackbar is dismissed so the undo prompt shows at once instead of waiting behind
    // it.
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
    // Nothing is restored if another draft is open or the page is already back.
    if (draftHolder.value.id != draft.id || draftHolder.value.pages.any { it.id == page.id }) return
    // Restoring never takes a draft past 50 pages.
    if (draftHolder.value.pages.size >= 50) return
    val pages = draftHolder.value.pages.toMutableList()
    // If pages were removed meanwhile, the page goes at the end, e.g. index 7 with 5 pages left
    // puts it at 5.
    pages.add(index.coerceAtMost(pages.size), page)
    change(draftStore, draftHolder, saved, message, scope, working, external, error, draftHolder.value.copy(pages = pages), "Page restaurée.")
}
