/*
 * Wraps the coordinate query as a () -> Unit function object. Each call forwards the four captured
 * states to runCoordinateQuery.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import ci.mdt.mobile.model.ProjectState

internal class CoordinateQueryAction(
    private val p: ProjectState,
    private val coordinateQuery: MutableState<String>,
    private val coordinateQueryMessage: MutableState<String?>,
    private val cadView: MutableState<CadNativeWorkspaceView?>
) : () -> Unit {
    override fun invoke() {
        runCoordinateQuery(p, coordinateQuery, coordinateQueryMessage, cadView)
    }
}
