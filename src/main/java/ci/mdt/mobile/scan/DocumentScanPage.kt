/*
 * Keeps a page's edit history as parallel lists of image files and modes whose last entries are
 * the current state; each edit returns a copy with one pair appended, and undo removes the last
 * pair.
 */
package ci.mdt.mobile.scan

import java.io.File
import java.util.UUID

data class DocumentScanPage(
    val id: String = UUID.randomUUID().toString(),
    val versions: List<File>,
    val modes: List<DocumentScanMode> = List(versions.size) { DocumentScanMode.COLOR }
) {
    init {
        // Both lists must be non-empty and the same length, because file, mode and undo read them
        // together.
        require(versions.isNotEmpty() && versions.size == modes.size)
    }

    val file: File get() = versions.last()
    val mode: DocumentScanMode get() = modes.last()
    val canUndo: Boolean get() = versions.size > 1 || mode != DocumentScanMode.COLOR

    /** Ajoute une nouvelle version de l'image en conservant le mode courant. */
    fun edited(file: File): DocumentScanPage =
        copy(versions = versions + file, modes = modes + mode)

    fun withMode(mode: DocumentScanMode): DocumentScanPage {
        if (this.mode == mode) return this
        // Repeats the current file with the new mode, so a mode change is one undoable step.
        return copy(versions = versions + file, modes = modes + mode)
    }

    fun undo(): DocumentScanPage = when {
        versions.size > 1 -> copy(
            versions = versions.dropLast(1),
            modes = modes.dropLast(1)
        )
        // Only reached with a single version in a non-color mode, which resets the page to color.
        canUndo -> original()
        else -> this
    }

    /** Restaure le cliché capturé de cette page, en mode couleur. */
    fun original(): DocumentScanPage =
        copy(versions = versions.take(1), modes = listOf(DocumentScanMode.COLOR))
}
