/*
 * Renders one file as a card in a Compose document list, showing its name, folder, size and
 * modification time above rows of action buttons. The view button picks the PDF preview, the CAD
 * preview or openFile by extension. DXF files get extra buttons that run conversions through
 * convertDxf, which shows progress text in shared state and increments tick on success. Rename and
 * delete only store the file in renameTarget or deleteTarget, so the caller owns the dialogs that
 * act on them.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Architecture
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.model.ProjectState
import kotlinx.coroutines.launch
import java.io.File

/**
 * The row only writes the caller's state holders: conversionText carries the progress message, and
 * tick is bumped so the caller can react to a finished conversion.
 */
@Composable
internal fun ColumnScope.DocumentRow(
    f: File,
    onPreviewPdf: (File) -> Unit,
    onPreviewCad: (File) -> Unit,
    context: android.content.Context,
    pState: androidx.compose.runtime.State<ProjectState>,
    scope: kotlinx.coroutines.CoroutineScope,
    conversionText: androidx.compose.runtime.MutableState<String?>,
    tick: androidx.compose.runtime.MutableIntState,
    renameTarget: androidx.compose.runtime.MutableState<File?>,
    deleteTarget: androidx.compose.runtime.MutableState<File?>
) {
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(iconFor(f), null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the width left after the icon, so long names wrap
            // within two lines instead of overflowing.
            Column(Modifier.weight(1f)) {
                Text(f.name, maxLines = 2, style = MaterialTheme.typography.titleMedium)
                // A file with no parent prints "null" in the folder slot. The date has day, month
                // and 24-hour time but no year, e.g. "03/11 14:05".
                Text(
                    "${f.parentFile?.name} · ${size(f.length())} · ${java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.FRANCE).format(java.util.Date(f.lastModified()))}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Extensions are compared ignoring case, so "PLAN.DXF" also opens the CAD preview.
            IconButton(onClick = {
                if (f.extension.equals("pdf", true)) onPreviewPdf(f)
                else if (f.extension.equals("dxf", true)) onPreviewCad(f)
                else context.openFile(f)
            }) { Icon(Icons.Default.Visibility, null, tint = MaterialTheme.colorScheme.primary) }
            if (f.extension.equals("dxf", true)) {
                IconButton(onClick = {
                    onPreviewCad(f)
                }) { Icon(Icons.Default.Architecture, null, tint = MaterialTheme.colorScheme.primary) }
                // Without a current project the click does nothing and shows no message.
                IconButton(onClick = {
                    val projectId = pState.value.currentProjectId
                    if (projectId != null) {
                        // A failed refresh shows a long Toast with a fallback text. onFailure
                        // returns the same Result, so convertDxf still sees the failure and leaves
                        // tick unchanged.
                        convertDxf(scope, conversionText, { pState.value.refreshDerivedFromDxf(projectId, f).onFailure { android.widget.Toast.makeText(context, it.message ?: "Échec de la conversion DXF", android.widget.Toast.LENGTH_LONG).show() } }) { tick.intValue++ }
                    }
                }) { Icon(Icons.Default.Refresh, null, tint = MaterialTheme.colorScheme.primary) }
                // The PDF export needs no project id, unlike the refresh button.
                IconButton(onClick = {
                    convertDxf(scope, conversionText, { exportPdfFromDxf(context, f).onFailure { android.widget.Toast.makeText(context, it.message ?: "Échec de la conversion DXF", android.widget.Toast.LENGTH_LONG).show() } }) { tick.intValue++ }
                }) { Icon(Icons.Default.PictureAsPdf, null, tint = MaterialTheme.colorScheme.primary) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { renameTarget.value = f }) { Icon(Icons.Default.Edit, null, tint = MaterialTheme.colorScheme.primary) }
            // FLAG_GRANT_READ_URI_PERMISSION lets the app picked in the chooser read the URI from
            // shareUri. Without it, that app could not open the stream.
            IconButton(onClick = {
                context.startActivity(android.content.Intent.createChooser(android.content.Intent(
                    android.content.Intent.ACTION_SEND).apply {
                    type = f.mimeType()
                    putExtra(android.content.Intent.EXTRA_STREAM, context.shareUri(f))
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)},
                    "Partager ${f.name}"))
            }) { Icon(Icons.Default.Share, null, tint = MaterialTheme.colorScheme.primary) }
            IconButton(onClick = { deleteTarget.value = f }) { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.primary) }
        }
    }
}

// Runs a DXF conversion in the background while showing progress text, then calls done on success.
private fun convertDxf(
    scope: kotlinx.coroutines.CoroutineScope,
    conversionText: androidx.compose.runtime.MutableState<String?>,
    convert: suspend () -> Result<*>,
    done: () -> Unit
) {
    scope.launch {
        // The message is set before the suspending conversion starts, so it stays visible for as
        // long as the conversion runs.
        conversionText.value = "Conversion DXF…"
        val result = convert()
        // The message is cleared whether the conversion succeeded or failed.
        conversionText.value = null
        // done runs only on success, so a failed conversion never increments tick.
        result.onSuccess { done() }
    }
}
