/*
 * Drives the licence gate screen under Robolectric and Compose. A legacy licence with a bad
 * signature is refused, and the request form enables sending only for valid input. A request that
 * cannot be confirmed leaves the gated content hidden. The test reads the activation model's state
 * to wait for readiness and for the end of sending.
 */
package ci.mdt.mobile.security

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import ci.mdt.mobile.ui.theme.MdtTheme
import java.util.Base64
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Returns the view model scoped to the test activity, so repeated calls give the same instance
     * while that activity lives.
     */
    private fun model() = ViewModelProvider(compose.activity)[MobileActivationModel::class.java]

    // One test: the legacy import is offered only while no activation is stored, and the request
    // below stores one.
    @Test
    fun gateRefusesUnsignedLicenceAndChecksRequestFormThenFailsWithoutServer() {
        compose.setContent { MdtTheme { LicenseGate { Text("Contenu de l'application") } } }
        // Nothing is clicked until the model reports ready, with a five-second limit.
        compose.waitUntil(5_000) { model().ready }

        compose.onNodeWithText("Importer le fichier de licence").performScrollTo().performClick()
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
            """{"version":1,"app":"MDT Mobile","device":"*","licenseId":"L1","issuedAt":"2024-01-01"}""".toByteArray(),
        )
        // The token has the right prefix and three dot-separated parts, but its signature does not
        // verify.
        compose.onNodeWithText("Licence").performTextInput("MDT1.$payload." + "A".repeat(512))
        compose.onNodeWithText("Activer").performScrollTo().performClick()
        compose.onNodeWithText("Signature de licence invalide").assertExists()
        // The refused import stores nothing.
        assertNull(model().legacy)
        compose.onNodeWithText("Retour").performScrollTo().performClick()

        val send = compose.onNodeWithText("Envoyer la demande")
        // Sending stays disabled until both the name and the email fields are filled.
        send.assertIsNotEnabled()
        compose.onNodeWithText("Nom ou équipe").performTextInput("Cabinet Koné")
        send.assertIsNotEnabled()
        compose.onNodeWithText("Courriel").performTextInput("kone@cabinet.ci")
        send.assertIsEnabled()
        // The toggle exposes the duration field. 0 and 400 days keep sending disabled, while 365
        // enables it.
        compose.onNode(isToggleable()).performClick()
        for ((days, enabled) in listOf("0" to false, "400" to false, "365" to true)) {
            compose.onNodeWithText("Durée en jours").performTextReplacement(days)
            if (enabled) send.assertIsEnabled() else send.assertIsNotEnabled()
        }

        send.performScrollTo().performClick()
        // The assertions wait until the model clears its sending flag, for up to thirty seconds.
        compose.waitUntil(30_000) { !model().sending }
        compose.onNodeWithText("L’envoi n’a pas pu être confirmé. Vérifiez votre connexion et réessayez.").assertExists()
        // A failed request stores no lease, and the gate keeps the wrapped content off screen.
        assertNull(model().lease)
        compose.onNodeWithText("Contenu de l'application").assertDoesNotExist()
    }
}
