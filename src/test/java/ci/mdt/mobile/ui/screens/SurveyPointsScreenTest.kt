/*
 * Composes the survey points screen on a blank project holding four surveyed points, then works it
 * by clicks: unticking a point, exporting the ticked points as point files and as a DXF drawing,
 * deleting a point and reloading the saved project. The view model is the shared state: the
 * screen's actions go through it, and the assertions read its project store and saved artifact.
 * Exports are read back from the project's Exports/Leve folder.
 */
package ci.mdt.mobile.ui.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.ui.theme.MdtTheme
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SurveyPointsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The list is lazy: an item is composed only once scrolled into view.
    private fun shown(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return compose.onNode(matcher)
    }

    @Test
    fun selectionIsExportedAndDeletionRenumbers() {
        val vm = MdtViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.createBlank("Points")
        // Latitudes 5.30 to 5.33 at longitude -4.0 become B01 to B04 with ids 1 to 4, each with
        // UTM coordinates computed from the same point.
        vm.updateBornes(
            listOf(5.30, 5.31, 5.32, 5.33).mapIndexed { i, lat ->
                val utm = GeoMath.latLonToUtm(lat, -4.0)
                Borne(i + 1, utm.easting, utm.northing, utm.zone, utm.northern, lat, -4.0, accuracyH = 2f, readingsH = 3)
            },
        )
        val id = vm.current.value!!.id
        compose.setContent { MdtTheme { SurveyPointsScreen(vm, onBack = {}) } }
        // All four points start ticked, shown as ticked over total.
        compose.onNodeWithText("4/4").assertExists()

        // B02 unticked: the export keeps B01, B03, B04 in survey order.
        shown(hasText("B02")).performClick()
        shown(hasText("3/4")).assertExists()
        shown(hasText("EXPORTER LES POINTS SÉLECTIONNÉS")).performClick()
        val dir = File(vm.projectStore().projectDir(id), "Exports/Leve")
        // Only the selection export's files are kept, by their name prefix.
        val exported = dir.listFiles()!!.filter { it.name.startsWith("POINTS_SELECTION_") }
        assertEquals(listOf("csv", "dxf", "txt"), exported.map { it.extension }.sorted())
        // The text export is decoded as ISO-8859-1, and the regex keeps the point names that begin
        // a line.
        val txt = exported.first { it.extension == "txt" }.readText(Charsets.ISO_8859_1)
        assertEquals(listOf("B01", "B03", "B04"), Regex("(?m)^B\\d+").findAll(txt).map { it.value }.toList())
        assertTrue(exported.first { it.extension == "dxf" }.readText().contains("B03"))
        assertEquals(3, vm.savedArtifact.value!!.fileCount)

        shown(hasText("EXPORTER LE DESSIN DXF")).performClick()
        assertTrue(dir.listFiles()!!.any { it.name.startsWith("DESSIN_SELECTION_") && it.extension == "dxf" })

        // Deleting B01 renumbers B03, B04 as B02, B03 and keeps them ticked.
        shown(hasContentDescription("Supprimer B01")).performClick()
        // Matching on text alone picks the confirmation button, not the delete icon, which has
        // only a content description.
        compose.onNodeWithText("Supprimer").performClick()
        // The project is saved 180 ms after the last change, off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Polls the store for up to five seconds until the debounced save has written three
        // points.
        compose.waitUntil(5_000) { vm.projectStore().load(id)?.bornes?.size == 3 }
        val saved = vm.projectStore().load(id)!!.bornes
        assertEquals(listOf(1, 2, 3), saved.map { it.id })
        // The remaining latitudes show that old B02 to B04 kept their coordinates under new ids;
        // old B02, now B01, stays unticked, hence 2/3.
        assertEquals(listOf(5.31, 5.32, 5.33), saved.map { it.latitude })
        shown(hasText("2/3")).assertExists()

        // One ticked point cannot make a polyline.
        shown(hasText("B02")).performClick()
        shown(hasText("EXPORTER LE DESSIN DXF")).assertIsNotEnabled()
        compose.onNodeWithText("Il faut au moins 2 points cochés pour créer une polyligne DXF.").assertExists()
    }
}
