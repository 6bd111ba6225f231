/*
 * Writes one DXF progress pair into the shared state: the scaled percentage and the stage text.
 */
package ci.mdt.mobile.ui.screens

internal class ProgressStageUpdate(
    private val pct: Int,
    private val stage: String,
    private val progress: androidx.compose.runtime.MutableState<Pair<Int, String>?>
) {
    suspend operator fun invoke() {
        progress.value = balancedDxfLoadPercent(pct) to stage
    }
}
