/*
 * Runs one DWG-to-DXF or DXF-to-DWG conversion per start command on a background thread. It
 * reports progress, heartbeats and one terminal result back through the ResultReceiver passed in
 * the intent. Each run's AtomicBoolean lets only the first of timeout, error or completion send a
 * terminal code, and later ones are dropped. After that result, the run is counted down on the
 * main thread. When no runs remain, the service stops and onDestroy kills its own process.
 */
package ci.mdt.mobile.cad

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.ResultReceiver
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class DwgConversionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    // Runs that have not yet sent a terminal result and stopped; touched only on the main thread.
    private var activeRuns = 0

    override fun onDestroy() {
        super.onDestroy()
        // Ends the hosting process once the service stops, releasing the native engine.
        Process.killProcess(Process.myPid())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val input = intent?.getStringExtra(EXTRA_INPUT).orEmpty()
        val output = intent?.getStringExtra(EXTRA_OUTPUT).orEmpty()
        val mode = intent?.getStringExtra(EXTRA_MODE) ?: MODE_DWG_TO_DXF
        // Requested timeouts are clamped to one to fifteen minutes. For example, 30_000 becomes
        // 60_000, 2_000_000 becomes 900_000, and a missing extra gives 300_000.
        val timeoutMs = (intent?.getLongExtra(EXTRA_TIMEOUT_MS, DEFAULT_TIMEOUT_MS)
            ?: DEFAULT_TIMEOUT_MS).coerceIn(60_000L, 900_000L)
        val receiver = intent?.getParcelableExtra<ResultReceiver>(EXTRA_RECEIVER)
        // A missing receiver or a blank path ends the start without sending anything, so a caller
        // with a receiver but a blank path never gets a reply.
        if (receiver == null || input.isBlank() || output.isBlank()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // This flag is shared by the timeout runnable, the heartbeat and the worker thread;
        // compareAndSet lets exactly one of them send the terminal result.
        val done = AtomicBoolean(false)
        val main = Handler(Looper.getMainLooper())
        // The counter is raised before any path can reach terminateSoon, so each run adds one and
        // removes one.
        activeRuns++
        fun terminateSoon() {
            // Stopping runs 650 ms after the terminal result and kills the process in onDestroy.
            // The service only stops once no other run is still active.
            main.postDelayed({
                activeRuns--
                if (activeRuns <= 0) stopSelf()
            }, 650L)
        }
        // Failures from receiver.send are swallowed, so a client that has gone away cannot throw
        // into the worker thread or the main looper.
        fun send(code: Int, message: String = "", nativeCode: Int = 0) {
            val bundle = Bundle().apply {
                putString(KEY_MESSAGE, message)
                putInt(KEY_NATIVE_CODE, nativeCode)
            }
            runCatching { receiver.send(code, bundle) }
        }
        // The timeout does not interrupt the native call. The worker keeps running, but its later
        // result is dropped by the done check, and the process is killed once the service stops.
        main.postDelayed({
            if (done.compareAndSet(false, true)) {
                send(RESULT_TIMEOUT, "Le moteur DWG a dépassé le délai de conversion.")
                terminateSoon()
            }
        }, timeoutMs)
        // Heartbeats start after 2 s and repeat every 5 s on the main thread. They stop
        // rescheduling as soon as any terminal result has set done.
        val heartbeat = object : Runnable {
            override fun run() {
                if (done.get()) return
                send(RESULT_HEARTBEAT, "Ouverture du fichier DWG")
                main.postDelayed(this, 5_000L)
            }
        }
        main.postDelayed(heartbeat, 2_000L)
        Thread({
            try {
                send(RESULT_PROGRESS, "Initialisation du moteur DWG")
                val source = File(input)
                val destination = File(output)
                // This rejects a source path that is missing, is a directory, or has zero length.
                if (!source.isFile || source.length() <= 0L) {
                    if (done.compareAndSet(false, true)) {
                        send(RESULT_ERROR, "Le fichier DWG local est introuvable ou vide.")
                        terminateSoon()
                    }
                    return@Thread
                }
                val status = LibreDwgNativeBridge.status()
                if (!status.ready) {
                    if (done.compareAndSet(false, true)) {
                        send(RESULT_ERROR, "Moteur DWG natif indisponible : ${status.message}")
                        terminateSoon()
                    }
                    return@Thread
                }
                // The parent directory is created and any old output is deleted first, so the size
                // check after conversion cannot pass on a stale file.
                destination.parentFile?.mkdirs()
                runCatching { destination.delete() }
                val nativeCode = if (mode == MODE_DXF_TO_DWG) {
                    send(RESULT_PROGRESS, "Création du fichier DWG")
                    LibreDwgNativeBridge.convertDxfToDwg(source, destination)
                } else {
                    send(RESULT_PROGRESS, "Lecture du fichier DWG")
                    LibreDwgNativeBridge.convertToDxf(source, destination)
                }
                // If the timeout has already claimed done, the native result is ignored and
                // terminateSoon is not called a second time, so activeRuns drops only once per
                // run.
                if (!done.compareAndSet(false, true)) return@Thread
                // Success needs native code 0 and an output of at least 16 bytes. A 0 code with a
                // 10-byte file goes to the error branch, which reports "code 0".
                if (nativeCode == 0 && destination.isFile && destination.length() >= 16L) {
                    send(RESULT_SUCCESS, if (mode == MODE_DXF_TO_DWG) "DWG créé" else "DWG converti", nativeCode)
                } else {
                    // Partial output is removed so a failed run leaves no file behind.
                    runCatching { destination.delete() }
                    send(RESULT_ERROR, nativeError(nativeCode), nativeCode)
                }
                terminateSoon()
            } catch (error: Throwable) {
                if (done.compareAndSet(false, true)) {
                    send(RESULT_ERROR, "Erreur du moteur DWG : ${error.message ?: error.javaClass.simpleName}")
                    terminateSoon()
                }
            }
        }, "MDT-DWG-ISOLATED").apply {
            // As a daemon thread, it does not keep the runtime alive on its own.
            isDaemon = true
            start()
        }
        // START_NOT_STICKY means the service is not restarted with this intent after its process
        // is killed.
        return START_NOT_STICKY
    }

    /**
     * Known negative native codes get a specific message. Every other code, including 0, falls to
     * the generic text with the number.
     */
    private fun nativeError(code: Int): String = when (code) {
        -100 -> "Bibliothèque native MDT indisponible."
        -103 -> "Le moteur ne peut pas ouvrir le fichier DWG source."
        -104 -> "Impossible de créer le DXF temporaire."
        -105 -> "LibreDWG n'a pas pu décoder ce fichier DWG."
        -106 -> "Le DWG a été lu mais sa conversion DXF a échoué."
        -107 -> "LibreDWG n'a pas pu lire le DXF intermédiaire."
        -108 -> "LibreDWG n'a pas pu créer un DWG R2000 relisible."
        -109 -> "Le DXF intermédiaire DWG doit impérativement être au format DXF 2000 (AC1015)."
        else -> "Échec du moteur DWG natif (code $code)."
    }

    companion object {
        const val EXTRA_INPUT = "input"
        const val EXTRA_OUTPUT = "output"
        const val EXTRA_MODE = "mode"
        const val MODE_DWG_TO_DXF = "dwg_to_dxf"
        const val MODE_DXF_TO_DWG = "dxf_to_dwg"
        const val EXTRA_TIMEOUT_MS = "timeout_ms"
        const val EXTRA_RECEIVER = "receiver"
        const val KEY_MESSAGE = "message"
        const val KEY_NATIVE_CODE = "native_code"
        const val RESULT_SUCCESS = 1
        const val RESULT_ERROR = 2
        const val RESULT_PROGRESS = 3
        const val RESULT_TIMEOUT = 4
        const val RESULT_HEARTBEAT = 5
        const val DEFAULT_TIMEOUT_MS = 300_000L
    }
}
