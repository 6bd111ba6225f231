/*
 * Turns a legacy DWG decoder's callbacks into Compose state for progress, scene and error. onReady
 * restores stored layer states and then, in a coroutine, prepares and publishes the scene, caches
 * it in the view model and disposes the decoder. onError clears progress, builds the message and
 * disposes the decoder. Both paths take the decoder through the shared AtomicReference.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadLayerStateStore
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.LegacyDwgSceneDecoderView
import ci.mdt.mobile.model.ProjectState
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkspaceDwgLoadCallbacks(
    private val progress: MutableState<Pair<Int, String>?>,
    private val vm: MdtViewModel,
    private val p: ProjectState,
    private val scope: CoroutineScope,
    private val legacyDwgDecoderRef: AtomicReference<LegacyDwgSceneDecoderView?>,
    private val awaitingInitialCadFrame: MutableState<Boolean>,
    private val scene: MutableState<CadScene?>,
    private val error: MutableState<String?>,
    private val nativeDwgFailure: MutableState<String?>
) : LegacyDwgSceneDecoderView.Callbacks {
    override fun onProgress(percent: Int, stage: String) {
        // The stage text is ignored and a fixed label is shown. The percent is remapped by
        // balancedDwgLoadPercent.
        progress.value = balancedDwgLoadPercent(percent) to "Ouverture du fichier DWG"
    }

    override fun onReady(loaded: CadScene, statsJson: String) {
        // This runs synchronously, before the launch, so the stored layer states are already on
        // the scene when it is published.
        CadLayerStateStore.apply(vm.projectStore().projectDir(p.id), loaded)
        scope.launch {
            prepareSceneForFirstDisplay(progress, loaded)
            awaitingInitialCadFrame.value = loaded.entities.isNotEmpty()
            scene.value = loaded
            vm.cacheWorkspaceScene(p.id, p.cadUri, loaded)
            if (!awaitingInitialCadFrame.value) {
                progress.value = null
            } else {
                // While the first frame is awaited, progress is raised to at least 92: 40 becomes
                // 92, and 95 stays 95. An empty scene skips this wait and clears progress.
                progress.value = (progress.value?.first ?: 0).coerceAtLeast(92) to "Finalisation de l’affichage"
            }
            error.value = null
            // getAndSet(null) gives the decoder to only one caller, so it cannot be disposed
            // twice. Disposal is posted 250 ms later on the decoder view.
            legacyDwgDecoderRef.getAndSet(null)?.let { decoder ->
                decoder.postDelayed({ decoder.disposeDecoder() }, 250L)
            }
        }
    }

    override fun onError(message: String) {
        progress.value = null
        // A blank native failure text counts as absent, so no empty native-engine line is
        // appended.
        val nativeFailure = nativeDwgFailure.value?.takeIf { it.isNotBlank() }
        error.value = if (nativeFailure != null) {
            "$message\n\nMoteur natif : $nativeFailure"
        } else {
            message
        }
        legacyDwgDecoderRef.getAndSet(null)?.let { decoder ->
            decoder.postDelayed({ decoder.disposeDecoder() }, 100L)
        }
    }
}
