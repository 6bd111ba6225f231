/*
 * Polls a release endpoint for a newer mobile build and shows a card that drives its installation.
 * rememberMobileUpdate calls fetchUpdate on the IO dispatcher every 30 minutes while the lifecycle
 * is at least STARTED, keeping the last successful result. fetchUpdate reads JSON over HTTPS and
 * returns a MobileUpdate only when every field passes its check. MobileUpdateCard shows that
 * update beside MobileInstaller.state, and its button tries MobileUpdateRecovery.offer first, then
 * MobileInstaller.start or the unknown-sources setting. While resumed, the card launches any
 * Confirmation intent that MobileInstaller.takeConfirmation accepts.
 */
package ci.mdt.mobile.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * fetchUpdate appends the API path to this origin.
 */
const val RELEASE_ORIGIN = "https://mdt-release.example"

@Composable
fun rememberMobileUpdate(): MobileUpdate? {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The initial null means callers see no update until the first fetch succeeds.
    val update by produceState<MobileUpdate?>(initialValue = null, lifecycle) {
        // Leaving STARTED cancels the loop, and coming back restarts it from the top, so a fetch
        // runs at once on each return.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                val result = withContext(Dispatchers.IO) {
                    runCatching { fetchUpdate() }
                }
                // A failed fetch leaves value untouched, so an error keeps the last known update,
                // while a successful null result clears it.
                result.onSuccess { value = it }
                // 30 × 60 × 1000 = 1,800,000 ms, or 30 minutes.
                delay(30 * 60 * 1000L)
            }
        }
    }
    return update
}

@Throws(IOException::class, JSONException::class)
private fun fetchUpdate(): MobileUpdate? {
    val connection = URL("$RELEASE_ORIGIN/api/public/mobile-release").openConnection() as HttpsURLConnection
    return try {
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        // Redirects are not followed, so the response is read only from this origin.
        connection.instanceFollowRedirects = false
        // An HTTP error status makes inputStream throw IOException, and a body that is not a JSON
        // object makes the constructor throw JSONException. Both reach runCatching in the caller.
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val version = json.optString("version")
        // optLong gives 0 for a missing key, so a missing versionCode or bytes fails the checks
        // below.
        val versionCode = json.optLong("versionCode")
        val bytes = json.optLong("bytes")
        // For example, available true, versionCode 140, bytes 5,000,000 and version "2.4.1" pass.
        // "2.4.1-beta", bytes 0 or versionCode 139 give null.
        if (json.optBoolean("available") && versionCode > 139L &&
            bytes in 1L..2_147_483_648L &&
            version.matches(Regex("""\d{1,5}\.\d{1,5}(?:\.\d{1,5})?"""))
        ) {
            MobileUpdate(
                version = version,
                notes = json.optString("notes").take(1000),
                code = versionCode,
                bytes = bytes,
            )
        } else {
            null
        }
    } finally {
        // The connection is closed even when reading or parsing throws.
        connection.disconnect()
    }
}

@Composable
fun MobileUpdateCard(update: MobileUpdate) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val state by MobileInstaller.state.collectAsStateWithLifecycle()
    // This callback runs on return from settings whatever the result code, so it checks the
    // permission again.
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (context.packageManager.canRequestPackageInstalls()) MobileInstaller.start(context, update)
        else MobileInstaller.failed("Autorisez MDT Mobile à installer la mise à jour dans les réglages Android.")
    }
    LaunchedEffect(lifecycle, context) {
        // Confirmation intents are started only while the screen is RESUMED.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            MobileInstaller.state.collect { current ->
                val confirmation = current as? InstallState.Confirmation ?: return@collect
                // An intent is launched only when takeConfirmation returns true for it.
                if (!MobileInstaller.takeConfirmation(confirmation)) return@collect
                try {
                    context.startActivity(confirmation.intent)
                } catch (_: RuntimeException) {
                    MobileInstaller.failed("Impossible d’ouvrir la confirmation Android. Réessayez.")
                }
            }
        }
    }
    // The button is enabled only in the Ready or Failed state. It stays disabled while the state
    // is Downloading, Installing or Confirmation.
    val busy = state is InstallState.Ready || state is InstallState.Failed
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Mise à jour de MDT Mobile ${update.version}", style = MaterialTheme.typography.titleMedium)
            if (update.notes.isNotBlank()) Text(update.notes)
            when (val current = state) {
                is InstallState.Downloading -> Text("Préparation de la mise à jour · ${current.percent} %")
                InstallState.Installing, is InstallState.Confirmation -> Text("Installation par Android…")
                is InstallState.Failed -> Text(current.message, color = MaterialTheme.colorScheme.error)
                InstallState.Ready -> Unit
            }
            // The click tries recovery first. Without recovery it installs directly when allowed,
            // or else opens the setting first.
            Button(
                onClick = {
                    val recovered = MobileUpdateRecovery.offer(context, update)
                    if (recovered) return@Button
                    if (context.packageManager.canRequestPackageInstalls()) MobileInstaller.start(context, update)
                    else try {
                        // The package URI opens this app's own install-permission page. A missing
                        // handler throws a RuntimeException, which is caught below.
                        settings.launch(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.fromParts("package", context.packageName, null)),
                        )
                    } catch (_: RuntimeException) {
                        MobileInstaller.failed("Android ne permet pas d’ouvrir le réglage d’installation.")
                    }
                },
                enabled = busy,
            ) { Text("Mettre à jour l’application") }
        }
    }
}
