/*
 * Opens a KML file through an app chooser, sharing it as a content URI with read permission. It
 * returns true once the chooser has started, and false if any step throws.
 */
package ci.mdt.mobile.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object GoogleEarthLauncher {
    fun open(context: Context, kml: File): Boolean = runCatching {
        // getUriForFile throws when the file lies outside the paths configured for this authority;
        // runCatching turns that into false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", kml)
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.google-earth.kml+xml")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting the URI as clip data lets the read grant follow the intent through the
            // chooser to the chosen app.
            clipData = ClipData.newRawUri(kml.name, uri)
        }
        context.startActivity(Intent.createChooser(view, "Ouvrir l'identification KML avec…").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        true
    }.getOrDefault(false)
}
