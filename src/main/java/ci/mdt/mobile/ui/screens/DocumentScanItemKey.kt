/*
 * Turns an (index, page) key function into an index-only lookup by reading items at that index.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentScanPage

internal class DocumentScanItemKey(
    val key: (Int, DocumentScanPage) -> Any,
    val items: List<DocumentScanPage>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
