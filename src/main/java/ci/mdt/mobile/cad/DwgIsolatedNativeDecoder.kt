/*
 * Turns DWG drawings into a CadScene by handing the file to DwgConversionService and then parsing
 * the DXF it writes with DxfSceneDecoder. read first looks for a cached DXF whose name is keyed by
 * the source's size and modification time. If there is none, it converts into a temporary .part
 * file, checks the header, decodes the file, and only then moves it into the cache. The two public
 * convert functions use the same service call with a different mode string. Each conversion has
 * two limits: a watchdog that stops the service after 18 seconds without any signal, and an outer
 * coroutine timeout set 12 seconds above the limit passed to the service.
 */
package ci.mdt.mobile.cad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Lance LibreDWG loin de l'interface Android et présente le résultat comme un scène CAO ordinaire. */
object DwgIsolatedNativeDecoder {
    suspend fun read(
        context: Context,
        sourceFile: File,
        onProgress: (Int, String) -> Unit = { _, _ -> },
    ): Result {
        require(sourceFile.isFile && sourceFile.length() > 0L) { "Le fichier DWG local est introuvable ou vide." }

        val cacheDir = File(context.cacheDir, "mdt_dwg_iso_cache_v1").apply { mkdirs() }
        // Changing either the size or the modification time gives a new cache name, so an edited
        // DWG is never served from an older DXF.
        val key = "iso104_${sourceFile.length()}_${sourceFile.lastModified()}"
        val cached = File(cacheDir, "${sourceFile.nameWithoutExtension}_$key.dxf")
        if (cached.isUsableDxf()) {
            onProgress(12, "Lecture du cache DWG")
            val scene = withContext(Dispatchers.IO) {
                DxfSceneDecoder.read(cached) { progress, message ->
                    onProgress((progress.coerceIn(0, 100) * 87 / 100 + 12).coerceIn(12, 99), message)
                }
            }
            if (scene.entities.isNotEmpty()) {
                return Result(scene, "{\"engine\":\"LibreDWG 0.14 isolated\",\"cached\":true,\"entities\":${scene.entities.size}}", true)
            }
            // A cached DXF that decodes to no entities is thrown away and the full conversion
            // below runs instead.
            runCatching { cached.delete() }
        }

        // The timestamp keeps overlapping reads from writing to one file. The leading dot keeps
        // the name from matching the base-name prefix that publishCache deletes.
        val partial = File(cacheDir, ".${cached.name}.${System.currentTimeMillis()}.part")
        runCatching { partial.delete() }
        val megaBytes = (sourceFile.length() / (1024L * 1024L)).coerceAtLeast(1L)
        // Files under 1 MB count as 1 MB. For example, 1 MB gives 108000 ms, which is raised to
        // 120000; 5 MB gives 180000 ms; from 35 MB upward the value is capped at 720000.
        val timeoutMs = (90_000L + megaBytes * 18_000L).coerceIn(120_000L, 720_000L)

        onProgress(5, "Ouverture du fichier DWG")
        try {
            // The extra 12 seconds lets the service report its own timeout (code 4) before this
            // coroutine timeout fires.
            withTimeout(timeoutMs + 12_000L) {
                convertInIsolatedProcess(context, sourceFile, partial, timeoutMs) {
                    onProgress(8, it)
                }
            }
        } catch (error: Throwable) {
            runCatching { partial.delete() }
            // TimeoutCancellationException is a subclass of CancellationException. Only genuine
            // cancellation is rethrown unchanged; timeouts and service failures become
            // IllegalStateException.
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            throw IllegalStateException(error.message ?: "Le moteur DWG natif n'a pas répondu.", error)
        }

        if (!partial.isUsableDxf()) {
            runCatching { partial.delete() }
            throw IllegalStateException("Le moteur DWG a terminé mais le DXF produit est vide ou invalide.")
        }

        onProgress(70, "Lecture du dessin converti")
        val scene = runCatching {
            withContext(Dispatchers.IO) {
                DxfSceneDecoder.read(partial) { progress, message ->
                    onProgress((progress.coerceIn(0, 100) * 29 / 100 + 70).coerceIn(70, 99), message)
                }
            }
        }.getOrElse { error ->
            runCatching { partial.delete() }
            if (error is CancellationException) throw error
            throw IllegalStateException("Lecture du DXF converti impossible : ${error.message ?: "erreur inconnue"}", error)
        }
        if (scene.entities.isEmpty()) {
            runCatching { partial.delete() }
            throw IllegalStateException("Le DWG a été converti, mais aucune géométrie exploitable n'a été trouvée.")
        }

        // The cache is only filled once the converted file has produced at least one entity.
        publishCache(cacheDir, sourceFile, partial, cached)
        return Result(scene, "{\"engine\":\"LibreDWG 0.14 isolated\",\"cached\":false,\"entities\":${scene.entities.size},\"timeoutMs\":$timeoutMs}", false)
    }

    /** Convertit un DWG vers DXF hors de l'interface Android. */
    suspend fun convertDwgToDxf(context: Context, sourceDwg: File, targetDxf: File) {
        require(sourceDwg.isFile && sourceDwg.length() > 32L) { "Le DWG source est introuvable ou vide." }
        targetDxf.parentFile?.mkdirs()
        runCatching { targetDxf.delete() }
        val megaBytes = (sourceDwg.length() / (1024L * 1024L)).coerceAtLeast(1L)
        val timeoutMs = (120_000L + megaBytes * 20_000L).coerceIn(120_000L, 720_000L)
        withTimeout(timeoutMs + 12_000L) {
            convertInIsolatedProcess(context, sourceDwg, targetDxf, timeoutMs, "dwg_to_dxf") { }
        }
        // Uses the same header test as the cached files in read.
        require(targetDxf.isUsableDxf()) { "Le moteur DWG a terminé sans produire de DXF valide." }
    }

    /** Convertit un DXF vers DWG hors de l'interface Android. */
    suspend fun convertDxfToDwg(context: Context, sourceDxf: File, targetDwg: File) {
        require(sourceDxf.isFile && sourceDxf.length() > 16L) { "Le DXF intermédiaire est introuvable ou vide." }
        targetDwg.parentFile?.mkdirs()
        runCatching { targetDwg.delete() }
        val megaBytes = (sourceDxf.length() / (1024L * 1024L)).coerceAtLeast(1L)
        val timeoutMs = (120_000L + megaBytes * 20_000L).coerceIn(120_000L, 720_000L)
        withTimeout(timeoutMs + 12_000L) {
            convertInIsolatedProcess(context, sourceDxf, targetDwg, timeoutMs, "dxf_to_dwg") { }
        }
        // A DWG output is only checked for size, because isUsableDxf matches DXF headers only.
        require(targetDwg.isFile && targetDwg.length() > 32L) { "Le moteur DWG a terminé sans produire de fichier valide." }
    }

    /**
     * Lance la conversion dans le service isolé. Sans signal du service pendant plus de
     * 18 secondes, le service est arrêté et la conversion échoue.
     */
    private suspend fun convertInIsolatedProcess(
        context: Context,
        input: File,
        output: File,
        timeoutMs: Long,
        mode: String = "dwg_to_dxf",
        onProgress: (String) -> Unit,
    ) = suspendCancellableCoroutine { continuation ->
        val mainHandler = Handler(Looper.getMainLooper())
        // The receiver writes this and the watchdog reads it. Both run through mainHandler, so
        // both touch it on the main thread.
        var lastSignalAt = SystemClock.elapsedRealtime()
        // Declared lateinit because the watchdog and the cancellation handler refer to the intent,
        // which is only built after the receiver exists.
        lateinit var intent: Intent

        val liveness = object : Runnable {
            override fun run() {
                if (!continuation.isActive) return
                // The first check runs 8 seconds after start and then every 5 seconds. A stall is
                // therefore noticed between 18 and about 23 seconds after the last signal.
                if (SystemClock.elapsedRealtime() - lastSignalAt > 18_000L) {
                    runCatching { context.stopService(intent) }
                    continuation.resumeWithException(
                        IllegalStateException("Le processus DWG s'est arrêté ou ne répond plus."),
                    )
                    return
                }
                mainHandler.postDelayed(this, 5_000L)
            }
        }

        val receiver = object : ResultReceiver(mainHandler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (!continuation.isActive) return
                lastSignalAt = SystemClock.elapsedRealtime()
                val message = resultData?.getString("message").orEmpty()
                // Any incoming code, including unknown ones, refreshes lastSignalAt. Codes 1, 2
                // and 4 end the call and stop the watchdog; codes 3 and 5 only forward progress
                // text.
                when (resultCode) {
                    1 -> {
                        mainHandler.removeCallbacks(liveness)
                        continuation.resume(Unit)
                    }
                    2 -> {
                        mainHandler.removeCallbacks(liveness)
                        continuation.resumeWithException(
                            IllegalStateException(message.ifBlank { "Conversion DWG impossible." }),
                        )
                    }
                    3 -> onProgress(message.ifBlank { "Ouverture du fichier DWG" })
                    5 -> onProgress(message.ifBlank { "Ouverture du fichier DWG" })
                    4 -> {
                        mainHandler.removeCallbacks(liveness)
                        continuation.resumeWithException(
                            IllegalStateException(message.ifBlank { "Le moteur DWG a dépassé le délai autorisé." }),
                        )
                    }
                }
            }
        }

        intent = Intent(context, DwgConversionService::class.java).apply {
            putExtra("input", input.absolutePath)
            putExtra("output", output.absolutePath)
            putExtra("timeout_ms", timeoutMs)
            putExtra("mode", mode)
            putExtra("receiver", receiver)
        }

        // startService returns null when no matching service is found. A thrown exception is also
        // turned into null here, so both cases end the call before the watchdog is scheduled.
        val started = runCatching { context.startService(intent) }.getOrNull()
        if (started == null) {
            continuation.resumeWithException(
                IllegalStateException("Le service de conversion DWG n'a pas pu démarrer."),
            )
            return@suspendCancellableCoroutine
        }
        mainHandler.postDelayed(liveness, 8_000L)
        // This also runs when the outer withTimeout expires, so the service is asked to stop
        // instead of being left running.
        continuation.invokeOnCancellation {
            mainHandler.removeCallbacks(liveness)
            runCatching { context.stopService(intent) }
        }
    }

    private fun publishCache(cacheDir: File, sourceFile: File, partial: File, cached: File) {
        // Deletes older cache entries for the same drawing, meaning other size and
        // modification-time keys, before the new file takes the final name.
        cacheDir.listFiles()
            ?.filter { it != cached && it.name.startsWith("${sourceFile.nameWithoutExtension}_") }
            ?.forEach { runCatching { it.delete() } }
        runCatching { cached.delete() }
        // If renaming fails, the file is copied instead and the partial file is then deleted.
        if (!partial.renameTo(cached)) {
            partial.copyTo(cached, overwrite = true)
            runCatching { partial.delete() }
        }
    }

    private fun File.isUsableDxf(): Boolean {
        // Only one read of up to 512 bytes is checked. ISO_8859_1 maps every byte to a character,
        // so a binary header decodes without errors. A text DXF passes when "SECTION" appears in
        // that first chunk.
        if (!isFile || length() < 16L) return false
        return runCatching {
            BufferedInputStream(FileInputStream(this), 8_192).use { input ->
                val bytes = ByteArray(512)
                val count = input.read(bytes)
                if (count <= 0) false else {
                    val header = String(bytes, 0, count, Charsets.ISO_8859_1)
                    header.contains("SECTION", ignoreCase = true) || header.startsWith("AutoCAD Binary DXF")
                }
            }
        }.getOrDefault(false)
    }

    /**
     * statsJson is built by hand in read. cached is true only when the scene came from an existing
     * cache file.
     */
    data class Result(val scene: CadScene, val statsJson: String, val cached: Boolean)
}
