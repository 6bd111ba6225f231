package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentScanPage

/**
 * Every page shares the null content type.
 */
internal class DocumentScanItemContentType(val items: List<DocumentScanPage>) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
