/*
 * Builds identification data for a scene's selected lots by calling
 * IdentificationEngine.fromSelectedLots with the project's display name and the engine's frame
 * size.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.IdentificationEngine
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData
import kotlinx.coroutines.CoroutineScope

internal class IdentificationResultLambda(
    private val active: CadScene,
    private val selected: List<SelectedLotData>,
    private val p: ProjectState,
    private val showIdLocatorCircles: MutableState<Boolean>,
) {
    /**
     * The fixed name is used only when cadDisplayName is null, and the locator-circle flag is read
     * at each call rather than at construction.
     */
    suspend operator fun invoke(scope: CoroutineScope): IdentificationData = IdentificationEngine.fromSelectedLots(active, selected, p.cadDisplayName ?: "Dessin MDT", IdentificationEngine.ID_FRAME_SIZE_METERS, showIdLocatorCircles.value)
}
