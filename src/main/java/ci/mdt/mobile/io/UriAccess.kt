package ci.mdt.mobile.io

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Utilitaires d'accès aux URIs "content" et "file" :
 *   - tentative de persistance de la permission de lecture,
 *   - lecture via [openForRead] qui essaie plusieurs méthodes.
 */
object UriAccess {

    /**
     * Lit le nom complet du fichier pour une URI quelconque.
     * Renvoie une chaîne vide si rien d'exploitable.
     */
    fun displayName(context: Context, uri: Uri): String {
        if (uri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
            return File(uri.path ?: return "").name
        }
        // 1. Requête DISPLAY_NAME standard
        val name = runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { cur ->
                val idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && cur.moveToFirst()) cur.getString(idx) else null
            }
        }.getOrNull()
        // A blank or missing name, or a cursor with no rows, falls back to the path.
        if (!name.isNullOrBlank()) return name
        // 2. Fallback : dernier segment de l'URI (souvent le nom de fichier)
        val fallback = uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast(':')
        return fallback ?: ""
    }

    /**
     * Tente de rendre persistante la permission de lecture d'une URI content://.
     * No-op silencieux en cas d'échec.
     */
    fun tryPersistReadPermission(context: Context, uri: Uri) {
        if (!uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) return
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Les exceptions (ex. SecurityException) sont ignorées.
    }

    /**
     * Copie le contenu d'une URI vers un fichier local (remplacé s'il existe)
     * et renvoie sa taille. La lecture passe par [openForRead].
     */
    fun copyToFile(context: Context, uri: Uri, target: File): Long {
        target.parentFile?.mkdirs()
        // The old file is deleted first, so a failed open leaves no stale content at this path.
        if (target.exists()) target.delete()

        val src: InputStream = openForRead(context, uri)
            ?: throw IllegalStateException("Android n'a pas permis l'accès au fichier sélectionné.")
        src.use { input ->
            BufferedOutputStream(FileOutputStream(target), 256 * 1024).use { out ->
                input.copyTo(out, bufferSize = 256 * 1024)
            }
        }
        // An empty copy counts as failure, and the file is removed so no zero-length file remains.
        if (!target.isFile || target.length() <= 0L) {
            target.delete()
            throw IllegalStateException("Le fichier sélectionné est vide ou inaccessible.")
        }
        return target.length()
    }

    /**
     * Copie une image sélectionnée par l'utilisateur dans un dossier applicatif et retourne
     * un fichier local exploitable pour l'aperçu.
     */
    fun materializeImage(context: Context, uri: Uri, directory: File, prefix: String = "IMG"): File {
        // A failure here is ignored, and the copy relies on the current grant.
        tryPersistReadPermission(context, uri)
        val displayName = displayName(context, uri)
        // If getType throws or returns null, the extension comes from the name or defaults to
        // "jpg".
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull().orEmpty().lowercase()
        val allowed = setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "bmp")
        // The empty default makes a name without a dot yield "" rather than the whole name.
        val extensionFromName = displayName.substringAfterLast('.', "").lowercase()
        val extension = when {
            // A known extension from the name is kept, lowercased: "photo.JPEG" gives "jpeg".
            extensionFromName in allowed -> displayName.substringAfterLast('.').lowercase()
            mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"
            // Both HEIC and HEIF types are saved with the "heic" extension.
            mime.contains("heic") || mime.contains("heif") -> "heic"
            else -> "jpg"
        }
        directory.mkdirs()
        // Gives e.g. "IMG_1700000000000_42.jpg". The random suffix separates copies made in the
        // same millisecond.
        val target = File(directory, "${prefix}_${System.currentTimeMillis()}_${(0..9999).random()}.$extension")
        copyToFile(context, uri, target)
        return target
    }

    /**
     * Ouvre un flux d'entrée depuis n'importe quelle URI. Plusieurs tentatives,
     * du plus spécifique au plus général. Renvoie null si rien ne marche.
     */
    private fun openForRead(context: Context, uri: Uri): InputStream? {
        // a) URI file:// — lecture directe
        if (uri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
            val path = uri.path ?: return null
            // A directory or a missing file gives null, which makes copyToFile throw.
            val f = File(path).takeIf { it.isFile } ?: return null
            return java.io.FileInputStream(f)
        }
        val cr = context.contentResolver
        // b) Tentative 1 : ParcelFileDescriptor
        runCatching {
            // The `return` inside the lambda leaves openForRead itself. A thrown exception or a
            // null descriptor falls through to the next attempt.
            cr.openFileDescriptor(uri, "r")?.let { return ParcelFileInputStream(it) }
        }
        // c) Tentative 2 : AssetFileDescriptor
        runCatching { cr.openAssetFileDescriptor(uri, "r") }.getOrNull()
            ?.let { return AssetFileInputStream(it) }
        // d) Tentative 3 : ContentResolver.openInputStream
        runCatching {
            // This also returns from openForRead directly. On null or failure, the function ends
            // with null.
            cr.openInputStream(uri)?.let { return it }
        }
        return null
    }
}
