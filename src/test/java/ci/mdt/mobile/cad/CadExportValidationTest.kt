/*
 * Tests CadExportValidation. completeDxf judges a file by its group structure, its symbol names
 * and what its declared version requires. publish moves a staged file onto a target only when the
 * staged file is complete. sameGeometry throws a message naming the handle of the entity that
 * differs. Test files live in a fresh temp directory with CRLF line ends.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CadExportValidationTest {
    private val dir: File = Files.createTempDirectory("validation").toFile()

    /**
     * A nanosecond-based name keeps several files in one test from overwriting each other. Lines
     * become CRLF, with a final CRLF added.
     */
    private fun dxf(text: String) = File(dir, "t${System.nanoTime()}.dxf").apply { writeText(text.trimIndent().replace("\n", "\r\n") + "\r\n") }

    /**
     * A minimal R12 file: a header with AC1009, one LAYER table holding LIMITES, an empty ENTITIES
     * section, then EOF.
     */
    private val r12 = """
        0
        SECTION
        2
        HEADER
        9
        ${'$'}ACADVER
        1
        AC1009
        0
        ENDSEC
        0
        SECTION
        2
        TABLES
        0
        TABLE
        2
        LAYER
        0
        LAYER
        2
        LIMITES
        0
        ENDTAB
        0
        ENDSEC
        0
        SECTION
        2
        ENTITIES
        0
        ENDSEC
        0
        EOF
    """

    @Test
    fun completeDxfChecksStructureNamesAndVersion() {
        assertTrue(CadExportValidation.completeDxf(dxf(r12)))
        // R12 symbol names have no spaces.
        assertFalse(CadExportValidation.completeDxf(dxf(r12.replace("LIMITES", "LIMITES LOT"))))
        // A file cut after a group code is incomplete.
        assertFalse(CadExportValidation.completeDxf(dxf(r12.substringBeforeLast("EOF").trimEnd())))
        // From R13 on, the blocks, dictionary and nine tables are required.
        assertFalse(CadExportValidation.completeDxf(dxf(r12.replace("AC1009", "AC1015"))))
    }

    @Test
    fun publishReplacesTheTargetOnlyWithAWholeFile() {
        val target = File(dir, "plan.dxf").apply { writeText("ancien") }
        // A file holding only EOF, with no sections, is refused, and the target keeps its old
        // text.
        val short = File(dir, ".short").apply { writeText("0\r\nEOF\r\n") }
        assertEquals("Fichier CAO exporté incomplet.", runCatching { CadExportValidation.publish(short, target) }.exceptionOrNull()?.message)
        assertEquals("ancien", target.readText())
        val staged = File(dir, ".staged").apply { writeText(r12) }
        // A complete staged file replaces the target, and the staged file is gone afterwards.
        CadExportValidation.publish(staged, target)
        assertEquals(r12, target.readText())
        assertFalse(staged.exists())
    }

    @Test
    fun sameGeometryNamesTheEntityThatChanged() {
        fun scene(text: String) = CadScene(entities = mutableListOf(
            CadEntity.Line("0", null, "2A", Point2(0.0, 0.0), Point2(1.0, 1.0)),
            CadEntity.Text("0", null, "2B", Point2(5.0, 5.0), text, 2.5),
        ))
        // Identical scenes: the call returns without throwing.
        CadExportValidation.sameGeometry(scene("Lot 12"), scene("Lot 12"))
        val error = runCatching { CadExportValidation.sameGeometry(scene("Lot 12"), scene("Lot 13")) }.exceptionOrNull()
        assertEquals("La géométrie ou le texte de l'entité 2B a changé pendant la conversion DWG.", error?.message)
    }
}
