/*
 * Converts a local DWG file to DXF in the app cache through LibreDwgNativeBridge, then reads that
 * DXF into a CadScene, reporting progress, the scene or an error through Callbacks. decode runs
 * read on a daemon thread, and every callback goes through deliver, which posts to the main looper
 * and drops the action once disposeDecoder has set the volatile flag.
 */
package ci.mdt.mobile.cad

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import java.io.File

/**
 * Décodeur DWG de l'espace de travail : conversion LibreDWG en DXF dans le processus, puis lecture
 * de la scène. Les rappels arrivent sur le fil principal, jamais après disposeDecoder.
 */
class LegacyDwgSceneDecoderView(context: Context, private val callbacks: Callbacks) : View(context) {
    interface Callbacks {
        fun onProgress(percent: Int, stage: String)
        fun onReady(loaded: CadScene, statsJson: String)
        fun onError(message: String)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var disposed = false
    private var worker: Thread? = null

    fun decode(file: File) {
        worker = Thread({
            // runCatching turns require and check failures and decoder exceptions into a failed
            // Result, so the worker ends normally; a null message falls back to the default French
            // text.
            val result = runCatching { read(file) }
            deliver {
                result.fold({ (scene, stats) -> callbacks.onReady(scene, stats) }) {
                    callbacks.onError(it.message ?: "Lecture du fichier DWG impossible.")
                }
            }
        }, "MDT-DWG-Legacy").apply {
            isDaemon = true
            start()
        }
    }

    private fun read(file: File): Pair<CadScene, String> {
        require(file.isFile && file.length() > 0L) { "Le fichier DWG local est introuvable ou vide." }
        deliver { callbacks.onProgress(5, "Ouverture du fichier DWG") }
        val status = LibreDwgNativeBridge.status()
        check(status.ready) { "Lecture DWG impossible : ${status.message}" }
        // The output path depends only on the file stem, so plan.dwg always becomes
        // mdt_dwg_legacy/plan.dxf and replaces an earlier conversion of the same name.
        val dxf = File(File(context.cacheDir, "mdt_dwg_legacy").apply { mkdirs() }, "${file.nameWithoutExtension}.dxf")
        val code = LibreDwgNativeBridge.convertToDxf(file, dxf)
        // Once this passes, the reader's percentage is rescaled with integer division, e.g. 50
        // becomes 40 + 50 * 59 / 100 = 69.
        check(code == LibreDwgNativeBridge.OK && dxf.length() > 0L) { "La conversion DWG a échoué (code $code)." }
        // La lecture du DXF converti occupe 40 à 99 %.
        val scene = DxfSceneDecoder.read(dxf) { percent, stage ->
            deliver { callbacks.onProgress(40 + percent.coerceIn(0, 100) * 59 / 100, stage) }
        }
        return scene to "{\"engine\":\"${status.message}\",\"cached\":false,\"entities\":${scene.entities.size}}"
    }

    private fun deliver(action: () -> Unit) {
        // The flag is checked when the posted action runs, so a callback queued before disposal is
        // dropped as well.
        mainHandler.post { if (!disposed) action() }
    }

    /** Arrête le décodage ; aucun rappel n'est plus livré ensuite. */
    fun disposeDecoder() {
        disposed = true
        worker?.interrupt()
        worker = null
    }
}
