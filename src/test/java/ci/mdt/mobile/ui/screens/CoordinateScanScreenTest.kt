/*
 * Drives the coordinate scan screen under Robolectric. A drawn four-borne table is fed in from the
 * gallery or the camera and read until the screen offers to validate it. A three-borne manual
 * sheet is typed, then saved, exported to DXF or imported as a new drawing. Every test builds a
 * fresh view model through show(), and results are checked through the view model's saved artifact
 * and current project, the files on disk, the latest toast and the intents recorded on the
 * shadowed activity.
 */
package ci.mdt.mobile.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadEntity
import ci.mdt.mobile.cad.DxfSceneDecoder
import ci.mdt.mobile.model.Point2
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// Tall enough for the four row cards of a read table to be laid out together.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class CoordinateScanScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Label, X and Y of each borne as printed in the image and as expected back from the read; the
     * first three rows are also what the manual sheet tests type.
     */
    private val table = listOf(
        Triple("B1", "385123.456", "590234.567"),
        Triple("B2", "385140.210", "590251.934"),
        Triple("B3", "385162.778", "590228.105"),
        Triple("B4", "385149.032", "590207.681"),
    )
    private lateinit var vm: MdtViewModel
    @Volatile private var workspaceOpened = false

    // FileProvider keeps the roots of the first app it served in a static map, while each test has
    // its own data folder: the map is emptied before and after each test.
    @Before
    @After
    fun forgetFileProviderRoots() {
        // sCache is static, hence get(null); the cast throws if the field holds something other
        // than a HashMap.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    private fun show() {
        vm = MdtViewModel(compose.activity.application)
        compose.setContent { CoordinateScanScreen(vm, onBack = {}, onOpenWorkspace = { workspaceOpened = true }) }
    }

    // A printed table of four bornes: ruled grid, header "Bornes | X | Y".
    private fun tablePng(): ByteArray {
        // A 1000 × 520 px canvas on white. Six horizontal rules at y = 40 + 80i span 40 to 440 and
        // enclose five 80 px rows: the header and four bornes.
        val bitmap = Bitmap.createBitmap(1000, 520, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val line = Paint().apply { color = Color.BLACK; strokeWidth = 3f }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 38f; typeface = Typeface.SERIF }
        // Rule positions of the three columns: label from 60 to 260, X from 260 to 600, Y from 600
        // to 940.
        val columns = floatArrayOf(60f, 260f, 600f, 940f)
        for (i in 0..5) canvas.drawLine(60f, 40f + i * 80f, 940f, 40f + i * 80f, line)
        for (x in columns) canvas.drawLine(x, 40f, x, 440f, line)
        listOf("Bornes", "X", "Y").forEachIndexed { i, title -> canvas.drawText(title, columns[i] + 30f, 95f, text) }
        // Each value sits 30 px right of its column rule on a baseline of 175 + 80r, inside its
        // row; for r = 3 the baseline is 415, in the row from 360 to 440.
        table.forEachIndexed { r, (label, x, y) ->
            listOf(label, x, y).forEachIndexed { i, value -> canvas.drawText(value, columns[i] + 30f, 175f + r * 80f, text) }
        }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    // The parser's label literals are emptied, so every read row is left to review: the read is
    // over when the screen offers to validate the four of them.
    private fun readTable() {
        // The read can take long, hence the three-minute wait; afterwards only X and Y are
        // checked, not the labels.
        compose.waitUntil(180_000) { compose.onAllNodesWithText("Valider 4").fetchSemanticsNodes().isNotEmpty() }
        table.forEach { (_, x, y) ->
            compose.onNodeWithText(x).assertExists()
            compose.onNodeWithText(y).assertExists()
        }
    }

    /**
     * All editable fields in screen order, two per row: X at 2r and Y at 2r + 1, so index 2 is the
     * second row's X.
     */
    private fun xyFields() = compose.onAllNodes(hasSetTextAction())

    @Test
    fun galleryImageIsReadThenARowIsEditedAndXYSwapped() {
        show()
        val picked = File(compose.activity.cacheDir, "tableau.png").apply { writeBytes(tablePng()) }
        val uri = FileProvider.getUriForFile(compose.activity, "ci.mdt.mobile.files", picked)
        compose.onNodeWithText("Ajouter").performClick()
        compose.onNodeWithText("Galerie · plusieurs images").performClick()
        compose.waitForIdle()
        // Robolectric records the launch instead of opening a picker, and the recorded request is
        // then answered with the FileProvider URI as the picked image.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        readTable()
        // Read rows wait for review: no drawing is made from them before they are validated.
        compose.onNodeWithText("Utiliser dans le dessin").performClick()
        assertEquals("Image 1 (Photo 1) : 4 ligne(s) à vérifier sur l'image puis à valider.", ShadowToast.getTextOfLatestToast())

        // The second row's X is edited and then X/Y is swapped. Afterwards B1 reads 590234.567
        // then 385123.456, and B2's edited X moves to index 3.
        compose.onNodeWithText("385140.210").performTextReplacement("385140.250")
        xyFields()[2].assert(hasText("385140.250"))
        compose.onNodeWithContentDescription("Inverser X/Y").performClick()
        xyFields()[0].assert(hasText("590234.567"))
        xyFields()[1].assert(hasText("385123.456"))
        xyFields()[3].assert(hasText("385140.250"))
    }

    @Test
    fun cameraPhotoIsQueuedReadAndTurned() {
        show()
        compose.onNodeWithText("Ajouter").performClick()
        compose.onNodeWithText("Prendre une photo").performClick()
        compose.waitForIdle()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera request carries its output URI. Writing the PNG there and returning RESULT_OK
        // with no data intent plays the part of a captured photo.
        val target = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        compose.activity.contentResolver.openOutputStream(target)!!.use { it.write(tablePng()) }
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // A camera photo is only queued; the read starts when it is processed.
        compose.onNodeWithText("Processer").performClick()
        readTable()

        val sources = File(compose.activity.filesDir, "Scan_sources/coordonnees")
        compose.onNodeWithContentDescription("Pivoter la photo").performClick()
        // Looks for the turned copy saved as rot_* beside the sources. singleOrNull gives null
        // while there is none, and also when several exist.
        fun turned() = sources.listFiles().orEmpty().singleOrNull { it.name.startsWith("rot_") }?.let { BitmapFactory.decodeFile(it.path) }
        compose.waitUntil(10_000) { turned() != null }
        // A quarter turn changes the 1000 × 520 table image into 520 × 1000.
        assertEquals(520 to 1000, turned()!!.let { it.width to it.height })
    }

    // Types three bornes into the blank rows B01–B03 of the manual sheet.
    private fun typeSheet() {
        show()
        table.take(3).forEachIndexed { i, (_, x, y) ->
            xyFields()[2 * i].performTextInput(x)
            xyFields()[2 * i + 1].performTextInput(y)
        }
    }

    private fun awaitSaved(): File {
        // Waits up to 10 s for savedArtifact; its primaryFilePath must then be set.
        compose.waitUntil(10_000) { vm.savedArtifact.value != null }
        return File(vm.savedArtifact.value!!.primaryFilePath!!)
    }

    @Test
    fun sheetIsSavedInTheProjectFolder() {
        typeSheet()
        compose.onNodeWithText("Enregistrer la fiche").performClick()
        val sheet = awaitSaved()
        assertEquals(File(vm.projectStore().projectDir(vm.current.value!!.id), "Coordonnees_scanner"), sheet.parentFile)
        // A semicolon-separated header, then one line per typed borne; for i = 0 the line is
        // Saisie manuelle;B01;385123.456;590234.567.
        assertEquals(
            listOf("Fiche;Point;X;Y") + table.take(3).mapIndexed { i, (_, x, y) -> "Saisie manuelle;B0${i + 1};$x;$y" },
            sheet.readLines(),
        )
    }

    @Test
    fun contoursAreExportedAsOneDxf() {
        typeSheet()
        compose.onNodeWithText("Exporter en DXF").performClick()
        val dxf = awaitSaved()
        assertTrue(dxf.name.startsWith("SCAN_COORD_"))
        val lot = DxfSceneDecoder.read(dxf).entities.filterIsInstance<CadEntity.Polyline>().single()
        // distinct removes repeated vertices, such as a closing point equal to the first, before
        // the three typed points are compared in order.
        assertEquals(table.take(3).map { (_, x, y) -> Point2(x.toDouble(), y.toDouble()) }, lot.points.distinct())
    }

    @Test
    fun pointsBecomeANewDrawingOpenedInTheWorkspace() {
        typeSheet()
        compose.onNodeWithText("Utiliser dans le dessin").performClick()
        compose.onNodeWithText("Nom du dessin").performTextReplacement("Lot scanné")
        compose.onNodeWithText("Importer").performClick()
        compose.waitUntil(10_000) { workspaceOpened }
        val project = vm.current.value!!
        assertEquals("Lot scanné", project.name)
        // The new project carries the three typed points as its bornes, with X and Y unchanged.
        assertEquals(table.take(3).map { (_, x, y) -> x.toDouble() to y.toDouble() }, project.bornes.map { it.x to it.y })
    }
}
