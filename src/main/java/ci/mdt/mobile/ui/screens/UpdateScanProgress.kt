/*
 * Writes the scan status line shown while images are processed.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import java.io.File

internal fun updateScanProgress(
    index: Int,
    inputs: List<Pair<String, suspend () -> File>>,
    message: String,
    status: MutableState<String>
) {
    // Index 0 of 3 inputs gives Image 1/3.
    status.value = "Image ${index + 1}/${inputs.size} · $message"
}
