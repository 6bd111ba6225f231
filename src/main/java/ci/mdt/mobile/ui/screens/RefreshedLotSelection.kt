/*
 * Rebuilds a lot selection against the given scene by passing the previous selection's fields to
 * IdentificationEngine.selectedLotFromScene.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.IdentificationEngine
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.model.ProjectState

internal class RefreshedLotSelection(
    private val active: CadScene,
    private val old: SelectedLotData,
    private val p: ProjectState
) {
    /**
     * The source name falls back from a non-blank old name, to the project's CAD display name, to
     * a fixed default. For example, a blank old name with a null display name yields "Dessin MDT".
     */
    suspend operator fun invoke(): SelectedLotData = IdentificationEngine.selectedLotFromScene(
        scene = active,
        lot = old.lot,
        sourceName = old.sourceName.takeIf { it.isNotBlank() }
            ?: p.cadDisplayName ?: "Dessin MDT",
        sourceLayer = old.sourceLayer,
        sourceHandle = old.sourceHandle,
        lotLabel = old.lotLabel,
        ilotLabel = old.ilotLabel,
        utmZone = old.utmZone,
        northern = old.northern,
        swapXYForGeoref = old.swapXYForGeoref
    )
}
