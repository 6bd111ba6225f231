/*
 * Copies a bundled empty DXF template from the app assets to a caller-chosen file, creating parent
 * directories and overwriting any existing content. It returns that same file so callers can chain
 * it.
 */
package ci.mdt.mobile.templates

import android.content.Context
import java.io.File
import java.io.IOException

object OfficialTemplateRepository {
    const val TEMPLATE_SET = "MDT_DT_PL_V2"

    private const val DT_EMPTY_CALQUE = "official_templates_v2/dt/empty/CALQUE.dxf"
    private const val PL_EMPTY_PLAN = "official_templates_v2/pl/empty/PLAN.dxf"

    @Throws(IOException::class)
    fun createDtPreview(context: Context, out: File): File = copyAsset(context, DT_EMPTY_CALQUE, out)

    @Throws(IOException::class)
    fun createPlPreview(context: Context, out: File): File = copyAsset(context, PL_EMPTY_PLAN, out)

    @Throws(IOException::class)
    private fun copyAsset(context: Context, assetPath: String, out: File): File {
        out.parentFile?.mkdirs()
        // Both streams are closed by use even if the copy fails, which can leave a partly written
        // file behind.
        context.assets.open(assetPath).use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        }
        return out
    }
}
