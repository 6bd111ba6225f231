/*
 * Hops to the main dispatcher before updating scan status, so background progress callbacks write
 * Compose state on the main thread.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportScanProgress(
    index: Int,
    inputs: List<Pair<String, suspend () -> File>>,
    message: String,
    status: MutableState<String>
) = withContext(Dispatchers.Main) {
    updateScanProgress(index, inputs, message, status)
}
