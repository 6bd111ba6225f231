/*
 * Decides which screen the app shows until a licence lease exists, then hands the app's content
 * that lease. LicenseGate reads state from MobileActivationModel and chooses one of four things: a
 * blank surface, the recovery form, an activation status or request screen, or the content itself.
 * Two effects keep that state current: one watches the activation while the app is started, and
 * one expires the lease at its deadline. ActivationForm and RecoveryForm keep their own field
 * state and report user actions through callbacks, and all screens but the blank and content ones
 * share the ActivationLayout frame.
 */
package ci.mdt.mobile.security

import android.util.Patterns
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ci.mdt.mobile.R
import java.time.Instant
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

/**
 * Defaults to null, so content composed outside the gate, or let through without a lease, reads
 * null and must handle it.
 */
val LocalMobileLease = compositionLocalOf<MobileLease?> { null }

/**
 * Holds a suspending function that returns a recovery code; it is null unless the gate has an
 * activation to issue one from.
 */
val LocalMobileRecoveryCode = compositionLocalOf<(suspend () -> String)?> { null }

/** Affiche l'une des surfaces du cycle de vie d'activation, ou le contenu lorsqu'une licence est disponible. */
@Composable
fun LicenseGate(content: @Composable () -> Unit) {
    // viewModel() scopes the model to the nearest ViewModelStoreOwner, so activation state
    // outlives recomposition and configuration changes.
    val model: MobileActivationModel = viewModel()
    val lifecycleOwner = LocalLifecycleOwner.current
    val activation = model.activation
    val lease = model.lease
    // Shared by the whole gate so the content's saved state is kept while another screen is shown
    // in its place.
    val stateStore = rememberSaveableStateHolder()
    // These three flags use rememberSaveable, so a rotation keeps the user on the same sub-screen.
    var fileImporting by rememberSaveable { mutableStateOf(false) }
    var recovering by rememberSaveable { mutableStateOf(false) }
    var reappliedId by rememberSaveable { mutableStateOf<String?>(null) }

    // Clears the message first so an error from the previous form does not appear on the recovery
    // form.
    fun startRecovery() {
        model.clearMessage()
        recovering = true
    }

    // Keyed on the activation id, so a new id cancels the old watcher and starts a new one.
    // repeatOnLifecycle runs observeActivation each time the lifecycle reaches STARTED and cancels
    // it below that; with no id nothing runs.
    LaunchedEffect(lifecycleOwner.lifecycle, activation?.id) {
        activation?.id?.let {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.observeActivation()
            }
        }
    }

    // expiresAt is multiplied by 1000 and compared with the clock in milliseconds. For example,
    // expiresAt 1000 and now 400000 ms gives a 600000 ms wait, and a past deadline waits 0. A new
    // lease restarts the effect and cancels the pending wait.
    LaunchedEffect(lease) {
        lease?.let {
            delay((it.expiresAt * 1000L - Instant.now().toEpochMilli()).coerceAtLeast(0L))
            model.expire(it)
        }
    }

    when {
        // Nothing is decided until the model reports ready, so no form flashes before stored state
        // is known.
        !model.ready -> Surface(Modifier.fillMaxSize()) {}
        // Recovery mode outranks every other screen except the blank one. onRecover hands the
        // model a callback that leaves recovery mode, and the model decides when to call it.
        recovering -> RecoveryForm(
            sending = model.sending,
            message = model.message,
            onRecover = { code -> model.recover(code) { recovering = false } },
            onBack = {
                model.clearMessage()
                recovering = false
            },
        )
        // When stored activation data cannot be read, recovery is the only action offered.
        model.storageError -> ActivationLayout {
            Text("Les données d’activation n’ont pas pu être lues.")
            TextButton(onClick = ::startRecovery) { Text("Récupérer") }
        }
        // This branch is skipped, and content shown, when a lease exists. It is also skipped when
        // there is no lease and no activation but model.legacy is set; in that case
        // LocalMobileLease is null.
        lease == null && (activation != null || model.legacy == null) -> when {
            // File import is reachable only before any activation exists and while nothing is
            // being sent.
            fileImporting && activation == null && !model.sending -> LegacyLicenseActivation(
                onActivated = model::useLegacy,
                onBack = { fileImporting = false },
            )
            // Shows the status screen unless the user chose to reapply for this exact activation
            // id and the status allows it. Because reappliedId stores the id, a new activation
            // brings the status screen back.
            activation?.id != null && (reappliedId != activation.id.toString() || !activation.status.canReapply) -> ActivationLayout {
                Text(
                    text = when (activation.status) {
                        MobileStatus.PENDING -> "Votre demande d’activation a bien été transmise. Elle est en cours d’examen."
                        MobileStatus.ACTIVE -> "Connectez votre appareil à Internet pour retrouver l’accès à MDT Mobile."
                        MobileStatus.REJECTED -> "Votre demande d’activation a été refusée."
                        MobileStatus.SUSPENDED -> "Votre licence est suspendue. Contactez le support pour la réactiver."
                        MobileStatus.BLOCKED -> "L’accès à MDT Mobile est bloqué pour cet appareil. Contactez le support."
                        MobileStatus.REVOKED -> "Votre licence a été révoquée."
                        MobileStatus.EXPIRED -> "Votre licence a expiré. Contactez le support pour la renouveler."
                        MobileStatus.UNKNOWN -> "Votre demande d’activation est introuvable."
                    },
                    textAlign = TextAlign.Center,
                )
                // Pressing this stores the current id, which makes the condition above false and
                // falls through to the request form.
                if (activation.status.canReapply) {
                    Button(
                        onClick = { reappliedId = activation.id.toString() },
                    ) { Text("Effectuer une nouvelle demande") }
                }
                TextButton(onClick = ::startRecovery) { Text("Récupérer") }
            }
            else -> ActivationForm(
                sending = model.sending,
                message = model.message,
                onRequest = model::request,
                onRecover = ::startRecovery,
                onImportFile = if (activation == null) { { fileImporting = true } } else null,
            )
        }
        else -> CompositionLocalProvider(
            LocalMobileLease provides lease,
            LocalMobileRecoveryCode provides if (activation != null) model::issueRecovery else null,
            content = { stateStore.SaveableStateProvider("drawing", content) },
        )
    }
}

@Composable
private fun ActivationForm(
    sending: Boolean,
    message: String?,
    onRequest: (String, String, Int?) -> Unit,
    onRecover: () -> Unit,
    onImportFile: (() -> Unit)?,
) {
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var demo by rememberSaveable { mutableStateOf(false) }
    // Kept as text so the field can be edited freely; the default is 7 days.
    var days by rememberSaveable { mutableStateOf("7") }
    // Any value outside 1..365 becomes null. For example, "400" and "0" give null, while "007"
    // gives 7.
    val daysValue = days.toIntOrNull()?.takeIf { it in 1..365 }

    ActivationLayout {
        Text(
            "Demandez une licence pour utiliser MDT Mobile sur cet appareil.",
            textAlign = TextAlign.Center,
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(120) },
            label = { Text("Nom ou équipe") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending,
            singleLine = true,
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.take(254) },
            label = { Text("Courriel") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = demo, onCheckedChange = { demo = it }, enabled = !sending)
            Text("Demander une licence démo")
        }
        if (demo) {
            OutlinedTextField(
                value = days,
                onValueChange = { days = it.filter(Char::isDigit).take(3) },
                label = { Text("Durée en jours") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        Button(
            onClick = { onRequest(name.trim(), email.trim(), if (demo) daysValue else null) },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            enabled = !sending && name.isNotBlank() &&
                Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() &&
                (!demo || daysValue != null),
        ) {
            Text(if (sending) "Envoi en cours…" else "Envoyer la demande")
        }
        TextButton(onClick = onRecover, enabled = !sending) { Text("Récupérer") }
        // A null onImportFile hides the import button.
        onImportFile?.let {
            TextButton(onClick = it, enabled = !sending) { Text("Importer le fichier de licence") }
        }
    }
}

@Composable
private fun RecoveryForm(
    sending: Boolean,
    message: String?,
    onRecover: (String) -> Unit,
    onBack: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    ActivationLayout {
        Text(
            "Collez le code sauvegardé pour cet appareil. Une connexion Internet est nécessaire.",
        )
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.trim().take(48) },
            label = { Text("Code de récupération") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Button(
            onClick = { onRecover(code) },
            enabled = !sending && (code.length == 43 || recoveryCodePattern.matches(code)),
        ) { Text(if (sending) "Recherche en cours…" else "Récupérer") }
        TextButton(onClick = onBack, enabled = !sending) { Text("Retour") }
    }
}

@Composable
private fun ActivationLayout(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        // The insets and keyboard padding come before verticalScroll, so fields stay above the
        // keyboard and the form scrolls inside the safe area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The logo is decorative, so contentDescription is null and screen readers skip it.
            Image(
                painter = painterResource(R.drawable.mdt_logo_mark),
                contentDescription = null,
                modifier = Modifier.size(76.dp),
            )
            Text(
                text = "Activation MDT Mobile",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            content()
        }
    }
}
