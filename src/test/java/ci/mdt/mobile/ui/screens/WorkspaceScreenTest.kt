/*
 * Imports a small DXF plan into a view model, composes the workspace screen on it, and drives the
 * native CAD view through taps, its callbacks and toolbar clicks, checking the scene, the project
 * and the exported files. The view model sits in Compose state, so setting it to null removes the
 * screen and setting another one recomposes the screen on a reopened project. Every step drains
 * the main looper and composition, and slower work is awaited by polling. The plan holds five
 * entities: two 30 m lots, the section square around them, a road line and the section label.
 */
package ci.mdt.mobile.ui.screens

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadEntity
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import ci.mdt.mobile.cad.CadSnapMode
import ci.mdt.mobile.cad.DxfSceneDecoder
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SketchEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkspaceScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read by the composed content: null disposes the workspace screen, and a new view model
     * brings it back.
     */
    private var model by mutableStateOf<MdtViewModel?>(null)
    private var picked = 0

    // A 30 m lot (A1) and its neighbour (A2) inside section C1 (« SECTION 12 »), and a road line,
    // in UTM 30N coordinates of Abidjan.
    private val plan = listOf(
        "0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "LAYER",
        "0", "LAYER", "2", "LOTS", "62", "3", "70", "0",
        "0", "LAYER", "2", "ROUTE", "62", "1", "70", "0",
        "0", "LAYER", "2", "SECTION", "62", "5", "70", "0",
        "0", "ENDTAB", "0", "ENDSEC",
        "0", "SECTION", "2", "ENTITIES",
        *polyline("A1", "LOTS", 385000, 590000, 30),
        *polyline("A2", "LOTS", 385030, 590000, 30),
        *polyline("C1", "SECTION", 384990, 589990, 100),
        "0", "LINE", "5", "B1", "8", "ROUTE", "10", "385000", "20", "589995", "11", "385060", "21", "589995",
        "0", "TEXT", "5", "T1", "8", "SECTION", "10", "385000", "20", "590060", "40", "2", "1", "SECTION 12",
        "0", "ENDSEC", "0", "EOF",
    ).joinToString("\r\n", postfix = "\r\n")

    /**
     * Builds a closed four-vertex polyline, a square of the given side with its corners listed
     * anticlockwise from (x, y).
     */
    private fun polyline(handle: String, layer: String, x: Int, y: Int, side: Int) = arrayOf(
        "0", "LWPOLYLINE", "5", handle, "8", layer, "90", "4", "70", "1",
        "10", "$x", "20", "$y", "10", "${x + side}", "20", "$y",
        "10", "${x + side}", "20", "${y + side}", "10", "$x", "20", "${y + side}",
    )

    /**
     * These are lot A1's corners in the same order that polyline("A1", …) writes them.
     */
    private val lotA1 = listOf(Point2(385000.0, 590000.0), Point2(385030.0, 590000.0), Point2(385030.0, 590030.0), Point2(385000.0, 590030.0))

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun waitFor(what: () -> Boolean) {
        // Polls every 20 ms for up to 30 seconds, draining the looper and composition between
        // checks; on timeout, check throws IllegalStateException.
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timeout" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Imports the plan the way "Ouvrir un plan" does, then composes the workspace on it. */
    private fun openWorkspace(onLotPicked: (() -> Unit)? = null, file: File = File(app.cacheDir, "PLAN_TEST.dxf").apply { writeText(plan) }): MdtViewModel {
        val vm = MdtViewModel(app)
        vm.attachCad(Uri.fromFile(file))
        // The screen is composed only after the import has stopped running.
        waitFor { !vm.cadImport.value.running }
        model = vm
        compose.setContent {
            model?.let { WorkspaceScreen(it, onExit = {}, onOpenDossier = {}, onOpenTools = {}, onOpenMap = {}, onLotPicked = onLotPicked) }
        }
        // Only a DXF is awaited until the scene holds five entities; a DWG import ends in an error
        // message instead.
        if (file.extension == "dxf") waitFor { view()?.scene?.entities?.size == 5 }
        return vm
    }

    private fun reopen(vm: MdtViewModel): MdtViewModel {
        val id = vm.current.value!!.id
        // Clearing the model disposes the screen before a second view model reopens the same
        // project by id.
        model = null
        idle()
        val again = MdtViewModel(app)
        runBlocking { again.openProjectAsync(id) }
        model = again
        waitFor { view()?.scene?.entities?.size == 5 }
        return again
    }

    private fun view(): CadNativeWorkspaceView? = find(compose.activity.window.decorView)

    /**
     * Searches the view tree depth-first for the CAD view and returns null when there is none.
     */
    private fun find(v: View): CadNativeWorkspaceView? = v as? CadNativeWorkspaceView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** A finger tap on the drawing at a plan point, through the canvas's own gesture handling. */
    private fun tap(point: Point2) {
        val vp = view()!!.viewportSnapshot()
        // Maps the plan point to the screen: plan point (vp[0], vp[1]) is drawn at screen point
        // (vp[3], vp[4]) and vp[2] is the scale. Screen y grows downward, so the plan y offset is
        // subtracted.
        val x = (vp[3] + (point.x - vp[0]) * vp[2]).toFloat()
        val y = (vp[4] - (point.y - vp[1]) * vp[2]).toFloat()
        val t = SystemClock.uptimeMillis()
        // Sends a down event and an up event 40 ms later, both at the same spot and both to the
        // overlay.
        view()!!.overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view()!!.overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    // Toolbars and chip rows scroll sideways on a narrow screen: each control is scrolled into view first.
    private fun SemanticsNodeInteraction.press() = apply { runCatching { performScrollTo() } }.performClick().also { idle() }
    private fun click(text: String) = compose.onNodeWithText(text).press()
    private fun icon(description: String) = compose.onNodeWithContentDescription(description).press()

    @Test
    fun openedPlanIsShownAndZoomExtentsFramesIt() {
        openWorkspace()
        // The viewport is first moved far from the plan, so the assertions see the framing that
        // zoom extents produces.
        view()!!.restoreViewport(0.0, 0.0, 1.0)
        icon("Zoom étendu")
        val vp = view()!!.viewportSnapshot()
        // The plan spans x 384990 to 385090 and y 589990 to 590090 (section C1), so its centre is
        // 385040, 590040.
        assertEquals(385040.0, vp[0], 1.0)
        assertEquals(590040.0, vp[1], 1.0)
        assertTrue(vp[2] > 1.0)
    }

    @Test
    fun dwgOpeningEndsInTheConverterMessageWithARetry() {
        // The .dwg file is a short header string followed by 200 zero bytes.
        val dwg = File(app.cacheDir, "PLAN_TEST.dwg").apply { writeBytes("AC1032".toByteArray() + ByteArray(200)) }
        openWorkspace(file = dwg)
        waitFor { compose.onAllNodesWithText("Réessayer DWG").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Moteur natif", substring = true).assertExists()
        compose.onNodeWithText("indisponible", substring = true).assertExists()
    }

    @Test
    fun sketchLineIsUndoneAndRedone() {
        val vm = openWorkspace()
        click("Dessin")
        click("Ligne")
        // The line is handed straight to the view's sketch callback instead of being drawn by
        // touches.
        view()!!.onSketchCreate!!(SketchEntity("S1", "LINE", listOf(Point2(385000.0, 590000.0), Point2(385010.0, 590010.0))))
        idle()
        assertEquals(1, vm.current.value!!.sketch.size)
        icon("Annuler (Ctrl+Z)")
        assertTrue(vm.current.value!!.sketch.isEmpty())
        icon("Rétablir")
        assertEquals("S1", vm.current.value!!.sketch.single().id)
    }

    @Test
    fun selectedEntityIsDeletedAndComesBackOnUndo() {
        openWorkspace()
        click("Objets")
        // This point lies on the road line at y 589995, 5 m below lot A2 and 5 m above section
        // C1's lower edge, so the line is the entity selected.
        tap(Point2(385045.0, 589995.0))
        icon("Supprimer la sélection")
        waitFor { view()!!.scene.entities.size == 4 }
        assertTrue(view()!!.scene.entities.none { it is CadEntity.Line })
        icon("Annuler (Ctrl+Z)")
        waitFor { view()!!.scene.entities.size == 5 }
    }

    @Test
    fun distanceAndAreaAreMeasured() {
        openWorkspace()
        click("Mesure")
        click("Distance")
        // The first two corners of A1, (385000, 590000) and (385030, 590000), are 30 m apart.
        lotA1.take(2).forEach { view()!!.onCoordinate!!(it) }
        idle()
        compose.onNodeWithText("Distance : 30,000 m").assertExists()
        click("Surface")
        // All four corners close a 30 m square: 900 m² in area and 120 m round, shown with French
        // decimal commas.
        lotA1.forEach { view()!!.onCoordinate!!(it) }
        idle()
        compose.onNodeWithText("Surface : 900,000 m² · Périmètre : 120,000 m").assertExists()
        click("Parcelle")
        // A1 lies inside C1 too, yet the lot on layer LOTS is the one measured.
        tap(Point2(385015.0, 590015.0))
        waitFor { compose.onAllNodesWithText("Surface : 900,000 m² · Périmètre : 120,000 m · 4 sommets · calque LOTS").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun typedCoordinateIsFoundAndNonsenseIsRefused() {
        openWorkspace()
        icon("Ouvrir la recherche de coordonnées")
        compose.onNodeWithText("Coordonnées, UTM, GPS, MGRS…").performTextInput("UTM 30N 385015 590015")
        icon("Rechercher")
        compose.onNodeWithText("X 385015,000 · Y 590015,000", substring = true).assertExists()
        assertEquals(385015.0, view()!!.viewportSnapshot()[0], 1e-6)
        // Free text that is no coordinate is refused with a message.
        compose.onNodeWithText("UTM 30N 385015 590015").performTextReplacement("bonjour")
        icon("Rechercher")
        compose.onNodeWithText("Coordonnée non reconnue", substring = true).assertExists()
    }

    @Test
    fun vertexCoordinatesAreEdited() {
        openWorkspace()
        click("Coordonnées")
        // The tap selects the road line, whose first vertex x of 385000 appears as 385000,000 in
        // an editable field.
        tap(Point2(385045.0, 589995.0))
        compose.onNodeWithText("385000,000").performTextReplacement("385005,5")
        click("Appliquer")
        val line = view()!!.scene.entities.filterIsInstance<CadEntity.Line>().single()
        // Only that vertex's x changes; its y stays at 589995.
        assertEquals(Point2(385005.5, 589995.0), line.a)
    }

    @Test
    fun hiddenLayerStaysHiddenAfterReopening() {
        val vm = openWorkspace()
        icon("Gestion des calques")
        click("ROUTE")
        click("Fermer")
        assertFalse(view()!!.scene.layers.getValue("ROUTE").visible)
        // Visibility is read back after a new view model reopens the project.
        reopen(vm)
        assertFalse(view()!!.scene.layers.getValue("ROUTE").visible)
        assertTrue(view()!!.scene.layers.getValue("LOTS").visible)
    }

    @Test
    fun objectSnapModesAreSetAndKept() {
        val vm = openWorkspace()
        click("Dessin")
        click("OSNAP · 7")
        click("Tout")
        // Tout ticks every mode, and then Extrémité is unticked, leaving every mode except
        // endpoint.
        compose.onNodeWithText("Extrémité").performClick()
        click("Fermer")
        val expected = CadSnapMode.ALL - CadSnapMode.ENDPOINT
        assertEquals(expected, view()!!.overlay.objectSnapModes)
        val p = vm.current.value!!
        // Once the screen is disposed, the view model's workspace session for this project and
        // plan still holds the modes.
        model = null
        idle()
        assertEquals(expected, vm.workspaceSession(p.id, p.cadUri)!!.objectSnapModes)
    }

    @Test
    fun lotIsPickedForTheDossier() {
        val vm = openWorkspace(onLotPicked = { picked++ })
        // Selects A1 through the view's lot callback, with layer LOTS and handle A1.
        view()!!.onLotSelection!!(lotA1, "LOTS", "A1")
        waitFor { picked == 1 }
        val lot = vm.current.value!!.selectedLot!!
        // The picked lot keeps A1's four corners and zone 30 of the UTM plan.
        assertEquals(4, lot.lot.size)
        assertEquals(30, lot.utmZone)
    }

    @Test
    fun identificationAndItsKmlAreCreated() {
        val vm = openWorkspace()
        click("Lots ID")
        view()!!.onLotSelection!!(lotA1, "LOTS", "A1")
        waitFor { compose.onAllNodesWithText("1 lot(s) pour l'identification").fetchSemanticsNodes().isNotEmpty() }
        click("Créer l'identification 1000 × 1000")
        waitFor { vm.current.value!!.identification != null }
        val dir = File(vm.projectStore().projectDir(vm.current.value!!.id), "Identification")
        // The identification folder holds exactly one KML file, plus a DXF.
        val kml = dir.listFiles()!!.single { it.extension == "kml" }
        assertTrue(kml.readText().contains("<kml"))
        assertTrue(dir.listFiles()!!.any { it.extension == "dxf" })
        waitFor { shadowOf(compose.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test
    fun selectedSectionsAreExportedAsKml() {
        val vm = openWorkspace()
        click("Sections KML")
        // Section C1's square is selected by its layer and handle while the KML sections mode is
        // active.
        view()!!.onLotSelection!!(listOf(Point2(384990.0, 589990.0), Point2(385090.0, 589990.0), Point2(385090.0, 590090.0), Point2(384990.0, 590090.0)), "SECTION", "C1")
        waitFor { compose.onAllNodesWithText("1 section(s) KML sélectionnée(s)").fetchSemanticsNodes().isNotEmpty() }
        click("KML contours")
        waitFor { vm.savedArtifact.value != null }
        val kml = File(vm.savedArtifact.value!!.primaryFilePath!!)
        assertTrue(kml.name.startsWith("SECTIONS_CONTOURS_"))
        // The KML carries the label SECTION 12, the text entity placed inside C1.
        assertTrue(kml.readText().contains("SECTION 12"))
        click("Vider")
        // Vider empties the selection, and the count label goes with it.
        assertTrue(compose.onAllNodesWithText("section(s) KML", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun clippedZoneIsExportedAsDxf() {
        val vm = openWorkspace()
        click("Lots ID")
        click("Clipping · choisir le format")
        // The clip zone is A1 moved 1 m left and down, x 384999 to 385029 and y 589999 to 590029,
        // so it stays clear of A2 and of the road line at y 589995.
        view()!!.onSketchCreate!!(SketchEntity("Z", "POLYGON", lotA1.map { Point2(it.x - 1, it.y - 1) }))
        idle()
        click("DXF")
        click("Exporter")
        waitFor { vm.savedArtifact.value != null }
        val out = File(vm.savedArtifact.value!!.primaryFilePath!!)
        assertEquals("dxf", out.extension)
        assertTrue(DxfSceneDecoder.read(out).entities.isNotEmpty())
        // The export also clears the sketch that held the zone.
        assertTrue(vm.current.value!!.sketch.isEmpty())
    }

    @Test
    fun drawingIsSavedAsDxf2007PdfAndKml() {
        val vm = openWorkspace()
        for ((format, check) in listOf<Pair<String, (File) -> Boolean>>(
            "DXF" to { it.readText().contains("AC1021") },
            "PDF" to { it.readBytes().take(4).toByteArray().decodeToString() == "%PDF" },
            "KML" to { it.readText().contains("<kml") },
        )) {
            // Cleared on each pass, so that waitFor sees this format's artifact and not the
            // previous one.
            vm.clearSavedArtifact()
            icon("Enregistrer sous")
            compose.onNodeWithText("Nom du fichier").performTextClearance()
            compose.onNodeWithText("Nom du fichier").performTextInput("copie")
            click(format)
            if (format == "DXF") click("DXF 2007")
            click("Enregistrer")
            waitFor { vm.savedArtifact.value != null }
            val file = File(vm.savedArtifact.value!!.primaryFilePath!!)
            assertEquals(format.lowercase(), file.extension)
            assertTrue(format, check(file))
        }
        // After three saves, no import error is reported and the CAD view is still shown.
        assertNull(vm.cadImport.value.error)
        assertNotNull(view())
    }
}
