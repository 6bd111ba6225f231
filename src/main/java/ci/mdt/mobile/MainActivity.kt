/*
 * Hosts the Compose UI and passes CAD URIs from VIEW intents into it. Startup runs
 * MobileInstaller.reconcileArchive, reads the launch intent, then shows MdtApp behind LicenseGate
 * within MdtTheme. The pending URI is Compose state, so each new intent recomposes MdtApp, which
 * reports back once a URI is handled.
 */
package ci.mdt.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ci.mdt.mobile.security.LicenseGate
import ci.mdt.mobile.ui.screens.MobileInstaller
import ci.mdt.mobile.ui.theme.MdtTheme

class MainActivity : ComponentActivity() {
    private val vm: MdtViewModel by viewModels()
    private var incomingCadUri by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileInstaller.reconcileArchive(applicationContext)
        enableEdgeToEdge()
        incomingCadUri = cadUriFrom(intent)
        setContent {
            MdtTheme {
                LicenseGate {
                    // Clears only the URI it handled, so a newer one arriving meanwhile survives.
                    MdtApp(vm, incomingCadUri) { consumed ->
                        if (incomingCadUri == consumed) incomingCadUri = null
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the activity's intent current for later reads.
        setIntent(intent)
        incomingCadUri = cadUriFrom(intent)
    }

    private fun cadUriFrom(intent: Intent?): Uri? =
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data
}
