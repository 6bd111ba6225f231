/*
 * Shows a folder-name text field and a dialog built around it. The caller owns the folder text and
 * gets each edit through onFolderChange. The dialog checks that text with downloadsFolderName,
 * where null means the name is not valid. The confirm button stays disabled until the check
 * passes, and it then passes the checked name to onProduce.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ci.mdt.mobile.ui.downloadsFolderName

@Composable
fun ProductionFolderField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    // A blank value counts as not yet entered rather than wrong. That is why isError needs the
    // text to be non-blank as well as the folder to be null.
    val folder = downloadsFolderName(value)
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = ComposableSingletonsProductionFolderDialogKt.folderNameLabel,
        supportingText = {
            Text(
                if (folder != null) "Téléchargements / $folder"
                else if (value.isBlank()) "Saisissez un nom pour le dossier dans Téléchargements."
                else "Saisissez un nom de dossier valide (80 caractères maximum).",
            )
        },
        isError = value.isNotBlank() && folder == null,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun ProductionFolderDialog(
    title: String,
    folder: String,
    onFolderChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onProduce: (String) -> Unit,
) {
    // This is worked out again from the raw text on each recomposition. The confirm button uses
    // this checked name, not the typed text.
    val validFolder = downloadsFolderName(folder)
    // The click lambda is remembered using validFolder and onProduce as keys, so it is rebuilt
    // whenever either one changes. Its let guard skips onProduce when there is no valid name.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ProductionFolderField(folder, onFolderChange)
            }
        },
        confirmButton = {
            Button(
                onClick = remember(validFolder, onProduce) {
                    { validFolder?.let(onProduce) }
                },
                enabled = validFolder != null,
                content = ComposableSingletonsProductionFolderDialogKt.produceButtonContent,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsProductionFolderDialogKt.cancelButtonContent)
        },
    )
}
