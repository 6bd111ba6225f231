/*
 * Renders one DXF file to PDF on the IO dispatcher when invoked. It shows a progress message
 * first, then the outcome, and bumps the shared counter once done.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.templates.DxfPdfEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConvertDxfToPdf(
    private val f: File,
    private val scope: CoroutineScope,
    private val conversionText: MutableState<String?>,
    private val ctx: Context,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // For example, drawing.dxf becomes drawing.pdf beside it.
        val out = File(f.parentFile, f.nameWithoutExtension + ".pdf")
        conversionText.value = "DXF → PDF…"
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    DxfPdfEngine.generateCad(ctx, f, out)
                }
            }
            conversionText.value = result.fold(
                onSuccess = { "PDF créé · ${it.name}" },
                onFailure = { "PDF impossible : ${it.message}" },
            )
            tick.intValue++
        }
    }
}
