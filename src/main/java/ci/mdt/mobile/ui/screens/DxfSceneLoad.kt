/*
 * Decodes a DXF file into a CadScene and relays the decoder's progress callbacks into a shared
 * Compose state. Each report below 100 is handed to a coroutine launched in the given scope, which
 * applies it through ProgressStageUpdate.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.DxfSceneDecoder
import kotlinx.coroutines.launch

internal class DxfSceneLoad(
    private val localFile: java.io.File,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val progress: androidx.compose.runtime.MutableState<Pair<Int, String>?>
) {
    suspend operator fun invoke(): CadScene {
        return DxfSceneDecoder.read(localFile) { pct, stage ->
            onDxfProgress(scope, progress, pct, stage)
        }
    }

    private companion object {
        private fun onDxfProgress(
            scope: kotlinx.coroutines.CoroutineScope,
            state: androidx.compose.runtime.MutableState<Pair<Int, String>?>,
            pct: Int,
            stage: String
        ) {
            // Completion (100%) is not posted as an intermediate progress update
            if (pct >= 100) return
            // Launched coroutines are not awaited, so some updates may be applied after read has
            // returned.
            scope.launch {
                ProgressStageUpdate(pct = pct, stage = stage, progress = state).invoke()
            }
        }
    }
}
