/*
 * Posts a DWG-opening progress entry, a scaled percentage paired with a fixed stage label, but
 * only while no scene has been set yet.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.cad.CadScene

internal class DwgOpeningProgress(
    private val pct: Int,
    private val scene: androidx.compose.runtime.MutableState<CadScene?>,
    private val progress: androidx.compose.runtime.MutableState<Pair<Int, String>?>
) {
    suspend operator fun invoke() {
        if (scene.value == null) progress.value =
            balancedDwgLoadPercent(pct) to "Ouverture du fichier DWG"
    }
}
