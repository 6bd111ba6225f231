/*
 * Converts one DXF file to KML in the background when invoked. The UTM zone, hemisphere and axis
 * swap come from the current project, and the result is reported through the status text.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ci.mdt.mobile.cad.DxfKmlStreamConverter
import ci.mdt.mobile.model.ProjectState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConvertDxfToKml(
    private val f: File,
    private val scope: CoroutineScope,
    private val projectState: State<ProjectState?>,
    private val conversionText: MutableState<String?>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // With no project loaded, no status is shown and no job starts.
        val state = projectState.value ?: return
        // UTM zone and hemisphere: selected lot first, then the first borne with a valid zone
        val zone = (state.selectedLot?.utmZone?.takeIf { it in 1..60 }
            ?: state.bornes.firstOrNull { it.utmZone in 1..60 }?.utmZone
            ?: 30)
        // The hemisphere comes from the selected lot whenever it gives one, even if that lot's
        // zone was rejected above.
        val north = state.selectedLot?.northern
            ?: state.bornes.firstOrNull { it.utmZone in 1..60 }?.northern
            ?: true
        val swap = state.selectedLot?.swapXYForGeoref == true
        // For example, plan.dxf yields plan.kml in the same folder.
        val out = File(f.parentFile, f.nameWithoutExtension + ".kml")
        conversionText.value = "DXF → KML…"
        scope.launch {
            // Converter exceptions become the failure message instead of escaping the coroutine.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    DxfKmlStreamConverter.convert(
                        f,
                        out,
                        DxfKmlStreamConverter.Crs(zone, north, swap),
                    )
                }
            }
            conversionText.value = result.fold(
                onSuccess = { "KML créé · ${it.entities} objets" },
                onFailure = { "Conversion impossible : ${it.message}" },
            )
            // Bumped on success and on failure alike, so readers of the counter recompose.
            tick.intValue++
        }
    }
}
