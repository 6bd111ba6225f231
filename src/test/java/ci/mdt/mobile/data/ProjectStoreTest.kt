/*
 * Drives ProjectStore on the Robolectric application context through creation, saving, name
 * numbering, reloading, opening, listing and deletion. Names passed in are trimmed, and a blank
 * project without a name is given the first free "Dessin n".
 */
package ci.mdt.mobile.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import ci.mdt.mobile.model.Borne
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectStoreTest {
    private val store = ProjectStore(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun savedProjectIsReloadedListedAndDeleted() {
        val first = store.createBlank()
        assertEquals("Dessin 1", first.name)
        // The saved copy holds one borne, and reloading it must return the same x exactly.
        store.save(first.copy(bornes = listOf(Borne(1, 385000.5, 590000.25, 30, true))))
        val second = store.createBlank("  Parcelle A ")
        assertEquals("Parcelle A", second.name)
        // The free number skips "Dessin 1", which is taken.
        assertEquals("Dessin 2", store.nextDrawingName())

        assertEquals(385000.5, store.load(first.id)!!.bornes.single().x, 0.0)
        store.markOpened(first.id)
        // After markOpened on first, the list puts first before second, even though second was
        // created later.
        assertEquals(listOf(first.id, second.id), store.list().map { it.id })
        assertTrue(store.projectDir(first.id).isDirectory)

        store.delete(first.id)
        // A deleted project loads as null and drops out of the list.
        assertNull(store.load(first.id))
        assertEquals(listOf(second.id), store.list().map { it.id })
    }
}
