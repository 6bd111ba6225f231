/*
 * Click callback that writes the clicked page's id into the shared selection state.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentScanPage

internal class SelectPageAction(
    private val page: DocumentScanPage,
    private val selectedId: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = page.id
    }
}
