/*
 * Suspends on the draft store's load and returns its Loaded result unchanged to whoever awaits
 * this action.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentScanDraftStore

import kotlinx.coroutines.CoroutineScope

internal class LoadDraftAction(
    private val store: DocumentScanDraftStore,
) {
    suspend operator fun invoke(scope: CoroutineScope): DocumentScanDraftStore.Loaded {
        return store.load()
    }
}
