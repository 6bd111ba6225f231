/*
 * Validates a selected image, then runs coordinate recognition on it, routing each progress
 * message into the on-screen status.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.scan.CoordinateConsensus
import ci.mdt.mobile.scan.CoordinateRecognizer
import java.io.File

internal suspend fun recognizeImage(
    file: File,
    index: Int,
    inputs: List<Pair<String, suspend () -> File>>,
    status: MutableState<String>
): CoordinateConsensus.Result {
    // A missing, directory or zero-byte file throws IllegalArgumentException here.
    require(file.isFile && file.length() > 0) { "L'image sélectionnée n'est pas accessible." }
    return CoordinateRecognizer.recognize(file) { message ->
        reportScanProgress(index, inputs, message, status)
    }
}
