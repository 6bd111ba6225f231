package ci.mdt.mobile

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.model.Borne
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MdtViewModelTest {
    private val vm = MdtViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun renameCollapsesSpacesKeepsEightyCharactersAndRefusesABlankName() {
        vm.createBlank("Lot")
        val id = vm.current.value!!.id
        assertTrue(vm.renameProject(id, " Lot\t 7 " + "x".repeat(100)))
        assertEquals("Lot 7 " + "x".repeat(74), vm.current.value!!.name)
        assertFalse(vm.renameProject(id, " \n "))
        assertEquals(80, vm.current.value!!.name.length)
    }

    @Test
    fun savedRecentExportsTakeTheNextFreeDrawingName() {
        vm.createBlank()
        vm.updateBornes(listOf(Borne(1, 385000.0, 590000.0, 30, true), Borne(2, 385040.0, 590030.0, 30, true)))
        val id = vm.current.value!!.id
        val names = runBlocking {
            List(2) { vm.exportRecentProject(id, CadSaveAsEngine.Format.DXF, forSave = true).name }
        }
        // The project keeps its own "Dessin 1" until a saved export holds that name.
        assertEquals(listOf("Dessin 1.dxf", "Dessin 2.dxf"), names)
    }
}
