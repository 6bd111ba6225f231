/*
 * Exercises MdtViewModel under Robolectric in three areas: the renaming rules, edits that are
 * still waiting to be saved when a rename or delete happens, and the naming of saved exports. The
 * view model is built once per test instance on the test application. Each test starts with
 * createBlank, which makes the new project vm.current.
 */
package ci.mdt.mobile

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.model.Borne
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MdtViewModelTest {
    private val vm = MdtViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun renameCollapsesSpacesKeepsEightyCharactersAndRefusesABlankName() {
        vm.createBlank("Lot")
        val id = vm.current.value!!.id
        // Tabs and runs of spaces collapse to one space and the ends are trimmed, then the name is
        // cut to 80 characters. "Lot 7 " takes 6 characters, leaving 74 of the 100 x.
        assertTrue(vm.renameProject(id, " Lot\t 7 " + "x".repeat(100)))
        assertEquals("Lot 7 " + "x".repeat(74), vm.current.value!!.name)
        // A name that is blank after trimming is refused, and the earlier 80-character name stays.
        assertFalse(vm.renameProject(id, " \n "))
        assertEquals(80, vm.current.value!!.name.length)
    }

    @Test
    fun anEditStillWaitingToBeSavedUndoesNeitherARenameNorADelete() {
        val bornes = listOf(Borne(1, 385000.0, 590000.0, 30, true))
        // Lets the 180 ms save delay pass and the disk writes finish.
        fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(100) }
        vm.createBlank("Lot")
        val renamed = vm.current.value!!.id
        // This edit is queued behind the save delay. The rename right after it must not be
        // overwritten when that queued save lands.
        vm.updateBornes(bornes)
        vm.renameProject(renamed, "Lot 9")
        settle()
        assertEquals("Lot 9", vm.projectStore().load(renamed)!!.name)
        vm.createBlank("Autre")
        val deleted = vm.current.value!!.id
        vm.updateBornes(bornes)
        // Deleting while an edit still waits to be saved. The later save must not bring the
        // project back, so load returns null.
        vm.deleteProject(deleted)
        settle()
        assertNull(vm.projectStore().load(deleted))
    }

    @Test
    fun savedRecentExportsTakeTheNextFreeDrawingName() {
        vm.createBlank()
        vm.updateBornes(listOf(Borne(1, 385000.0, 590000.0, 30, true), Borne(2, 385040.0, 590030.0, 30, true)))
        val id = vm.current.value!!.id
        val names = runBlocking {
            // Two saved exports in a row of the same project get consecutive drawing numbers.
            List(2) { vm.exportRecentProject(id, CadSaveAsEngine.Format.DXF, forSave = true).name }
        }
        // The project keeps its own "Dessin 1" until a saved export holds that name.
        assertEquals(listOf("Dessin 1.dxf", "Dessin 2.dxf"), names)
    }
}
