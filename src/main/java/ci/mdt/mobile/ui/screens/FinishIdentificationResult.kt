package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.IdentificationExporter
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.ProjectState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun finishIdentificationResult(
    vm: MdtViewModel,
    project: ProjectState,
    resolvedData: IdentificationData,
    cadExport: State<Boolean>,
    showIdLotIlotLabels: MutableState<Boolean>,
): File? {
    val out = File(vm.projectStore().projectDir(project.id), "Identification").apply { mkdirs() }
    // Locale.US keeps the stamp digits ASCII whatever the device locale.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    // Naming falls back from the lot label to the project lot, then to "LOT" when both are blank.
    val sourceName = resolvedData.lotLabel.ifBlank { project.dt.lot }
    val baseName = "IDENTIFICATION_${sourceName.ifBlank { "LOT" }}_$stamp"
    // With CAD export on, the full identification export runs and only its KML file is returned.
    // Otherwise only the KML is written. Both give null when the UTM zone is unknown.
    return if (cadExport.value) {
        IdentificationExporter.export(out, resolvedData, baseName, showIdLotIlotLabels.value).kml
    } else {
        IdentificationExporter.exportKml(out, resolvedData, baseName, showIdLotIlotLabels.value)
    }
}
