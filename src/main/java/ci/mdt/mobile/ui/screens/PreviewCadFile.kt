/*
 * Invoking it hands the stored file to the CAD preview callback.
 */
package ci.mdt.mobile.ui.screens

import java.io.File

internal class PreviewCadFile(
    private val onPreviewCad: (File) -> Unit,
    private val f: File,
) : () -> Unit {
    override fun invoke(): Unit = onPreviewCad(f)
}
