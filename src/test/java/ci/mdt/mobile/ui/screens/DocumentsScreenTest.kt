/*
 * Tests the documents screen and its PDF and CAD preview screens on a blank project named Lot 12,
 * with files written straight into the project folder. Listing, folder filtering, PDF paging and
 * the DXF paper preview are checked, along with sharing, renaming, deleting, DXF conversion and
 * the split between in-app and external preview. Each check reads screen texts, toasts, started
 * intents and the files left on disk. Background results reach the screen through the main looper,
 * which waitFor keeps running, and the FileProvider root cache is cleared before and after each
 * test.
 */
package ci.mdt.mobile.ui.screens

import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DocumentsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: MdtViewModel
    private lateinit var dir: File
    /**
     * Files passed to the CAD and PDF preview callbacks, in call order.
     */
    private val previewed = mutableListOf<File?>()

    /** FileProvider keeps the roots it first read for the whole JVM, and each test has other folders. */
    @After
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Before
    fun setUp() {
        // Called here too, so the cache is empty before each test and not only after it.
        forgetFileProviderRoots()
        vm = MdtViewModel(compose.activity.application)
        vm.createBlank("Lot 12")
        // Every test writes its files under this project folder.
        dir = vm.projectStore().projectDir(vm.current.value!!.id)
    }

    private fun showDocuments() = compose.setContent {
        DocumentsScreen(vm, PaddingValues(), onPreviewCad = { previewed += it }, onPreviewPdf = { previewed += it })
    }

    /** Background work hands its result to the main looper, which the test runs until [done]. */
    private fun waitFor(done: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun dxf(file: File) = file.apply {
        parentFile!!.mkdirs()
        // A minimal DXF: ENTITIES holds one LINE on layer 0 from 400000, 600000 (codes 10/20) to
        // 400100, 600050 (codes 11/21), with CRLF line ends.
        writeText(listOf("0", "SECTION", "2", "ENTITIES", "0", "LINE", "8", "0", "10", "400000", "20", "600000",
            "11", "400100", "21", "600050", "0", "ENDSEC", "0", "EOF").joinToString("\r\n", postfix = "\r\n"))
    }

    private fun pdf(file: File, pages: Int) = file.apply {
        parentFile!!.mkdirs()
        val document = PdfDocument()
        // Blank pages of 200 × 300 points numbered from 1; the document is closed after the file
        // is written.
        repeat(pages) { document.finishPage(document.startPage(PdfDocument.PageInfo.Builder(200, 300, it + 1).create())) }
        outputStream().use(document::writeTo)
        document.close()
    }

    @Test
    fun listsTheProjectThenOneProductionFolderWithSizeAndDate() {
        val plan = dxf(File(dir, "DT/CALQUE_DT.dxf"))
        pdf(File(dir, "PL/FICHE.pdf"), 1)
        showDocuments()
        waitFor { shown("FICHE.pdf") }
        // The size in bytes with the o unit, then formatTimestamp of the file time, in the exact
        // form the row shows.
        compose.onNodeWithText("${plan.length()} o · ${formatTimestamp(plan.lastModified())}").assertExists()

        // Restricting the list to DT must hide the PL file, and Tout lists every folder again.
        vm.showDocumentsFolder(File(dir, "DT"))
        waitFor { !shown("FICHE.pdf") }
        compose.onNodeWithText("Dossier : DT").assertExists()
        compose.onNodeWithText("CALQUE_DT.dxf").assertExists()
        compose.onNodeWithText("Tout").performClick()
        waitFor { shown("FICHE.pdf") }
    }

    @Test
    fun pdfPreviewShowsThePageCountAndTurnsThePage() {
        vm.previewPdf(pdf(File(dir, "PL/FICHE.pdf"), 2))
        compose.setContent { PdfPreviewScreen(vm, onBack = {}) }
        waitFor { shown("Page 1 / 2") }
        compose.onNodeWithContentDescription("Page suivante").performClick()
        waitFor { shown("Page 2 / 2") }
        // On the last page the next button is disabled.
        compose.onNodeWithContentDescription("Page suivante").assertIsNotEnabled()
    }

    @Test
    fun dxfPreviewDrawsTheDrawingOnPaper() {
        vm.previewCad(dxf(File(dir, "DT/CALQUE_DT.dxf")))
        compose.setContent { CadPreviewScreen(vm, onBack = {}) }
        // The workspace is an Android view inside Compose, so it is found by walking the window's
        // view tree.
        waitFor { findView(compose.activity.window.decorView) != null }
        val view = findView(compose.activity.window.decorView)!!
        // The one LINE of the test DXF gives one scene entity.
        assertEquals(1, view.scene.entities.size)
        assertTrue(view.paperMode)
        compose.onNodeWithText("Feuille blanche · gabarit MDT").assertExists()
    }

    /**
     * Depth-first search returning the first CadNativeWorkspaceView found, or null when the tree
     * holds none.
     */
    private fun findView(view: View): CadNativeWorkspaceView? = view as? CadNativeWorkspaceView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(group.getChildAt(it)) } }

    @Test
    fun shareOpensTheChooserAndBluetoothSayWhenNoTargetTakesIt() {
        val report = pdf(File(dir, "PL/FICHE.pdf"), 1)
        showDocuments()
        waitFor { shown("FICHE.pdf") }
        compose.onNodeWithContentDescription("Partager").performClick()
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, whose stream is a FileProvider URI that must read
        // back the whole file.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ci.mdt.mobile.files", uri.authority)
        assertEquals(report.length(), compose.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().size.toLong() })

        // Partager is also a text button for Bluetooth; with nothing installed to take it, the
        // screen says so.
        compose.onNodeWithText("Partager").performClick()
        compose.onNodeWithText("Aucune application de partage Bluetooth détectée.").assertExists()
    }

    @Test
    fun renameRefusesATakenNameThenRenamesAndDeleteRemoves() {
        pdf(File(dir, "PL/FICHE.pdf"), 1).setLastModified(1_000_000)
        pdf(File(dir, "PL/PLAN.pdf"), 1).setLastModified(2_000_000)
        showDocuments()
        waitFor { shown("FICHE.pdf") }
        // PLAN.pdf, the newest, is the first row.
        compose.onAllNodesWithText("Renommer")[0].performClick()
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // With the dialog open, its confirm button is the last Renommer node, after the row
        // buttons.
        val renamed = compose.onAllNodesWithText("Renommer").fetchSemanticsNodes().size - 1
        compose.onNode(hasSetTextAction()).performTextReplacement("FICHE")
        compose.onAllNodesWithText("Renommer")[renamed].performClick()
        // FICHE keeps the .pdf extension and so collides with FICHE.pdf.
        assertEquals("Un fichier porte déjà ce nom.", ShadowToast.getTextOfLatestToast())
        compose.onNode(hasSetTextAction()).performTextReplacement(" relevé:1 ")
        compose.onAllNodesWithText("Renommer")[renamed].performClick()
        // The name is trimmed and the colon becomes an underscore: ' relevé:1 ' gives
        // relevé_1.pdf, keeping the extension.
        waitFor { shown("relevé_1.pdf") }
        assertTrue(File(dir, "PL/relevé_1.pdf").isFile && File(dir, "PL/FICHE.pdf").isFile)

        compose.onAllNodesWithText("Supprimer")[0].performClick()
        waitFor { shown("Supprimer le document ?") }
        // The confirm button of the deletion dialog is the last Supprimer node.
        compose.onAllNodesWithText("Supprimer").apply { get(fetchSemanticsNodes().size - 1).performClick() }
        assertEquals("Document supprimé.", ShadowToast.getTextOfLatestToast())
        waitFor { compose.onAllNodesWithText(".pdf", substring = true).fetchSemanticsNodes().size == 1 }
        // The file is removed from disk, not only from the list.
        assertEquals(1, File(dir, "PL").listFiles()!!.size)
    }

    @Test
    fun dxfRowConvertsToKmlAndPdfBesideTheDrawing() {
        dxf(File(dir, "DT/CALQUE_DT.dxf"))
        showDocuments()
        waitFor { shown("CALQUE_DT.dxf") }
        compose.onNodeWithContentDescription("Convertir DXF en KML").performClick()
        waitFor { shown("KML créé · 1 objets") && shown("CALQUE_DT.kml") }
        // The LINE becomes a KML LineString written beside the DXF with the same base name.
        assertTrue(File(dir, "DT/CALQUE_DT.kml").readText().contains("<LineString>"))
        compose.onNodeWithContentDescription("Exporter en PDF").performClick()
        waitFor { shown("PDF créé · CALQUE_DT.pdf") }
        // Only the %PDF signature is checked.
        assertEquals("%PDF", File(dir, "DT/CALQUE_DT.pdf").readText().take(4))
    }

    @Test
    fun previewKeepsPdfInTheAppAndOpensOtherFilesInAnotherApp() {
        File(dir, "DT/CALQUE_DT.kml").apply { parentFile!!.mkdirs(); writeText("<kml/>"); setLastModified(2_000_000) }
        val report = pdf(File(dir, "DT/FICHE.pdf"), 1).apply { setLastModified(1_000_000) }
        showDocuments()
        waitFor { shown("CALQUE_DT.kml") }
        // Newest first: the KML, then the PDF.
        compose.onAllNodesWithText("Preview").apply { get(0).performClick(); get(1).performClick() }
        // The PDF goes to the in-app preview callback, while the KML is not passed to any
        // callback.
        assertEquals(listOf(report), previewed)
        val view = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.google-earth.kml+xml", view.type)
        assertEquals("ci.mdt.mobile.files", view.data!!.authority)
        // The external viewer gets a FileProvider URI with its read grant flag set.
        assertFalse(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0)
    }
}
