/*
 * Wraps coordinate handling as a (Point2) -> Unit function object, so a caller can pass it
 * wherever a point callback is expected, with the Compose states it uses bound once at
 * construction.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.model.CadMode
import ci.mdt.mobile.model.MeasureTool
import ci.mdt.mobile.model.Point2

internal class CoordinateHandler(
    private val measurePoints: androidx.compose.runtime.snapshots.SnapshotStateList<Point2>,
    private val mode: androidx.compose.runtime.MutableState<CadMode>,
    private val measureTool: androidx.compose.runtime.MutableState<MeasureTool>,
    private val measureText: androidx.compose.runtime.MutableState<String?>,
    private val annotationPoint: androidx.compose.runtime.MutableState<Point2?>,
    private val annotationText: androidx.compose.runtime.MutableState<String?>
) : (Point2) -> Unit {
    /**
     * Each incoming point is forwarded together with all six captured states, unchanged.
     */
    override fun invoke(p: Point2) {
        handleCoordinate(
            measurePoints, mode, measureTool, measureText, annotationPoint, annotationText, p
        )
    }
}
