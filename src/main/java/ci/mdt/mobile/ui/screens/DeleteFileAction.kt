/*
 * When invoked, stores its file in the shared deleteTarget state, replacing any earlier value.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import java.io.File

private class DeleteFileAction(
    private val file: File, private val deleteTarget: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = file
    }
}
