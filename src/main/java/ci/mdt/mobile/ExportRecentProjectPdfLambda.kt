/*
 * Writes the scene to output as PDF and returns the resulting file, on the caller's thread.
 */
package ci.mdt.mobile

import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.cad.CadScene

internal val exportRecentProjectPdf: (android.content.Context, CadScene, java.io.File) -> java.io.File =
    { applicationContext, scene, output ->
        CadSaveAsEngine.exportPdf(applicationContext, scene, output)
    }
