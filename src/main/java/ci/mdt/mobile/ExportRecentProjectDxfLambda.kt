/*
 * Writes a scene as DXF, aiming for the same DXF version as the source file.
 */
package ci.mdt.mobile

import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.cad.CadScene

internal val exportRecentProjectDxf: suspend (android.content.Context, CadScene, java.io.File, java.io.File?, Boolean) -> java.io.File =
    { applicationContext, scene, output, sourceDxf, preserveOriginalDxfGeometry ->
        val sourceVersion = sourceDxf?.let(CadSaveAsEngine::suggestedDxfVersion)
        CadSaveAsEngine.exportCompatibleDxf(
            context = applicationContext,
            scene = scene,
            outFile = output,
            requestedVersion = sourceVersion ?: CadSaveAsEngine.DxfVersion.R12,
            sourceDxf = sourceDxf,
            preserveOriginalDxfGeometry = preserveOriginalDxfGeometry,
        )
    }
