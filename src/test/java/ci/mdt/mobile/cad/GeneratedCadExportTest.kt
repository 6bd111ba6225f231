/*
 * Exports the same one-line DXF twice into one folder under the name "Lot 3/A", first as a generic
 * paper and then as a DT document. The test checks both output names and the DXF version
 * CadSaveAsEngine suggests for each, R12 for the generic paper and R2004 for the DT. It also
 * checks that the DT file still decodes to its single line.
 */
package ci.mdt.mobile.cad

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneratedCadExportTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun genericPaperIsSavedAsR12AndDocumentsAsR2004UnderFreeNames() = runBlocking {
        val source = tmp.newFile("calque.dxf").apply {
            writeText("0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n0\n20\n0\n11\n5\n21\n5\n0\nENDSEC\n0\nEOF\n")
        }
        val dir = tmp.newFolder("DT")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val generic = GeneratedCadExport.export(context, source, dir, "Lot 3/A", GeneratedCadFormat.DXF, GeneratedPaperKind.GENERIC)
        val dt = GeneratedCadExport.export(context, source, dir, "Lot 3/A", GeneratedCadFormat.DXF, GeneratedPaperKind.DT)
        // The slash in the name becomes an underscore. The second export finds "Lot 3_A.dxf" taken
        // and appends _2.
        assertEquals("Lot 3_A.dxf" to CadSaveAsEngine.DxfVersion.R12, generic.name to CadSaveAsEngine.suggestedDxfVersion(generic))
        assertEquals("Lot 3_A_2.dxf" to CadSaveAsEngine.DxfVersion.R2004, dt.name to CadSaveAsEngine.suggestedDxfVersion(dt))
        assertEquals(1, DxfSceneDecoder.read(dt).entities.size)
    }
}
