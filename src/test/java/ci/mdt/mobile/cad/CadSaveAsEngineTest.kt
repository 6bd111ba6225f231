/*
 * Round-trips a DXF fixture through CadSaveAsEngine's exports. source is a lazily written R12 file
 * with two layers and seven entities. DxfSceneDecoder turns it into a CadScene, which the tests
 * export as DXF in two versions, as compatible DXF, and as PDF, KML or DWG. geometry reduces each
 * entity to its layer, colour and shape, with six-decimal numbers, so a scene read back can be
 * compared entity by entity. Several tests also check that no dot-prefixed work file is left in
 * the folder.
 */
package ci.mdt.mobile.cad

import android.app.Application
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.geo.UtmCoordinateHint
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CadSaveAsEngineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** One "code value" pair per line, written as DXF text. */
    private fun dxf(name: String, pairs: String): File = tmp.newFile(name).apply {
        // Each trimmed line splits at its first space into a code line and a value line. Lines are
        // joined with CRLF, with a final CRLF.
        writeText(pairs.trimIndent().lines().joinToString("\r\n", postfix = "\r\n") { it.trim().replaceFirst(' ', '\n') }, Charsets.UTF_8)
    }

    /**
     * Lazy, so the file is only written once the TemporaryFolder rule has created its folder.
     */
    private val source by lazy {
        // Layer TEXTES has colour −3. In DXF a negative layer colour marks the layer as off, and
        // both exports must keep it off.
        dxf("source.dxf", """
            999 plan d'origine
            0 SECTION
            2 HEADER
            9 ${'$'}ACADVER
            1 AC1009
            0 ENDSEC
            0 SECTION
            2 TABLES
            0 TABLE
            2 LAYER
            0 LAYER
            2 LIMITES
            62 1
            70 0
            0 LAYER
            2 TEXTES
            62 -3
            70 0
            0 ENDTAB
            0 ENDSEC
            0 SECTION
            2 ENTITIES
            0 LINE
            8 LIMITES
            10 400000.125
            20 590000.5
            11 400100.25
            21 590050.75
            0 LWPOLYLINE
            8 LIMITES
            62 5
            90 4
            70 1
            10 400000
            20 590000
            10 400010
            20 590000
            10 400010
            20 590010
            10 400000
            20 590010
            0 CIRCLE
            8 0
            10 400050
            20 590050
            40 2.5
            0 ARC
            8 0
            10 400060
            20 590060
            40 3
            50 10
            51 200
            0 POINT
            8 LIMITES
            10 400070
            20 590070
            0 SOLID
            8 LIMITES
            10 400000
            20 590000
            11 400001
            21 590000
            12 400000
            22 590001
            13 400001
            23 590001
            0 TEXT
            8 TEXTES
            10 400020
            20 590020
            40 1.5
            1 Lot n°12 – Ω
            50 30
            72 1
            11 400021
            21 590021
            0 ENDSEC
            0 EOF
        """)
    }

    /** What an entity draws, without handle and style, numbers to the micrometre. */
    private fun geometry(entity: CadEntity): String {
        // Locale.US keeps the decimal point a dot whatever the JVM's default locale.
        fun n(v: Double) = "%.6f".format(Locale.US, v)
        fun p(v: ci.mdt.mobile.model.Point2) = "${n(v.x)},${n(v.y)}"
        val shape = when (entity) {
            is CadEntity.Line -> "LINE ${p(entity.a)} ${p(entity.b)}"
            is CadEntity.Polyline -> "PL ${entity.closed} ${entity.points.joinToString(" ") { p(it) }}"
            is CadEntity.Circle -> "CIRCLE ${p(entity.c)} ${n(entity.r)}"
            is CadEntity.Arc -> "ARC ${p(entity.c)} ${n(entity.r)} ${n(entity.startDeg)} ${n(entity.endDeg)}"
            is CadEntity.Point -> "POINT ${p(entity.p)}"
            is CadEntity.Text -> "TEXT ${p(entity.p)} ${entity.text} ${n(entity.height)} ${n(entity.rotation)} ${entity.alignment?.horizontal}"
            is CadEntity.ConstructionLine -> "XLINE ${p(entity.origin)} ${p(entity.direction)}"
        }
        // Layer and colour lead the shape, so a changed layer or colour also fails the comparison.
        return "${entity.layer} ${entity.color} $shape"
    }

    @Test
    fun sceneReadFromDxfIsSavedAsR12AndR2007AndReadBackUnchanged() {
        val scene = DxfSceneDecoder.read(source)
        // The seven source entities give seven scene entities.
        assertEquals(7, scene.entities.size)
        for (version in listOf(CadSaveAsEngine.DxfVersion.R12, CadSaveAsEngine.DxfVersion.R2007)) {
            val out = File(tmp.root, "plan_${version.name}.dxf")
            CadSaveAsEngine.exportDxf(scene, out, version)
            assertTrue(CadExportValidation.completeDxf(out))
            assertEquals(version, CadSaveAsEngine.suggestedDxfVersion(out))
            val back = DxfSceneDecoder.read(out)
            // The version name labels any failure. Comparing the lists in order also checks that
            // entity order survives.
            assertEquals(version.name, scene.entities.map(::geometry), back.entities.map(::geometry))
            // The layer switched off in the source stays off.
            assertFalse(back.layers.getValue("TEXTES").visible)
        }
        // No work file is left beside the exports.
        assertTrue(tmp.root.list()!!.none { it.startsWith(".plan") })
    }

    @Test
    fun compatibleDxfKeepsTheSourceOnlyInItsOwnVersion() {
        val scene = DxfSceneDecoder.read(source)
        val same = File(tmp.root, "same.dxf")
        // In the source's own version, R12, the output keeps the source's 999 comment line.
        CadSaveAsEngine.exportCompatibleDxf(context, scene, same, CadSaveAsEngine.DxfVersion.R12, source, true)
        assertTrue(same.readText(Charsets.ISO_8859_1).contains("plan d'origine"))
        val other = File(tmp.root, "other.dxf")
        // In R2007 the source text is not kept, and the header declares AC1021.
        CadSaveAsEngine.exportCompatibleDxf(context, scene, other, CadSaveAsEngine.DxfVersion.R2007, source, true)
        val text = other.readText()
        assertFalse(text.contains("plan d'origine"))
        assertTrue(text.contains("\$ACADVER\r\n1\r\nAC1021\r\n"))
    }

    @Test
    fun pdfIsALandscapePageShowingTheDrawing() {
        val pdf = File(tmp.root, "plan.pdf")
        CadSaveAsEngine.exportPdf(context, DxfSceneDecoder.read(source), pdf)
        PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            renderer.openPage(0).use { page ->
                assertEquals(842 to 595, page.width to page.height)
                val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                // The corner pixel counts as paper. Some pixel on a two-pixel grid must differ
                // from it, showing that something was drawn.
                val paper = bitmap.getPixel(1, 1)
                assertTrue((0 until bitmap.width step 2).any { x -> (0 until bitmap.height step 2).any { y -> bitmap.getPixel(x, y) != paper } })
            }
        }
        assertTrue(tmp.root.list()!!.none { it.startsWith(".plan.pdf") })
    }

    @Test
    fun kmlCoordinatesComeFromTheSceneCrs() {
        val scene = DxfSceneDecoder.read(source)
        val kml = File(tmp.root, "plan.kml")
        // Zone 30, northern hemisphere. Expected coordinates come from GeoMath on the scene's UTM
        // values, written as longitude, latitude, 0 with nine decimals.
        CadSaveAsEngine.exportKml(scene, kml, UtmCoordinateHint(30, true))
        fun coordinate(x: Double, y: Double) = GeoMath.cadUtmToLatLon(x, y, 30, true, false)
            .let { "%.9f,%.9f,0".format(Locale.US, it.longitude, it.latitude) }
        val text = kml.readText()
        // The LINE becomes one coordinate list, with start and end separated by a space.
        assertTrue(text.contains("<coordinates>${coordinate(400000.125, 590000.5)} ${coordinate(400100.25, 590050.75)}</coordinates>"))
        // The POINT becomes a Point geometry with one coordinate.
        assertTrue(text.contains("<Point><coordinates>${coordinate(400070.0, 590070.0)}</coordinates></Point>"))
    }

    @Test
    fun dwgEndsInTheNativeEngineUnavailableError() {
        val out = File(tmp.root, "plan.dwg")
        // Runs off the test thread, so that thread can keep idling the main looper while the
        // export waits for results.
        val export = GlobalScope.async(Dispatchers.IO) {
            runCatching { CadSaveAsEngine.exportDwg(context, CadScene(), out, source) }
        }
        // The conversion runs in DwgConversionService; its results come on the main looper.
        while (!export.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val error = runBlocking { export.await() }.exceptionOrNull()
        // The failure's message carries the native library's own error.
        assertEquals("Moteur DWG natif indisponible : Bibliothèque native MDT indisponible", error?.message)
        // After the failure, neither the target nor a dot-prefixed work file remains.
        assertFalse(out.exists())
        assertTrue(tmp.root.list()!!.none { it.startsWith(".plan.dwg") })
    }
}
