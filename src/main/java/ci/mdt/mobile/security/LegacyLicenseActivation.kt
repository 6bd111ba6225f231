/*
 * Shows a licence activation screen that displays this device's code, lets the user copy it, and
 * lets them load a licence from a file or paste it in. The licence text and a status message are
 * held in Compose state, which the file picker callback, the text field and the buttons all read
 * and write. Pressing Activer passes the current text to LicenseManager.activate. The result is
 * then handed to onActivated whether it is Valid or Invalid, so the caller decides whether to
 * leave the screen.
 */
package ci.mdt.mobile.security

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.R

@Composable
fun LegacyLicenseActivation(
    onActivated: (LicenseManager.ValidationResult) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Kept in remember so the device code is computed once while this screen stays in the
    // composition, not on every recomposition.
    val deviceCode = remember { LicenseManager.deviceCode(context) }
    var licenseText by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // OpenDocument gives a null uri when the user cancels the picker, and in that case neither the
    // text nor the message changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // runCatching turns a read exception into a failed Result. If openInputStream returns
            // null, the Result is a success holding null.
            val content = runCatching {
                context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            }
            // An empty or whitespace-only file succeeds but is blank, and it is not a failure, so
            // neither branch runs and the screen stays as it was.
            if (content.isSuccess && !content.getOrNull().isNullOrBlank()) {
                // Trimming drops surrounding whitespace, such as a trailing newline from the file.
                licenseText = content.getOrNull().orEmpty().trim()
                // This wording starts with "Licence chargée", which the colour check below relies
                // on to show it in the primary colour.
                message = "Licence chargée. Appuyez sur Activer."
            } else if (content.isFailure) {
                message = "Impossible de lire ce fichier de licence"
            }
        }
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.mdt_logo_mark),
                contentDescription = "MDT",
                modifier = Modifier.size(92.dp)
            )
            Text("Activation MDT Mobile", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(
                "Cette installation doit être activée avec une licence MDT signée.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("Code de cet appareil", fontWeight = FontWeight.SemiBold)
                    Text(
                        deviceCode,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Button(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Code appareil MDT", deviceCode))
                            message = "Code appareil copié"
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Copier le code")
                    }
                }
            }
            OutlinedButton(
                onClick = { launcher.launch(arrayOf("text/plain", "application/octet-stream", "*/*")) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Charger un fichier")
            }
            // Typing or pasting here overwrites whatever the file picker loaded, because both
            // write the same licenseText state.
            OutlinedTextField(
                value = licenseText,
                onValueChange = { licenseText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Licence") },
                supportingText = { Text("Collez ici la licence signée") },
                maxLines = 7,
                minLines = 4
            )
            // The status line is only shown once some action has set a message.
            if (message.isNotBlank()) {
                Text(
                    message,
                    // Success messages use the primary colour, everything else is shown as an error
                    color = if (message.startsWith("Licence chargée") || message.endsWith("copié")) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Button(
                onClick = {
                    val result = LicenseManager.activate(context, licenseText)
                    message = when (result) {
                        is LicenseManager.ValidationResult.Valid -> "Licence activée"
                        is LicenseManager.ValidationResult.Invalid -> result.message
                    }
                    onActivated(result)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = licenseText.isNotBlank()
            ) {
                Text("Activer")
            }
            // Retour calls onBack directly and discards the entered licence text.
            TextButton(onClick = onBack) {
                Text("Retour")
            }
        }
    }
}
