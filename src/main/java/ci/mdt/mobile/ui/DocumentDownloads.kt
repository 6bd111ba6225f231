/*
 * Publishes generated files into the shared Downloads collection through MediaStore.
 * produceDocumentBundle creates a hidden staging directory inside the project folder and lets the
 * caller generate into it. It then renames the staging directory to its final name and hands the
 * files to publishDocumentBundle. publishDocumentBundle inserts each file as a pending entry,
 * copies its bytes, and then clears the pending flag on all entries in one batch. At each stage, a
 * failure removes whatever the earlier steps created before the error is rethrown.
 */
package ci.mdt.mobile.ui

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Returns the trimmed name, or null when it cannot serve as a single folder name: for example "
 * Rapport  " gives "Rapport", while "a/b", "" and ".tmp" give null.
 */
fun downloadsFolderName(value: String): String? {
    val folder = value.trim()
    if (folder.isEmpty() || folder.length > 80 || folder.startsWith('.') || folder.endsWith('.')) {
        return null
    }
    if (folder.any { it.isISOControl() || it in """/\:*?"<>|""" }) {
        return null
    }
    return folder
}

/**
 * Copie d’un coup tout le contenu d’un dossier avec MediaStore puis rend Téléchargements cohérent.
 */
fun publishDocumentBundle(context: Context, folder: String, files: List<File>) {
    val safeFolder = requireNotNull(downloadsFolderName(folder)) { "Le nom du dossier est invalide." }
    // Every file must be a regular file with at least one byte, and the list must not be empty.
    require(files.isNotEmpty() && files.all { it.isFile && it.length() > 0L }) {
        "La production contient un fichier manquant ou vide."
    }
    val resolver = context.contentResolver
    val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    // With DIRECTORY_DOWNLOADS this gives, for example, "Download/Rapport/".
    val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/$safeFolder/"
    val inserted = mutableListOf<Uri>()
    try {
        files.forEach { file ->
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, file.name)
                put(MediaStore.Downloads.MIME_TYPE, mimeFor(file))
                put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
                // A pending entry stays hidden from other apps until the batch below sets the flag
                // back to 0.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = resolver.insert(collection, values)
                ?: error("Impossible de créer ${file.name} dans Téléchargements.")
            // The URI is recorded before writing, so a failed copy still has its entry deleted in
            // the catch block.
            inserted += uri
            val stream = resolver.openOutputStream(uri, "w")
                ?: error("Impossible d’écrire ${file.name} dans Téléchargements.")
            // The buffer is 64 times DEFAULT_BUFFER_SIZE, which is 512 KiB; copyTo returns the
            // number of bytes written, which is checked against the source length.
            val copied = stream.use { output ->
                file.inputStream().use { input ->
                    input.copyTo(output, DEFAULT_BUFFER_SIZE * 64)
                }
            }
            check(copied == file.length()) { "La copie de ${file.name} est incomplète." }
        }
        // Each update expects to touch exactly one row, so applyBatch throws if an entry
        // disappeared, and the cleanup then runs.
        val operations = ArrayList<ContentProviderOperation>(inserted.size).apply {
            inserted.forEach { uri ->
                add(
                    ContentProviderOperation.newUpdate(uri)
                        .withValue(MediaStore.Downloads.IS_PENDING, 0)
                        .withExpectedCount(1)
                        .build(),
                )
            }
        }
        // Les fichiers ne deviennent visibles qu’ensemble, une fois tous copiés.
        resolver.applyBatch(MediaStore.AUTHORITY, operations)
    } catch (error: Exception) {
        // En cas d’échec, les entrées déjà insérées sont retirées de Téléchargements.
        inserted.forEach { runCatching { resolver.delete(it, null, null) } }
        throw error
    }
}

/**
 * Compose la production dans un État interne privé, puis rend d’un coup le dossier
 * intégralement copié et synchronisé à Téléchargements/[folder]/.
 */
suspend fun produceDocumentBundle(
    context: Context,
    projectFolder: File,
    folder: String,
    generate: suspend (File) -> File,
): ProducedDocumentBundle {
    // An existing directory is reused; otherwise the folder and any missing parents are created.
    if (!projectFolder.isDirectory && !projectFolder.mkdirs()) {
        error("Le dossier du projet est inaccessible.")
    }
    val safeFolder = requireNotNull(downloadsFolderName(folder)) { "Le nom du dossier est invalide." }
    // The leading dot keeps the staging directory apart from finished productions, for example
    // ".production-123".
    val staging = Files.createTempDirectory(projectFolder.toPath(), ".production-").toFile()
    // The final sibling directory drops only the leading dot: ".production-123" becomes
    // "production-123".
    val finalDirectory = File(projectFolder, staging.name.removePrefix("."))
    try {
        val generatedPath = generate(staging)
        val relativePrimary = generatedPath.relativeTo(staging)
        // The generator may return either a directory or a single file; for a file, its parent
        // directory is published.
        val generated = if (generatedPath.isDirectory) {
            generatedPath
        } else {
            checkNotNull(generatedPath.parentFile)
        }
        val relativeDirectory = generated.relativeTo(staging)
        val files = generated.listFiles().orEmpty().filter { it.isFile }
        // A cancellation here throws before the move, so the finally block deletes the whole
        // staging directory.
        coroutineContext.ensureActive()
        Files.move(staging.toPath(), finalDirectory.toPath())
        // After the move, the paths recorded relative to staging are resolved again under the
        // final directory.
        val finalDirectoryInside = finalDirectory.resolve(relativeDirectory)
        val finalFiles = files.map { File(finalDirectoryInside, it.name) }
        // Seuls les fichiers directement contenus dans le dossier généré
        // sont rendus visibles dans Téléchargements.
        publishDocumentBundle(context, safeFolder, finalFiles)
        // Null when the generator returned a directory, or when the returned file no longer exists
        // after the move.
        val primary = finalDirectory.resolve(relativePrimary).takeIf(File::isFile)
        return ProducedDocumentBundle(
            primary = primary,
            directory = finalDirectoryInside,
            count = files.size,
        )
    } catch (error: Exception) {
        // A missing staging directory next to an existing final one means the move succeeded.
        if (finalDirectory.isDirectory && !staging.exists()) {
            // L’échec est survenu après le déplacement final : on retire le dossier final.
            finalDirectory.deleteRecursively()
        }
        throw error
    } finally {
        if (staging.isDirectory) staging.deleteRecursively()
    }
}
