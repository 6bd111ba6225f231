/*
 * Dispatches a recent-folder export to the engine call for the requested format and returns the
 * written file.
 */
package ci.mdt.mobile

import android.app.Application
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.cad.CadScene
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val writeRecentExport: suspend (CadSaveAsEngine.Format, Application, CadScene, java.io.File, java.io.File?, Boolean) -> java.io.File =
    { format, appContext, scene, output, source, preserveOriginalDxfGeometry ->
        when (format) {
            // Runs on the caller's dispatcher. The source file is passed only when original
            // geometry is to be preserved.
            CadSaveAsEngine.Format.DWG -> CadSaveAsEngine.exportDwg(appContext, scene, output, source.takeIf { preserveOriginalDxfGeometry })
            CadSaveAsEngine.Format.DXF -> withContext(Dispatchers.IO) {
                exportRecentProjectDxf(appContext, scene, output, source, preserveOriginalDxfGeometry)
            }
            // PDF export never uses the source file or the preserve flag.
            CadSaveAsEngine.Format.PDF -> withContext(Dispatchers.IO) {
                exportRecentProjectPdf(appContext, scene, output)
            }
            // KML always fails here with an IllegalStateException.
            CadSaveAsEngine.Format.KML -> error("Format indisponible depuis les dossiers récents.")
        }
    }
