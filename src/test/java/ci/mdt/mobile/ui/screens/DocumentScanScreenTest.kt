/*
 * Drives the document scan screen with a replacement activity result registry that answers every
 * launch with the images the test placed in MediaStore. One test imports two pages, reorders them,
 * and removes and restores a page. It then crops, turns and thresholds one page, exports to PDF
 * and to two Word forms, and reopens the screen so the saved draft is read back. The other test
 * checks that an empty document is refused. Progress is followed through screen texts and
 * indeterminate progress bars, and the draft is read straight from its store on disk.
 */
package ci.mdt.mobile.ui.screens

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.scan.DocumentScanDraftStore
import ci.mdt.mobile.scan.DocumentScanMode
import ci.mdt.mobile.ui.theme.MdtTheme
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentScanScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Built from the application context when the test instance is created, before the compose
     * rule runs; both tests read its current project to find the export folder.
     */
    private val vm = MdtViewModel(ApplicationProvider.getApplicationContext())
    /**
     * Set before start(); whatever list it holds becomes the result of the next launch.
     */
    private var picked = emptyList<Uri>()
    /**
     * Compose state, so flipping it removes or re-adds the screen in the running composition.
     */
    private var open by mutableStateOf(true)

    // The gallery answers with the images the test put in MediaStore.
    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Answers at once, whatever the contract; the cast is unchecked, so every launched
            // contract receives the URI list as its output.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                @Suppress("UNCHECKED_CAST")
                dispatchResult(requestCode, picked as O)
            }
        }
    }

    private fun start() = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            MdtTheme { if (open) DocumentScanScreen(vm, onBack = {}) }
        }
    }

    // A white sheet with one word on a dark table.
    private fun galleryImage(name: String, width: Int, height: Int, word: String): Uri {
        // A dark 50/50/60 background with a white sheet covering the middle 70 % by 80 %, and the
        // word in a text size of a tenth of the width, 90 px for a 900 px image.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.rgb(50, 50, 60))
            drawRect(width * 0.15f, height * 0.1f, width * 0.85f, height * 0.9f, Paint().apply { color = Color.WHITE })
            drawText(word, width * 0.2f, height * 0.5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = width / 10f })
        }
        val resolver = compose.activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        // Inserted into the external images collection with a display name and PNG type, then the
        // pixels are written through the returned URI.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        resolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return uri
    }

    private fun waitFor(text: String, timeout: Long = 60_000) = compose.waitUntil(timeout) {
        // Substring match, so a message can be found inside a longer text.
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // Waits until no operation runs (its progress bar is gone).
    private fun settle() = compose.waitUntil(60_000) {
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Reads the draft from disk rather than from the screen, so each assertion checks what was
     * saved.
     */
    private fun draft() = DocumentScanDraftStore(File(compose.activity.filesDir, "scan_document")).load().draft

    private fun exportAs(kind: String, name: String): File {
        // The label assumes two pages in the draft, and the test reaches export only with two.
        compose.onNodeWithText("Exporter 2 page(s)").performClick()
        compose.onNodeWithText(kind).performClick()
        // OCR by tesseract can take long on a busy machine.
        waitFor("$name enregistré", timeout = 240_000)
        // Where the export is expected, inside the current project's Documents_scannes folder.
        return File(vm.projectStore().projectDir(vm.current.value!!.id), "Documents_scannes/$name")
    }

    @Test
    fun importReorderEditExportAndReopen() {
        // One portrait and one landscape image, 900 × 1200 and 1200 × 900, imported in that order.
        picked = listOf(galleryImage("facture.png", 900, 1200, "FACTURE"), galleryImage("plan.png", 1200, 900, "PLAN"))
        start()
        compose.onNodeWithText("Ajouter").performClick()
        compose.onNodeWithText("Galerie · plusieurs images").performClick()
        waitFor("2 page(s) ajoutée(s).")
        val imported = draft().pages.map { it.id }

        settle()
        compose.onNodeWithContentDescription("Descendre la page 1").performScrollTo().performClick()
        settle()
        // Moving the first page down swaps the two, so the saved order is the import order
        // reversed.
        assertEquals(imported.reversed(), draft().pages.map { it.id })

        compose.onNodeWithContentDescription("Retirer la page 1").performScrollTo().performClick()
        waitFor("Page 1 retirée")
        settle()
        assertEquals(1, draft().pages.size)
        // Annuler on the removal notice puts the page back in its earlier place.
        compose.onNodeWithText("Annuler").performClick()
        waitFor("Page restaurée.")
        assertEquals(imported.reversed(), draft().pages.map { it.id })

        // Page 1 (the landscape plan): cut to its sheet, turned upright, black and white.
        compose.onNodeWithText("Page 1").performScrollTo().performClick()
        compose.onNodeWithText("Recadrer").performScrollTo().performClick()
        settle()
        compose.onNodeWithContentDescription("Tourner à droite").performScrollTo().performClick()
        settle()
        compose.onNodeWithText("Noir et blanc").performScrollTo().performClick()
        settle()
        // The three edits leave four versions on the page, and the last edit sets its mode.
        assertEquals(4, draft().pages[0].versions.size)
        assertEquals(DocumentScanMode.BLACK_WHITE, draft().pages[0].mode)
        compose.onNodeWithText("Fermer").performClick()

        val pdf = exportAs("PDF", "Document scanné.pdf")
        ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                assertEquals(2, renderer.pageCount)
                // The rotated plan is portrait, the sheet of the invoice too: both A4 portrait.
                repeat(2) { index -> renderer.openPage(index).use { assertEquals(595 to 842, it.width to it.height) } }
            }
        }
        val word = exportAs("Word fidèle", "Document scanné.docx")
        ZipFile(word).use { zip ->
            assertTrue(zip.getEntry("word/media/page1.jpg") != null && zip.getEntry("word/media/page2.jpg") != null)
            val xml = zip.getInputStream(zip.getEntry("word/document.xml")).bufferedReader().readText()
            assertEquals(2, Regex("<w:drawing>").findAll(xml).count())
        }
        // The _2 suffix is expected because Document scanné.docx already exists from the previous
        // export.
        val text = exportAs("Word · texte modifiable", "Document scanné_2.docx")
        ZipFile(text).use { zip ->
            val xml = zip.getInputStream(zip.getEntry("word/document.xml")).bufferedReader().readText()
            // The editable text must hold both OCR words and a page break.
            assertTrue(xml, xml.contains("PLAN") && xml.contains("FACTURE") && xml.contains("w:type=\"page\""))
        }

        // The draft is read back when the screen opens again.
        open = false
        // The removal must be composed before the screen is added again, so the screen is
        // recreated rather than kept.
        compose.waitForIdle()
        open = true
        waitFor("Noir et blanc")
        compose.onNodeWithText("Page 2").assertExists()
    }

    @Test
    fun exportWithoutPageIsRefused() {
        start()
        waitFor("Préparer le document")
        compose.onNodeWithText("Exporter 0 page(s)").performClick()
        compose.onNodeWithText("PDF").performClick()
        waitFor("Le document produit est vide.")
        val folder = File(vm.projectStore().projectDir(vm.current.value!!.id), "Documents_scannes")
        // list()!! requires the folder to exist, so the refused export leaves it present but
        // empty.
        assertEquals(emptyList<String>(), folder.list()!!.toList())
    }
}
