/*
 * When invoked, stores its file in the shared renameTarget state, replacing any earlier value.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import java.io.File

private class RenameFileAction(
    private val file: File, private val renameTarget: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = file
    }
}
