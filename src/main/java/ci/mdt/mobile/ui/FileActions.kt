/*
 * Opens and shares files the app produces through other Android apps, with extra handling for DXF
 * and DWG drawings. Other files go out as FileProvider URIs whose authority is the package name
 * plus ".files", typed by mimeFor. CAD files are first checked by
 * requireCadContentMatchesExtension. To open one, the code looks for an external activity that
 * explicitly declares a CAD MIME type; if that launch fails, it publishes a copy to the shared
 * Downloads collection and tries again with that URI. Sharing also publishes that public copy
 * before sending the private URI through a chooser.
 */
package ci.mdt.mobile.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use

fun mimeFor(file: File): String = when (file.extension.lowercase()) {
    "kml" -> "application/vnd.google-earth.kml+xml"
    "kmz" -> "application/vnd.google-earth.kmz"
    "csv" -> "text/csv"
    "dxf" -> "image/vnd.dxf"
    "dwg" -> "image/vnd.dwg"
    "svg" -> "image/svg+xml"
    "pdf" -> "application/pdf"
    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    "rtf" -> "application/rtf"
    "txt" -> "text/plain"
    else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
}

/**
 * Repeats the DXF and DWG entries of mimeFor and delegates everything else to it, so for every
 * extension it returns the same value as mimeFor.
 */
private fun cadExternalMime(file: File): String = when (file.extension.lowercase()) {
    "dxf" -> "image/vnd.dxf"
    "dwg" -> "image/vnd.dwg"
    else -> mimeFor(file)
}

/**
 * Throws IllegalArgumentException with a user-facing message when the file is missing, is no
 * longer than 16 bytes, or its leading bytes contradict a .dxf or .dwg extension. Other extensions
 * only face the size check.
 */
private fun requireCadContentMatchesExtension(file: File) {
    val extension = file.extension.lowercase()
    // A 16-byte file is rejected as well as an empty one, so every file checked below has more
    // bytes than the six read for DWG.
    if (!file.isFile || file.length() <= 16L) {
        throw IllegalArgumentException("Fichier CAO introuvable ou vide.")
    }
    when (extension) {
        "dwg" -> {
            val prefix = file.inputStream().use { input ->
                val buffer = ByteArray(6)
                // A short read yields the empty string, which then fails the prefix test below.
                if (input.read(buffer) == buffer.size) String(buffer, Charsets.US_ASCII) else ""
            }
            if (!prefix.startsWith("AC10")) {
                throw IllegalArgumentException(
                    "Le fichier porte l'extension .dwg mais son contenu n'est pas un DWG valide."
                )
            }
        }
        "dxf" -> {
            // Only the first read call, of at most 4096 bytes, is inspected. ISO-8859-1 maps each
            // byte to one char, so binary content decodes without error.
            val text = file.inputStream().use { input ->
                val buffer = ByteArray(4096)
                val read = input.read(buffer)
                if (read > 0) buffer.copyOf(read) else ByteArray(0)
            }.toString(Charsets.ISO_8859_1)
            // Accepts either a binary DXF header at the very start or a case-insensitive "SECTION"
            // anywhere in the sample.
            val valid = text.startsWith("AutoCAD Binary DXF") || text.contains("SECTION", true)
            if (!valid) {
                throw IllegalArgumentException(
                    "Le fichier porte l'extension .dxf mais son contenu n'est pas un DXF valide."
                )
            }
        }
    }
}

/**
 * Copies the file into the shared Downloads collection under the MDT Mobile folder and returns the
 * new MediaStore URI. It returns null when the file is absent or any step fails. The row is
 * inserted with IS_PENDING set to 1, so other apps do not see a partial file, and the flag is
 * cleared only after the copy is written and its size checked.
 */
private fun publishCadForExternalApp(context: Context, file: File): Uri? {
    if (!file.isFile) return null
    val resolver = context.contentResolver
    val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/MDT Mobile/"

    // Remove any earlier public copy with the same name before recreating it.
    runCatching {
        // Errors in this lookup or delete are swallowed, so they never stop the publish below.
        resolver.query(
            collection,
            arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?",
            arrayOf(file.name, relativePath),
            null
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            while (cursor.moveToNext()) {
                val staleUri = ContentUris.withAppendedId(collection, cursor.getLong(idColumn))
                resolver.delete(staleUri, null, null)
            }
        }
    }

    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, file.name)
        put(MediaStore.Downloads.MIME_TYPE, cadExternalMime(file))
        put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
        put(MediaStore.Downloads.IS_PENDING, 1)
    }
    // An insert that throws and an insert that returns null both end in returning null.
    val uri = runCatching { resolver.insert(collection, values) }.getOrNull() ?: return null
    return try {
        // A null output stream is turned into an exception so that the catch below deletes the
        // inserted row.
        resolver.openOutputStream(uri, "w")?.use { output ->
            file.inputStream().use { input -> input.copyTo(output, bufferSize = 512 * 1024) }
            output.flush()
        } ?: throw IllegalStateException("Impossible d'écrire la copie CAO publique.")

        // For example, a 1,000-byte source whose published copy reports 900 bytes throws here. An
        // unknown length, either null or negative, skips the comparison.
        val publishedSize = resolver.openAssetFileDescriptor(uri, "r")
            ?.use { it.length }
            ?.takeIf { it >= 0 }
        if (publishedSize != null && publishedSize != file.length()) {
            throw IllegalStateException(
                "La copie CAO publique est incomplète ($publishedSize/${file.length()} octets)."
            )
        }

        // Clearing IS_PENDING makes the finished copy visible to other apps.
        val ready = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
        resolver.update(uri, ready, null, null)
        uri
    } catch (cause: Throwable) {
        runCatching { resolver.delete(uri, null, null) }
        null
    }
}

/**
 * Unlike openProducedFile, lets failures propagate to the caller. A wrong extension or wrong
 * content raises IllegalArgumentException, and a null publish result raises IllegalStateException.
 */
fun publishCadSaveAs(context: Context, file: File): Uri {
    require(file.extension.equals("dxf", true) || file.extension.equals("dwg", true)) {
        "La publication CAO accepte uniquement DXF ou DWG."
    }
    requireCadContentMatchesExtension(file)
    return checkNotNull(publishCadForExternalApp(context, file)) {
        "Impossible de publier ${file.name} dans Téléchargements/MDT Mobile."
    }
}

/**
 * Sets the grant flags on the intent and attaches the URI as ClipData, so the grant travels with
 * the intent. It also grants the URI explicitly to every activity the intent currently resolves
 * to.
 */
private fun grantReadUri(
    context: Context,
    intent: Intent,
    uri: Uri,
    fileName: String,
    writable: Boolean = false
) {
    val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
        if (writable) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
    intent.addFlags(flags)
    val extension = fileName.substringAfterLast('.', "").lowercase()
    // For CAD extensions the clip description lists several alternative MIME types. Otherwise it
    // uses the intent's own type, or octet-stream when no type is set.
    val allowedMimeTypes = when (extension) {
        "dwg" -> arrayOf(
            "image/vnd.dwg",
            "application/acad",
            "application/dwg",
            "application/octet-stream"
        )
        "dxf" -> arrayOf(
            "image/vnd.dxf",
            "application/dxf",
            "application/vnd.dxf",
            "application/octet-stream"
        )
        else -> arrayOf(intent.type ?: "application/octet-stream")
    }
    intent.clipData = ClipData(
        ClipDescription(fileName, allowedMimeTypes),
        ClipData.Item(uri)
    )
    // Each package is granted separately, so one failing grant does not stop the others.
    context.packageManager.queryIntentActivities(intent, 0).forEach { resolveInfo ->
        runCatching {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, flags)
        }
    }
}

/**
 * Ouvre le fichier CAO dans une application externe déclarant explicitement l'un des MIME CAO,
 * en privilégiant les applications Autodesk/AutoCAD.
 */
private fun openCadExternally(context: Context, file: File, uri: Uri): Boolean {
    val extension = file.extension.lowercase()
    val cadMimeCandidates = if (extension == "dwg") {
        listOf(
            "image/vnd.dwg",
            "application/acad",
            "application/dwg",
            "application/x-dwg",
            "application/x-acad"
        )
    } else {
        listOf(
            "image/vnd.dxf",
            "application/dxf",
            "application/vnd.dxf",
            "application/x-dxf",
            "image/x-dxf",
            "drawing/dxf"
        )
    }

    val pm = context.packageManager
    // Probes each candidate MIME type and keeps only activities whose resolved filter names that
    // exact type, which drops handlers that match only through wildcards. This app's own package
    // is excluded.
    val matches = cadMimeCandidates.flatMap { candidateMime ->
        val probe = Intent(Intent.ACTION_VIEW).setDataAndType(uri, candidateMime)
        pm.queryIntentActivities(probe, PackageManager.GET_RESOLVED_FILTER)
            .filter { resolve ->
                resolve.filter?.let { filter ->
                    (0 until filter.countDataTypes()).any { filter.getDataType(it) == candidateMime }
                } == true
            }
            .map { Triple(candidateMime, it.activityInfo.packageName, it.activityInfo.name) }
    }.filter { it.second != context.packageName }
    // An activity found under several MIME types keeps only its first entry, and so keeps the
    // earliest candidate type listed above.
    val uniqueMatches = matches.distinctBy { "${it.second}/${it.third}" }

    // Prefers a match whose package or activity name contains one of these strings. Otherwise it
    // takes the first match in candidate order.
    val target = uniqueMatches.firstOrNull { (_, packageName, activityName) ->
        packageName.contains("autodesk", true) ||
            packageName.contains("autocad", true) ||
            activityName.contains("autocad", true)
    } ?: uniqueMatches.firstOrNull()

    if (target == null) {
        Toast.makeText(
            context,
            "Aucune application CAO externe ne peut ouvrir ce ${extension.uppercase()}.",
            Toast.LENGTH_LONG
        ).show()
        return false
    }

    val (mime, packageName, activityName) = target
    // Targets that exact activity with the MIME type it matched on.
    val launch = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mime)
        .setClassName(packageName, activityName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    // distinct() drops the repeat when mime already equals cadExternalMime(file).
    val clipMimeTypes = listOf(
        mime,
        cadExternalMime(file),
        "application/octet-stream"
    )
    launch.clipData = ClipData(
        ClipDescription(file.name, clipMimeTypes.distinct().toTypedArray()),
        ClipData.Item(uri)
    )
    // Accorde aussi la permission directement au paquet ciblé.
    runCatching {
        context.grantUriPermission(
            packageName,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    }
    // A failed launch shows a toast and returns false, which lets openProducedFile retry with the
    // public copy.
    return try {
        context.startActivity(launch)
        true
    } catch (_: Exception) {
        Toast.makeText(context, "Impossible d'ouvrir ${file.name} avec l'application CAO.", Toast.LENGTH_LONG).show()
        false
    }
}

/**
 * Returns true only when an activity was started. Non-CAD files are launched directly. CAD files
 * are validated, then tried with the private URI and, if that fails, with a freshly published
 * public copy.
 */
fun openProducedFile(context: Context, file: File): Boolean {
    if (!file.isFile) {
        Toast.makeText(context, "Fichier introuvable", Toast.LENGTH_SHORT).show()
        return false
    }
    val isDxf = file.extension.equals("dxf", true)
    val isDwg = file.extension.equals("dwg", true)
    if (!isDxf && !isDwg) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeFor(file)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        grantReadUri(context, view, uri, file.name)
        return try {
            context.startActivity(view)
            true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "Aucune application installée ne peut ouvrir ce format.", Toast.LENGTH_LONG).show()
            false
        } catch (_: Exception) {
            Toast.makeText(context, "Impossible d'ouvrir ${file.name}", Toast.LENGTH_LONG).show()
            false
        }
    }
    // An invalid CAD file shows the validation message as a toast and is never offered to another
    // app.
    val valid = runCatching { requireCadContentMatchesExtension(file) }
        .onFailure { error ->
            Toast.makeText(context, error.message ?: "Fichier CAO invalide", Toast.LENGTH_LONG).show()
        }
        .isSuccess
    if (!valid) return false

    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // openCadExternally shows its own toast on failure, so a failed first attempt can show a toast
    // before the retry below.
    if (openCadExternally(context, file, uri)) return true

    // Sinon, nouvel essai avec une copie publique dans Téléchargements/MDT Mobile.
    val publicUri = publishCadForExternalApp(context, file) ?: return false
    return openCadExternally(context, file, publicUri)
}

/**
 * For a valid CAD file, first publishes a public copy and ignores any failure in doing so, but the
 * private FileProvider URI is what gets shared. An invalid CAD file shows a toast and nothing is
 * shared.
 */
fun shareProducedFile(context: Context, file: File) {
    if (!file.isFile) return
    val isCad = file.extension.equals("dxf", true) || file.extension.equals("dwg", true)
    if (isCad) {
        val valid = runCatching { requireCadContentMatchesExtension(file) }
            .onFailure { error ->
                Toast.makeText(context, error.message ?: "Fichier CAO invalide", Toast.LENGTH_LONG).show()
            }
            .isSuccess
        if (!valid) return
        runCatching { publishCadForExternalApp(context, file) }
    }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND).setType(
        if (isCad) cadExternalMime(file) else mimeFor(file)
    )
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TITLE, file.name)
    grantReadUri(context, intent, uri, file.name)
    // The chooser is started with NEW_TASK so that a non-activity context can launch it. No
    // exception is caught here.
    context.startActivity(Intent.createChooser(intent, "Partager ${file.name}").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
