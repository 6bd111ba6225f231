/*
 * Drives MdtApp under Robolectric with a Compose rule. One test checks the loading spinner, the
 * home screen and tab switching in the bottom bar. The other hands the app a DXF file URI and
 * waits for the CAD workspace. Both tests build a fresh MdtViewModel on the activity's
 * application. They wait on visible text or content descriptions, and idle the main looper on each
 * poll so that work posted there runs.
 */
package ci.mdt.mobile

import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ci.mdt.mobile.ui.theme.MdtTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MdtApp as LicenseGate shows it once a licence is held (no licence can pass the gate here). */
@RunWith(RobolectricTestRunner::class)
class MdtAppTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Polls for up to 15 s. Each poll first drains the main looper, so results posted from
     * background work reach the UI before the semantics tree is searched.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startsOnSpinnerReachesHomeAndBottomBarSwitchesTabs() {
        val vm = MdtViewModel(compose.activity.application)
        // With the clock held, the first frame is checked before any loading can finish, so the
        // indeterminate progress indicator must still exist.
        compose.mainClock.autoAdvance = false
        compose.setContent { MdtTheme { MdtApp(vm, null) } }
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        compose.mainClock.autoAdvance = true
        waitForText("Plans DWG/DXF, dossiers et documents")
        // Each bottom-bar label is paired with a header its screen shows. A click only passes once
        // that header appears.
        for ((tab, header) in listOf("Docs" to "Documents produits", "Localis." to "Cartographie & GPS", "Outils" to "Terrain, scanner et CAO")) {
            compose.onNodeWithText(tab).performClick()
            waitForText(header)
        }
    }

    @Test
    fun incomingDxfIsImportedAndOpensTheWorkspace() {
        val plan = File(compose.activity.cacheDir, "plan.dxf")
        // A minimal DXF with one LINE in an ENTITIES section, enough for an import to open a
        // drawing.
        plan.writeText("0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n0\n20\n0\n11\n100\n21\n50\n0\nENDSEC\n0\nEOF\n")
        val vm = MdtViewModel(compose.activity.application)
        var consumed: Uri? = null
        // The trailing lambda receives the URI the app takes in. The test later checks that it got
        // exactly this file URI.
        compose.setContent { MdtTheme { MdtApp(vm, Uri.fromFile(plan)) { consumed = it } } }
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // The "Enregistrer sous" description appears only once the workspace is showing.
            compose.onAllNodesWithContentDescription("Enregistrer sous").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("plan.dxf", vm.current.value?.cadDisplayName)
        assertEquals(Uri.fromFile(plan), consumed)
    }
}
