/*
 * Starts MainActivity under Robolectric and checks that a new install opens on the licence
 * activation form rather than the main screen.
 */
package ci.mdt.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun newDeviceShowsLicenceActivationFormNotTheApp() {
        // Waits up to 15 seconds for the form's submit text before asserting, since the form may
        // not be composed at once.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Envoyer la demande").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Activation MDT Mobile").assertExists()
        compose.onNodeWithText("Accueil").assertDoesNotExist()
    }
}
