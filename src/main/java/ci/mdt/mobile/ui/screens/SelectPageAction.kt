package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentScanPage

internal class SelectPageAction(
    private val page: DocumentScanPage,
    private val selectedId: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val pageValue = page
        val selectedIdValue = selectedId
        // Writing the page id into shared Compose state makes every reader of selectedId
        // recompose.
        selectedIdValue.value = pageValue.id
    }
}
