/*
 * Wraps a native library that converts between DWG and DXF files and reports whether it is ready.
 * The library is loaded once when the object initializes, and every public call checks that result
 * first. Each call then delegates to a native function and turns any thrown error into
 * ERR_JNI_UNAVAILABLE or into a status message.
 */
package ci.mdt.mobile.cad

import java.io.File

object LibreDwgNativeBridge {
    const val OK = 0
    const val ERR_JNI_UNAVAILABLE = -100
    const val ERR_INPUT_INVALID = -103
    const val ERR_OUTPUT_OPEN = -104
    const val ERR_DWG_READ = -105

    const val ERR_DXF_WRITE = -106

    const val ERR_DXF_READ = -107

    const val ERR_DWG_WRITE = -108

    const val ERR_DXF_VERSION = -109

    /**
     * runCatching absorbs a load failure, leaving the flag false for the life of the process.
     */
    private val jniLoaded: Boolean = runCatching {
        System.loadLibrary("mdt_native")
    }.isSuccess

    data class Status(val ready: Boolean, val message: String)

    fun status(): Status {
        if (!jniLoaded) return Status(false, "Bibliothèque native MDT indisponible")
        val raw = try {
            nativeLibreDwgStatus()
        } catch (t: Throwable) {
            "Pont JNI LibreDWG indisponible : ${t.message ?: t.javaClass.simpleName}"
        }
        /**
         * Native text such as READY|ok yields (true, "ok"). Text without a pipe, such as a caught
         * error message, is kept whole, with ready false.
         */
        return Status(raw.startsWith("READY|"), raw.substringAfter('|', raw))
    }

    fun convertToDxf(input: File, output: File): Int {
        if (!jniLoaded) return ERR_JNI_UNAVAILABLE
        return try {
            // The native code is returned as is, so ERR_JNI_UNAVAILABLE means either that the
            // library never loaded or that the call threw.
            nativeConvertDwgToDxf(input.absolutePath, output.absolutePath)
        } catch (_: Throwable) {
            ERR_JNI_UNAVAILABLE
        }
    }

    fun convertDxfToDwg(input: File, output: File): Int {
        if (!jniLoaded) return ERR_JNI_UNAVAILABLE
        return try {
            nativeConvertDxfToDwg(input.absolutePath, output.absolutePath)
        } catch (_: Throwable) {
            ERR_JNI_UNAVAILABLE
        }
    }

    private external fun nativeLibreDwgStatus(): String
    private external fun nativeConvertDwgToDxf(inputPath: String, outputPath: String): Int
    private external fun nativeConvertDxfToDwg(inputPath: String, outputPath: String): Int
}
