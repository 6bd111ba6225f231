/*
 * Saves layer flags for a project folder with CadLayerStateStore, then applies them to a freshly
 * built scene that has one extra layer. The test checks three things: saved flags come back, a
 * frozen layer ends up hidden, and a layer absent from the save keeps its defaults.
 */
package ci.mdt.mobile.cad

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CadLayerStateStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun scene() = CadScene(linkedMapOf("0" to CadLayer("0"), "LOTS" to CadLayer("LOTS"), "COTES" to CadLayer("COTES")))

    @Test
    fun savedLayerStateComesBackAndFrozenLayersStayHidden() {
        val dir = tmp.newFolder("projet")
        val saved = scene()
        saved.layers["LOTS"] = saved.layers.getValue("LOTS").copy(visible = false, locked = true)
        // COTES is saved visible but frozen. On reopening it reads as not visible.
        saved.layers["COTES"] = saved.layers.getValue("COTES").copy(visible = true, frozen = true)
        CadLayerStateStore.save(dir, saved)

        val reopened = scene().apply { layers["NOUVEAU"] = CadLayer("NOUVEAU") }
        CadLayerStateStore.apply(dir, reopened)
        fun state(name: String) = reopened.layers.getValue(name).let { listOf(it.visible, it.locked, it.frozen) }
        assertEquals(listOf(true, false, false), state("0"))
        assertEquals(listOf(false, true, false), state("LOTS"))
        assertEquals(listOf(false, false, true), state("COTES"))
        // NOUVEAU was never saved, so it keeps CadLayer's default flags.
        assertEquals(listOf(true, false, false), state("NOUVEAU"))
    }
}
