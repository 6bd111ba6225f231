/*
 * Builds the selected-lot data for a picked contour from the active scene, passing the project's
 * UTM hint when one is found.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.IdentificationEngine
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.templates.ParcelDocuments

internal suspend fun selectParcelResult(
    pickingParcel: Boolean,
    points: List<Point2>,
    vm: MdtViewModel,
    active: CadScene,
    layer: String,
    handle: String,
    project: ProjectState,
): SelectedLotData {
    if (pickingParcel) {
        ParcelDocuments.polygon(ParcelDocuments.vertices(points))
    }
    val p = vm.current.value
    val utmHint = projectUtmHint(project, points)
    // With no hint, zone 0, northern hemisphere and unswapped axes are passed. The drawing name
    // falls back to "Dessin MDT" when no current project is loaded.
    return IdentificationEngine.selectedLotFromScene(active, points, p?.cadDisplayName ?: "Dessin MDT", layer, handle, "", "", utmHint?.zone ?: 0, utmHint?.northern ?: true, utmHint?.swapXY ?: false)
}
