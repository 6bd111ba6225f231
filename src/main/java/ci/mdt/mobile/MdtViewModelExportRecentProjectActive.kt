package ci.mdt.mobile

import ci.mdt.mobile.cad.CadLayerStateStore
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.DrawingExporter
import ci.mdt.mobile.model.ProjectState

// POST: Le DXF exporte melange la geometrie source aux bornes et au croquis du projet.
internal fun MdtViewModel.exportRecentProjectActive(sourceScene: CadScene, project: ProjectState): CadScene {
    // Layer state is applied after merging, so it covers the merged bornes and sketch geometry,
    // not only the source scene.
    val exportScene = DrawingExporter.mergeProjectGeometry(
        base = sourceScene,
        bornes = project.bornes,
        sketch = project.sketch,
    )
    CadLayerStateStore.apply(store.projectDir(project.id), exportScene)
    return exportScene
}
