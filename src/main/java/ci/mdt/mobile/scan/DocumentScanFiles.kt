/*
 * Chooses an unused output file name from a document title and writes exports through a temporary
 * file in the same folder. The final name only appears once the content is complete and non-empty.
 */
package ci.mdt.mobile.scan

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object DocumentScanFiles {
    fun output(directory: File, title: String, extension: String): File {
        require(extension in setOf("pdf", "docx"))
        directory.mkdirs()
        // Control and reserved characters become "_", and surrounding spaces and dots are
        // stripped; for example, "Rapport: 3/4" becomes "Rapport_ 3_4".
        val clean = title
            .replace(Regex("[\\p{Cntrl}\\\\/:*?\"<>|]"), "_")
            .trim()
            .trim('.')
            .take(100)
            .ifBlank { "Document scanné" }
        var candidate = File(directory, "$clean.$extension")
        var index = 2
        // If "Doc.pdf" exists, "Doc_2.pdf", "Doc_3.pdf" and so on are tried in turn.
        while (candidate.exists()) {
            candidate = File(directory, "${clean}_$index.$extension")
            index++
        }
        return candidate
    }

    /** Écrit dans un fichier temporaire du même dossier puis le renomme vers la sortie. */
    suspend fun publish(
        output: File,
        writer: suspend (File) -> Unit,
    ) {
        output.parentFile?.mkdirs()
        val temporary = File.createTempFile("export_", ".tmp", output.parentFile)
        try {
            writer(temporary)
            // A cancellation during writing throws here, before the output name is created.
            currentCoroutineContext().ensureActive()
            require(temporary.length() > 0L) { "Le document produit est vide." }
            // Without REPLACE_EXISTING, this fails if a file took the output name after output()
            // chose it.
            Files.move(temporary.toPath(), output.toPath())
        } finally {
            temporary.delete()
        }
    }
}
