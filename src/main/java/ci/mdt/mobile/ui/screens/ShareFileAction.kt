/*
 * Holds a context and a file so that invoking it calls shareProducedFile with both.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import ci.mdt.mobile.ui.shareProducedFile
import java.io.File

internal class ShareFileAction(
    private val ctx: Context, private val file: File
) : () -> Unit {
    override fun invoke() {
        shareProducedFile(ctx, file)
    }
}
