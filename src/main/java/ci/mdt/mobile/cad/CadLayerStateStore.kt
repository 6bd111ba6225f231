/*
 * Saves and restores the visible, locked and frozen flags of each layer in a properties file
 * inside the project directory. save writes one entry per layer name, with the value
 * "visible,locked,frozen". apply reads that file back and replaces matching entries in
 * scene.layers with updated copies. Read and write errors are swallowed by runCatching, so a
 * missing or unreadable file leaves the scene as it was.
 */
package ci.mdt.mobile.cad

import java.io.File
import java.util.Properties

/**
 * Persiste l'état d'affichage des calques par projet.
 */
object CadLayerStateStore {
    private const val FILE_NAME = ".mdt_layers.properties"

    fun apply(projectDir: File, scene: CadScene) {
        val file = File(projectDir, FILE_NAME)
        if (!file.isFile) return
        val props = Properties()
        runCatching {
            file.inputStream().buffered(8192).use { props.load(it) }
        }.onSuccess {
            // Loops over a copy of the keys because the loop writes entries back into the same
            // map.
            for (name in scene.layers.keys.toList()) {
                // Format : visible,locked,frozen
                val raw = props.getProperty(name) ?: continue
                val parts = raw.split(',')
                val layer = scene.layers[name] ?: continue
                // A field that is missing or is not exactly "true" or "false" keeps the layer's
                // current value, so "true,,false" leaves locked unchanged.
                val visible = parts.getOrNull(0)?.toBooleanStrictOrNull() ?: layer.visible
                val locked = parts.getOrNull(1)?.toBooleanStrictOrNull() ?: layer.locked
                val frozen = parts.getOrNull(2)?.toBooleanStrictOrNull() ?: layer.frozen
                // Frozen forces the layer hidden, so "true,false,true" gives visible=false and
                // frozen=true.
                scene.layers[name] = layer.copy(
                    visible = visible && !frozen,
                    locked = locked,
                    frozen = frozen,
                )
            }
        }
    }

    fun save(projectDir: File, scene: CadScene) {
        val file = File(projectDir, FILE_NAME)
        val props = Properties()
        scene.layers.toSortedMap(String.CASE_INSENSITIVE_ORDER).forEach { (name, layer) ->
            props.setProperty(name, "${layer.visible},${layer.locked},${layer.frozen}")
        }
        // Creates the directory before the stream is opened, and a failed write is silently
        // ignored.
        projectDir.mkdirs()
        runCatching {
            file.outputStream().buffered(8192).use { stream ->
                props.store(stream, "MDT Mobile - etat des calques")
            }
        }
    }
}
