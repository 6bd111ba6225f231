/*
 * Builds a CadScene from bornes and sketch entities through LotSceneBuilder. It can write that
 * scene as R12 DXF, or append its entities to an existing scene. Bornes can also be written as a
 * semicolon-separated CSV file. exportDxf and mergeProjectGeometry both treat fewer than two
 * bornes with no sketch as empty. exportDxf throws IllegalArgumentException in that case, while
 * mergeProjectGeometry returns base unchanged.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.SketchEntity
import java.io.File
import java.util.Locale

object DrawingExporter {

    fun exportDxf(file: File, bornes: List<Borne>, sketch: List<SketchEntity> = emptyList()) {
        require(bornes.size >= 2 || sketch.isNotEmpty()) { "Le dessin est vide." }
        val scene = buildScene(bornes, sketch)
        CadSaveAsEngine.exportDxf(scene, file, CadSaveAsEngine.DxfVersion.R12)
    }

    fun buildScene(bornes: List<Borne>, sketch: List<SketchEntity> = emptyList()): CadScene =
        LotSceneBuilder.buildScene(bornes, sketch)

    fun mergeProjectGeometry(
        base: CadScene,
        bornes: List<Borne>,
        sketch: List<SketchEntity>
    ): CadScene {
        if (bornes.size < 2 && sketch.isEmpty()) return base
        val scene = buildScene(bornes, sketch)
        val layerTable = base.layers.toMutableMap()
        for ((name, layer) in scene.layers) {
            // On a layer name present in both scenes, the base definition is kept.
            layerTable.putIfAbsent(name, layer)
        }
        // Base entities come first, and the generated ones are appended after them.
        val merged = (base.entities + scene.entities).toMutableList()
        // Linetypes, text styles, linetype scale and lineweight come only from base. The generated
        // scene's tables are dropped, and the maps are fresh copies.
        return CadScene(
            layers = layerTable,
            entities = merged,
            linetypes = base.linetypes.toMutableMap(),
            textStyles = base.textStyles.toMutableMap(),
            globalLinetypeScale = base.globalLinetypeScale,
            defaultLineweight = base.defaultLineweight
        )
    }

    fun exportCsv(file: File, bornes: List<Borne>) {
        // Missing parent directories are created; a file with no parent skips this.
        file.parentFile?.mkdirs()
        file.printWriter(Charsets.UTF_8).use { out ->
            out.println("Borne;X;Y")
            bornes.forEachIndexed { i, b ->
                val n = i + 1
                // Rows are numbered from one, and Locale.US keeps a dot decimal separator, so
                // borne one at x=1234.5 gives "B1;1234.500;…".
                out.println("B$n;${"%.3f".format(Locale.US, b.x)};${"%.3f".format(Locale.US, b.y)}")
            }
        }
    }

}
