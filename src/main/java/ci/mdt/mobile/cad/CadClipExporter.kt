/*
 * Cuts a scene down to the entities whose geometry, clipped to a polygon, is not empty, and then
 * writes that reduced scene as an R12 DXF file. clipScene narrows the search with the clipper's
 * bounding box, drops entities on hidden or frozen layers, and builds a new scene with copied
 * layers and maps.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

import java.io.File

/**
 * Export DXF des objets CAO des calques visibles
 * traverses par une zone polygonale. Les geometries sont clippees au polygone;
 * les entites entierement hors zone sont exclues.
 */
object CadClipExporter {

    data class Result(val file: File, val entityCount: Int)

    fun export(scene: CadScene, zone: List<Point2>, target: File): Result {
        val scene = clipScene(scene, zone)
        /**
         * Throws IllegalArgumentException before exportDxf runs, so no file is written when
         * nothing intersects the zone.
         */
        require(scene.entities.isNotEmpty()) { "Aucun objet CAO ne coupe la zone s\u00e9lectionn\u00e9e." }
        CadSaveAsEngine.exportDxf(scene, target, CadSaveAsEngine.DxfVersion.R12)
        /**
         * Counts the clipped pieces, which can differ from the number of source entities, since
         * one entity may clip into several.
         */
        return Result(target, scene.entities.size)
    }

    internal fun clipScene(scene: CadScene, zone: List<Point2>): CadScene {
        val clipper = CadPolygonClipper(zone)
        val entities = mutableListOf<CadEntity>()
        val usedLayers = linkedMapOf<String, CadLayer>()
        // Copies every visible, unfrozen layer, even an empty one, so the output keeps that layer
        // table.
        scene.layers.values.filter { it.visible && !it.frozen }.forEach { usedLayers[it.name] = it.copy() }
        val bounds = clipper.bounds
        val candidateIndexes = scene.queryVisibleEntityIndexes(bounds[0], bounds[1], bounds[2], bounds[3])
        candidateIndexes.forEach { index ->
            val entity = scene.entities.getOrNull(index) ?: return@forEach
            val layer = scene.layers[entity.layer]
            if (layer != null && (!layer.visible || layer.frozen)) return@forEach
            val clipped = clipper.clip(entity)
            if (clipped.isEmpty()) return@forEach
            usedLayers.getOrPut(entity.layer) { scene.layers[entity.layer]?.copy() ?: CadLayer(entity.layer) }
            entities += clipped
        }
        // Gives the scene a layer named "0" when nothing else provides a layer.
        if (usedLayers.isEmpty()) usedLayers["0"] = CadLayer("0")
        return CadScene(
            layers = usedLayers,
            entities = entities,
            linetypes = scene.linetypes.toMutableMap(),
            textStyles = scene.textStyles.toMutableMap(),
            globalLinetypeScale = scene.globalLinetypeScale,
            defaultLineweight = scene.defaultLineweight,
        )
    }

}
