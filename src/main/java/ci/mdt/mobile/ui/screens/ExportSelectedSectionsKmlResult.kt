/*
 * Writes the chosen sections to a KML file in the project's Sections_KML folder, creating that
 * folder if needed, and returns the file that SectionKmlExporter.export gives back.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.SectionKmlExporter
import ci.mdt.mobile.cad.SectionKmlSelection
import ci.mdt.mobile.model.ProjectState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun exportSelectedSectionsKmlResult(
    vm: MdtViewModel,
    project: ProjectState,
    includeContent: Boolean,
    snapshot: List<SectionKmlSelection>,
    activeScene: CadScene,
    includeLotIlotLabels: Boolean,
): File {
    val out = File(vm.projectStore().projectDir(project.id), "Sections_KML").apply { mkdirs() }
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    // The suffix tells whether section content or only outlines went into the file, and the
    // local-time stamp, to the second, keeps successive exports apart.
    val suffix = if (includeContent) "_AVEC_CONTENU" else "_CONTOURS"
    return SectionKmlExporter.export(
        File(out, "SECTIONS${suffix}_$stamp.kml"),
        snapshot,
        activeScene,
        includeContent,
        includeLotIlotLabels
    )
}
