/*
 * Writes hand-made ASCII DXF to a temporary file and checks the scene that DxfSceneDecoder.read
 * builds from it. The scene covers the header linetype scale, the linetype and layer tables, plain
 * entities, block inserts, text cleanup, hatch fill and overall bounds. The first test then waits
 * for an index file to appear beside the drawing, reads the file again and expects the same
 * entities, layers and linetypes, along with a progress message naming the local index. The second
 * test compares the IllegalArgumentException messages for an empty file, a file holding only an
 * unknown entity type, and plain text.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DxfSceneDecoderTest {
    @get:Rule val tmp = TemporaryFolder()

    /** One "code value" pair per line, written as DXF text (code line, value line). */
    private fun dxf(name: String, pairs: String): File = tmp.newFile(name).apply {
        // Each input line such as "10 0" is trimmed and only its first space becomes a newline,
        // which gives a code line and a value line. Values with spaces, such as "Lot 12",
        // therefore keep them. Lines are joined with CRLF and end with a trailing CRLF.
        writeText(pairs.trimIndent().lines().joinToString("\r\n", postfix = "\r\n") { it.trim().replaceFirst(' ', '\n') })
    }

    /**
     * LIMITES has colour 1, linetype TIRETS and lineweight 50. GELE has a negative colour and flag
     * 70 set to 1, which the test expects to read as frozen and not visible. BORNE is a block
     * holding one circle of radius 0.5 on layer 0.
     */
    private val plan = """
        0 SECTION
        2 HEADER
        9 ${'$'}LTSCALE
        40 2.0
        0 ENDSEC
        0 SECTION
        2 TABLES
        0 TABLE
        2 LTYPE
        0 LTYPE
        2 TIRETS
        3 Tirets __ __
        73 2
        40 1.5
        49 1.0
        49 -0.5
        0 ENDTAB
        0 TABLE
        2 LAYER
        0 LAYER
        2 LIMITES
        62 1
        6 TIRETS
        70 0
        370 50
        0 LAYER
        2 GELE
        62 -3
        70 1
        0 ENDTAB
        0 ENDSEC
        0 SECTION
        2 BLOCKS
        0 BLOCK
        2 BORNE
        10 0
        20 0
        0 CIRCLE
        8 0
        10 0
        20 0
        40 0.5
        0 ENDBLK
        0 ENDSEC
        0 SECTION
        2 ENTITIES
        0 LINE
        5 A1
        8 LIMITES
        10 0
        20 0
        11 10
        21 0
        0 LWPOLYLINE
        8 LIMITES
        90 2
        70 0
        10 0
        20 0
        42 1.0
        10 10
        20 0
        0 CIRCLE
        8 GELE
        10 5
        20 5
        40 2
        0 ARC
        8 LIMITES
        10 0
        20 0
        40 3
        50 0
        51 90
        0 TEXT
        8 LIMITES
        10 1
        20 2
        40 2.5
        1 Lot 12
        0 MTEXT
        8 LIMITES
        10 3
        20 4
        40 1.5
        1 {\Farial;Parcelle\P%%c10}
        0 ATTDEF
        8 LIMITES
        10 5
        20 6
        40 1
        1 B7
        3 Numéro de borne
        2 NUM
        0 INSERT
        8 LIMITES
        2 BORNE
        10 100
        20 50
        41 2
        42 2
        0 HATCH
        8 LIMITES
        2 SOLID
        70 1
        91 1
        92 2
        72 0
        73 1
        93 4
        10 20
        20 20
        10 30
        20 20
        10 30
        20 30
        10 20
        20 30
        97 0
        75 0
        76 1
        98 0
        0 ENDSEC
        0 EOF
    """

    @Test
    fun asciiDxfGivesTheSceneAndTheSecondReadUsesTheLocalIndex() {
        val file = dxf("plan.dxf", plan)
        val scene = DxfSceneDecoder.read(file)

        assertEquals(2.0, scene.globalLinetypeScale, 0.0)
        // The pattern keeps the two group 49 dash lengths in order. The group 40 total length of
        // 1.5 is not part of it.
        assertEquals(listOf(1.0, -0.5), scene.linetypes["TIRETS"]!!.pattern)
        val limites = scene.layers["LIMITES"]!!
        assertEquals(AciPalette.color(1), limites.color)
        assertEquals("TIRETS", limites.linetype)
        assertEquals(50, limites.lineweight)
        val gele = scene.layers["GELE"]!!
        assertTrue(gele.frozen && !gele.visible)

        val line = scene.entities.filterIsInstance<CadEntity.Line>().single()
        assertEquals("A1", line.handle)
        assertEquals(Point2(10.0, 0.0), line.b)
        // The line carries no linetype of its own, so its layer's TIRETS is expected.
        assertEquals("TIRETS", scene.effectiveLinetype(line)?.name)
        // Bulge 1 from (0,0) to (10,0): a half circle of radius 5 through (5,-5).
        val arcPath = scene.entities.filterIsInstance<CadEntity.Polyline>().single { it.style.sourceType == "LWPOLYLINE" }
        assertEquals(-5.0, arcPath.points.minOf { it.y }, 1e-9)
        // The point is rounded to 1e-9 so that floating error in the computed arc points does not
        // break exact Point2 equality.
        assertEquals(Point2(10.0, 0.0), arcPath.points.last().let { Point2(Math.round(it.x * 1e9) / 1e9, Math.round(it.y * 1e9) / 1e9) })
        val arc = scene.entities.filterIsInstance<CadEntity.Arc>().single()
        // The ARC runs from 0 to 90 degrees, which is a quarter turn.
        assertEquals(90.0, arc.endDeg - arc.startDeg, 1e-9)
        // The block's circle on layer 0 takes the INSERT's layer, place and scale.
        val circles = scene.entities.filterIsInstance<CadEntity.Circle>()
        val borne = circles.single { it.layer == "LIMITES" }
        assertEquals(Point2(100.0, 50.0), borne.c)
        // The block's radius of 0.5 times the INSERT scale of 2 gives 1.0.
        assertEquals(1.0, borne.r, 1e-12)
        // The circle on the frozen GELE layer is still decoded into the scene.
        assertEquals("GELE", circles.single { it.r == 2.0 }.layer)
        val texts = scene.entities.filterIsInstance<CadEntity.Text>().map { it.text }
        // The MTEXT font code {\F...;} is dropped, \P becomes a newline and %%c becomes ⌀. The
        // ATTDEF gives its default value B7 rather than its prompt or its tag NUM.
        assertEquals(listOf("Lot 12", "Parcelle\n⌀10", "B7"), texts)
        val fill = scene.entities.filter { it.style.sourceType == "SOLID" }.flatMap { (it as CadEntity.Polyline).points }
        // The SOLID hatch has one four-vertex boundary spanning 20..30 on both axes, and every
        // fill point must stay inside it.
        assertTrue(fill.isNotEmpty() && fill.all { it.x in 20.0..30.0 && it.y in 20.0..30.0 })
        // 101 and 51 are the right and top edges of the inserted circle (100 + 1 and 50 + 1). -5
        // is the lowest point of the bulge.
        assertEquals(listOf(-3.0, -5.0, 101.0, 51.0), scene.bounds().toList())

        // The index may appear only after read returns, so the test polls for up to ten seconds,
        // in 20 ms steps, before the second read.
        val index = File(file.parentFile, ".mdt_dxf_index/plan.dxf.mdtcad")
        val deadline = System.currentTimeMillis() + 10_000
        while (!index.isFile && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val messages = mutableListOf<String>()
        // The callback collects each progress message and ignores its first argument.
        val again = DxfSceneDecoder.read(file) { _, message -> messages += message }
        assertTrue(messages.toString(), "DXF prêt · index local" in messages)
        assertEquals(scene.entities, again.entities)
        assertEquals(scene.layers, again.layers)
        assertEquals(scene.linetypes, again.linetypes)
    }

    @Test
    fun emptyOrBrokenFileEndsInTheDecodersError() {
        // read must throw IllegalArgumentException. Returning normally fails the test, and the
        // empty string after fail only satisfies the String type.
        fun message(file: File): String = try {
            DxfSceneDecoder.read(file); fail("lecture acceptée"); ""
        } catch (e: IllegalArgumentException) {
            e.message.orEmpty()
        }
        assertEquals("Fichier DXF local introuvable ou vide.", message(tmp.newFile("vide.dxf")))
        val unknown = dxf("inconnu.dxf", "0 SECTION\n2 ENTITIES\n0 FOO\n8 0\n0 ENDSEC\n0 EOF")
        // The unrendered type is reported with its count, as FOO:1.
        assertEquals("DXF valide mais aucune géométrie 2D exploitable. Types non rendus : FOO:1.", message(unknown))
        val garbage = tmp.newFile("texte.dxf").apply { writeText("ceci n'est pas un dessin") }
        // For plain text, only the end of the message is checked.
        assertTrue(message(garbage).endsWith("Aucune entité n'a été trouvée dans Model Space."))
    }
}
