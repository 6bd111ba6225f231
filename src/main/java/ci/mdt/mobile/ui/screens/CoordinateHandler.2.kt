package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ci.mdt.mobile.model.CadMode
import ci.mdt.mobile.model.MeasureTool
import ci.mdt.mobile.model.Point2

/**
 * Adapts handleCoordinate to a (Point2) -> Unit callback, so the caller needs only the point.
 */
private class CoordinateHandler(
    private val measurePoints: SnapshotStateList<Point2>,
    private val mode: MutableState<CadMode>,
    private val measureTool: MutableState<MeasureTool>,
    private val measureText: MutableState<String?>,
    private val annotationPoint: MutableState<Point2?>,
    private val annotationText: MutableState<String?>,
) : (Point2) -> Unit {
    override fun invoke(point: Point2) {
        // The point is passed last, after the measure and annotation state that handleCoordinate
        // receives.
        handleCoordinate(measurePoints, mode, measureTool, measureText, annotationPoint, annotationText, point)
    }
}
