/*
 * Draws one scanned page's card row: a thumbnail, the page number and mode label, a pair of move
 * buttons and a delete button. CardContent packs every shared state, the scope, the store and the
 * snackbar host into a DocumentScanPageCardContent and runs its Content with the caller's
 * ColumnScope. Each button's click handler is an action object built inside remember, so it is
 * rebuilt only when one of its keys changes. All three buttons are disabled while busy is true,
 * and the move buttons are also bounded by the page's position in the current draft.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.scan.DocumentScanDraft
import ci.mdt.mobile.scan.DocumentScanDraftStore
import ci.mdt.mobile.scan.DocumentScanPage
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the composable's parameters as fields so Content and the action objects it builds read one
 * shared set of states without threading them through each call.
 */
private class DocumentScanPageCardContent(
    private val page: DocumentScanPage,
    private val draftState: MutableState<DocumentScanDraft>,
    private val workingState: MutableState<Boolean>,
    private val externalState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val messageState: MutableState<String>,
    private val scope: CoroutineScope,
    private val store: DocumentScanDraftStore,
    private val readyState: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val index: Int,
    private val busy: Boolean
) {
    @Composable
    @Suppress("UnusedParameter")
    fun ColumnScope.Content() {
        Row(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            ScanDocumentImage(page, 240, modifier = Modifier.size(width = 66.dp, height = 86.dp))
            // The weight of 1 gives this text column all the width the thumbnail and buttons leave
            // free, which pushes the buttons to the row's end.
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The index is zero-based, so the first card (index 0) reads "Page 1".
                Text("Page ${index + 1}", style = MaterialTheme.typography.titleMedium)
                Text(page.mode.label, style = MaterialTheme.typography.bodySmall)
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Disabled on the first card: with index 0 the check index > 0 fails, so the top
                // page has no upward move.
                IconButton(
                    onClick = remember(workingState, externalState, errorState, messageState, scope, store, draftState, readyState, page) {
                        MovePageUpAction(
                            page,
                            draftState,
                            store,
                            readyState,
                            messageState,
                            scope,
                            workingState,
                            externalState,
                            errorState
                        )
                    },
                    modifier = Modifier.size(40.dp),
                    enabled = !busy && index > 0,
                    content = moveUpContent(index)
                )
                // Disabled on the last card, read from the live draft: with three pages lastIndex
                // is 2, so only indexes 0 and 1 can move down.
                IconButton(
                    onClick = remember(workingState, externalState, errorState, messageState, scope, store, draftState, readyState, page) {
                        MovePageDownAction(
                            page,
                            draftState,
                            store,
                            readyState,
                            messageState,
                            scope,
                            workingState,
                            externalState,
                            errorState
                        )
                    },
                    modifier = Modifier.size(40.dp),
                    enabled = !busy && index < draftState.value.pages.lastIndex,
                    content = moveDownContent(index)
                )
            }
            // Unlike the move buttons, this one is limited only by busy, so a single remaining
            // page can still be removed. Its remember keys include snackbar and index because
            // RemovePageAction receives both.
            IconButton(
                enabled = !busy,
                onClick = remember(draftState, workingState, externalState, errorState, messageState, scope, store, readyState, snackbar, page, index) {
                    RemovePageAction(
                        page,
                        index,
                        draftState,
                        scope,
                        store,
                        readyState,
                        messageState,
                        snackbar,
                        workingState,
                        externalState,
                        errorState
                    )
                },
                content = deleteContent(index)
            )
        }
    }
}

// The icon classes are called from a composable lambda: Compose passes its composer only there.
private fun moveUpContent(index: Int): @Composable () -> Unit = { MoveUpIcon(index)() }
/**
 * Each wrapper builds its icon object with the card's index and calls it at once inside the
 * lambda.
 */
private fun moveDownContent(index: Int): @Composable () -> Unit = { MoveDownIcon(index)() }
private fun deleteContent(index: Int): @Composable () -> Unit = { RemovePageIcon(index)() }

@Composable
internal fun ColumnScope.CardContent(
    page: DocumentScanPage,
    draftState: MutableState<DocumentScanDraft>,
    workingState: MutableState<Boolean>,
    externalState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    messageState: MutableState<String>,
    scope: CoroutineScope,
    store: DocumentScanDraftStore,
    readyState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    index: Int,
    busy: Boolean,
) {
    // The with block makes the instance the dispatch receiver, so the member extension Content can
    // run against the ColumnScope this function already has.
    with(
        DocumentScanPageCardContent(
            page, draftState, workingState, externalState, errorState, messageState, scope, store, readyState, snackbar, index, busy,
        ),
    ) { Content() }
}
