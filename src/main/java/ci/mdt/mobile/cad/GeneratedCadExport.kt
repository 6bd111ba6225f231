/*
 * Exports a generated DXF as DXF, DWG or PDF under a file name in dir that does not clash with an
 * existing file. The source is checked and passed to AutoCadDxfCompat before any branch decodes
 * it. DXF output uses R12 for generic paper and R2004 otherwise, while PDF picks its layout from
 * the paper kind.
 */
package ci.mdt.mobile.cad

import android.content.Context
import ci.mdt.mobile.templates.DxfPdfEngine
import java.io.File

object GeneratedCadExport {
    suspend fun export(
        context: Context,
        sourceDxf: File,
        dir: File,
        stem: String,
        format: GeneratedCadFormat,
        paper: GeneratedPaperKind
    ): File {
        // This throws IllegalArgumentException when the source is missing or empty.
        require(sourceDxf.isFile && sourceDxf.length() > 0L) { "Le DXF source n'a pas été créé." }
        AutoCadDxfCompat.validateAndRepair(sourceDxf)
        dir.mkdirs()
        val output = uniqueFile(dir, stem, format.extension)
        return when (format) {
            GeneratedCadFormat.DXF -> {
                val version = if (paper == GeneratedPaperKind.GENERIC) {
                    CadSaveAsEngine.DxfVersion.R12
                } else CadSaveAsEngine.DxfVersion.R2004
                CadSaveAsEngine.exportDxf(DxfSceneDecoder.read(sourceDxf), output, version)
            }
            GeneratedCadFormat.DWG -> CadSaveAsEngine.exportDwg(
                context,
                DxfSceneDecoder.read(sourceDxf),
                output,
                sourceDxf
            )
            GeneratedCadFormat.PDF -> when (paper) {
                GeneratedPaperKind.DT -> DxfPdfEngine.generateDt(context, sourceDxf, output)
                GeneratedPaperKind.PL -> DxfPdfEngine.generatePl(context, sourceDxf, output)
                GeneratedPaperKind.GENERIC -> DxfPdfEngine.generateCad(context, sourceDxf, output)
            }
        }
    }

    /**
     * Characters listed in the regex are replaced with "_", and a blank stem becomes EXPORT_MDT.
     * For example, with A_B.dxf and A_B_2.dxf already present, stem "A/B" yields A_B_3.dxf.
     */
    fun uniqueFile(dir: File, stem: String, ext: String): File {
        val cleanStem = stem.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { "EXPORT_MDT" }
        var file = File(dir, "$cleanStem.$ext")
        var index = 2
        while (file.exists()) {
            file = File(dir, "${cleanStem}_$index.$ext")
            index += 1
        }
        return file
    }
}
