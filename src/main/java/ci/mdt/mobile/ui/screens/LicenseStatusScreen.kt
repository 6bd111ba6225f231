package ci.mdt.mobile.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import ci.mdt.mobile.security.ActivationError
import ci.mdt.mobile.security.LicenseManager
import ci.mdt.mobile.security.LocalMobileLease
import ci.mdt.mobile.security.LocalMobileRecoveryCode
import ci.mdt.mobile.security.MobileActivationModel
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Licence held by this device, its code to send to the support, a refresh of the activation and a
 * recovery code for reinstalling on the same device.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicenseStatusScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The gate's model is held by the activity; the navigation entry would make a second one.
    val model: MobileActivationModel = viewModel(context as ViewModelStoreOwner)
    val lease = LocalMobileLease.current
    val legacy = model.legacy?.info
    val issueRecovery = LocalMobileRecoveryCode.current
    val deviceCode = remember { LicenseManager.deviceCode(context) }
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    var recoveryCode by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsLicenseStatusScreen.licenseStatusTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsLicenseStatusScreen.backIcon)
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MdtCard {
                // Lease times are epoch seconds; the legacy licence holds plain dates.
                val lines = when {
                    lease != null -> listOfNotNull(
                        "Licence active",
                        lease.licenceEndsAt?.let { "Valable jusqu’au ${formatTimestamp(it * 1000)}" } ?: "Licence perpétuelle",
                        lease.demoDays?.let { "Licence démo de $it jours" },
                        "Accès vérifié jusqu’au ${formatTimestamp(lease.expiresAt * 1000)}",
                    )
                    legacy != null -> listOf(
                        "Licence hors ligne active",
                        "Édition ${legacy.edition}",
                        legacy.expiresAt?.let { "Valable jusqu’au ${it.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}" }
                            ?: "Licence perpétuelle",
                    )
                    else -> listOf("Aucune licence active")
                }
                Text(lines.first(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                lines.drop(1).forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            MdtCard {
                Text("Code de cet appareil", fontWeight = FontWeight.SemiBold)
                Text(deviceCode, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
                Button(
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Code appareil MDT", deviceCode))
                        message = "Code appareil copié"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsLicenseStatusScreen.copyDeviceCodeContent,
                )
            }
            OutlinedButton(
                onClick = {
                    refreshing = true
                    scope.launch {
                        model.refresh()
                        refreshing = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !refreshing,
                content = ComposableSingletonsLicenseStatusScreen.refreshStatusContent,
            )
            // Only an online activation has a recovery code.
            issueRecovery?.let { issue ->
                MdtCard {
                    Text("Code de récupération", fontWeight = FontWeight.SemiBold)
                    Text(
                        "Conservez ce code : il permet de retrouver la licence sur cet appareil après une réinstallation.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    recoveryCode?.let { SelectionContainer { Text(it, fontFamily = FontFamily.Monospace) } }
                    TextButton(onClick = {
                        message = null
                        scope.launch {
                            runCatching { issue() }
                                .onSuccess { recoveryCode = it }
                                .onFailure {
                                    message = (it as? ActivationError)?.userMessage
                                        ?: "Le code n’a pas pu être obtenu. Vérifiez la connexion et réessayez."
                                }
                        }
                    }) { Text("Obtenir un code de récupération") }
                }
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
