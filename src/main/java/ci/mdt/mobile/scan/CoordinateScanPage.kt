/*
 * Holds one image or manual entry of coordinate rows and its read state, which CoordinateScanBatch
 * validates and converts.
 */
package ci.mdt.mobile.scan

import ci.mdt.mobile.model.ScanRow
import java.util.UUID

data class CoordinateScanPage(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "Saisie manuelle",
    val sourcePath: String? = null,
    val rows: List<ScanRow> = List(3) { ScanRow("B%02d".format(it + 1)) },
    val expectedCountText: String = "",
    val detectedPointCount: Int = 0,
    val error: String? = null,
    val message: String = "Sélectionnez une ou plusieurs images ou saisissez directement les coordonnées X/Y."
)
