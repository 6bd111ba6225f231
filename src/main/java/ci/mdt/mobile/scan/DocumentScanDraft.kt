/*
 * Holds an immutable draft of a multi-page scan with its title, paper format, default mode and
 * ordered pages. Reordering and page edits return changed copies, and an unknown page id leaves
 * the page list as it was.
 */
package ci.mdt.mobile.scan

import java.util.UUID

internal data class DocumentScanDraft(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "Document scanné",
    val format: PaperFormat = PaperFormat.A4,
    val pages: List<DocumentScanPage> = emptyList(),
    val defaultMode: DocumentScanMode = DocumentScanMode.COLOR,
) {
    /**
     * With pages a, b, c, move(a, 2) removes a and inserts it at index 2, giving b, c, a.
     */
    fun move(pageId: String, delta: Int): DocumentScanDraft {
        val from = pages.indexOfFirst { it.id == pageId }
        val to = from + delta
        if (from < 0 || to !in pages.indices) return this
        return copy(pages = pages.toMutableList().apply { add(to, removeAt(from)) })
    }

    /**
     * Applies edit to every page with a matching id; the other pages are kept as they are.
     */
    fun update(pageId: String, edit: (DocumentScanPage) -> DocumentScanPage) =
        copy(pages = pages.map { if (it.id == pageId) edit(it) else it })

    companion object { const val MAX_PAGES = 50 }
}
