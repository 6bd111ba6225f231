/*
 * Decodes a DXF stream of group-code/value pairs into a CadScene in one forward pass, tracking the
 * current section and header variable as it goes. HEADER pairs set the global linetype scale and
 * default lineweight, TABLES records fill linetypes, text styles and layers, BLOCKS records are
 * stored by upper-cased name, and ENTITIES records go to addRecord with an identity Transform and
 * the blocks stored so far. A byte-counting wrapper around the source drives progress estimates.
 * After the pass, an empty scene falls back to a model space block or fails with a summary of
 * entity types, and geometry caches are then prepared.
 */
package ci.mdt.mobile.cad

import android.graphics.Color
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.nativecad.NativeCadGeometryCache
import java.io.FilterInputStream
import java.io.InputStream
import java.util.Locale
import kotlin.math.abs

object DxfSceneDecoder {
    /**
     * Counts bytes the wrapped stream actually delivers, skipped bytes included; end-of-stream
     * (-1) and zero-length results add nothing.
     */
    private class CountingInputStream(input: InputStream) : FilterInputStream(input) {
        var count: Long = 0L
            private set

        override fun read(): Int = super.read().also { if (it >= 0) count++ }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) count += it }

        override fun skip(n: Long): Long = super.skip(n).also { if (it > 0) count += it }
    }

    /**
     * next returns null once pairs run out, which is what ends every read loop here.
     */
    interface PairReader : AutoCloseable {
        val pairCount: Long

        fun next(): P?

        fun push(pair: P)
    }

    private fun readStream(
        source: InputStream,
        contentLength: Long,
        onProgress: ((Int, String) -> Unit)?,
    ): CadScene {
        val scene = CadScene()
        // Seeds layer "0" so it exists even without a LAYER table; a LAYER record named "0"
        // replaces it.
        scene.layers["0"] = CadLayer("0", -1, aciColorIndex = 7)
        val blocks = linkedMapOf<String, Block>()
        val seenEntityTypes = linkedMapOf<String, Int>()
        val unrenderedEntityTypes = linkedMapOf<String, Int>()
        var section = ""
        var headerVariable = ""
        // Holds pairCount at the last progress report, so a report fires at most once per 10,000
        // pairs.
        var pairs = 0L
        val bytesRead = CountingInputStream(source)
        createPairReader(bytesRead).use { reader ->
            onProgress?.invoke(5, "Ouverture du DXF")
            while (true) {
                val first = reader.next() ?: break
                // With contentLength 1,000,000 and 500,000 bytes read, the value is 6 + 500,000 ×
                // 78 / 1,000,000 = 45.
                if (reader.pairCount - pairs >= 10_000L) {
                    pairs = reader.pairCount
                    val message = when (section) {
                        "TABLES" -> "Lecture des calques"
                        "ENTITIES" -> "Lecture des entités"
                        "BLOCKS" -> "Lecture des blocs"
                        else -> "Lecture DXF"
                    }
                    // Reading maps to 6..84 % by bytes consumed; without a known size, a fixed step per section.
                    val value = if (contentLength > 0L) (6L + bytesRead.count.coerceAtMost(contentLength) * 78L / contentLength).toInt().coerceIn(6, 84) else when(section){"TABLES"->18;"ENTITIES"->70;"BLOCKS"->38;else->10}
                    onProgress?.invoke(value, message)
                }
                // The pair after SECTION is always consumed; only a code 2 pair switches the
                // section, otherwise the previous section stays active.
                if (first.code == 0 && first.value.trim().equals("SECTION", true)) {
                    val name = reader.next()
                    if (name != null && name.code == 2) {
                        section = name.value.trim().uppercase(Locale.ROOT)
                        headerVariable = ""
                    }
                    continue
                }
                if (first.code == 0 && first.value.trim().equals("ENDSEC", true)) {
                    section = ""
                    headerVariable = ""
                    continue
                }
                if (section == "HEADER") {
                    // Code 9 names the variable; every later HEADER pair until the next code 9 is
                    // matched against it.
                    if (first.code == 9) headerVariable = first.value.trim().uppercase(Locale.ROOT)
                    else when (headerVariable) {
                        "\$LTSCALE" -> if (first.code in 40..49) scene.globalLinetypeScale = first.value.trim().toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: scene.globalLinetypeScale
                        "\$LWDEFAULT" -> if (first.code in 370..389) scene.defaultLineweight = first.value.trim().toIntOrNull()?.takeIf { it >= 0 } ?: scene.defaultLineweight
                    }
                    continue
                }
                if (section == "TABLES" && first.code == 0 && first.value.trim().equals("LTYPE", true)) {
                    // readRecord gathers the record that starts at first; v, vd and vi read a
                    // code's value with a default.
                    val record = readRecord(reader, first)
                    val name = v(record, 2, "CONTINUOUS").trim().ifBlank { "CONTINUOUS" }
                    // The total length is stored as an absolute value, and code 49 element values
                    // that do not parse as numbers are dropped.
                    scene.linetypes[name] = CadLinetype(name, v(record, 3, ""), abs(vd(record, 40, 0.0)), vals(record, 49).mapNotNull { it.trim().toDoubleOrNull() })
                    continue
                }
                if (section == "TABLES" && first.code == 0 && first.value.trim().equals("STYLE", true)) {
                    val record = readRecord(reader, first)
                    val name = v(record, 2, "STANDARD").trim().ifBlank { "STANDARD" }
                    scene.textStyles[name] = CadTextStyle(name, vi(record, 70, 0), vd(record, 40, 0.0), vd(record, 41, 1.0), vd(record, 50, 0.0), v(record, 3, ""), v(record, 4, ""))
                    continue
                }
                if (section == "TABLES" && first.code == 0 && first.value.trim().equals("LAYER", true)) {
                    val record = readRecord(reader, first)
                    val name = v(record, 2, "0").trim().ifBlank { "0" }
                    // A negative color number marks the layer as off, so it is treated as hidden;
                    // its absolute value is still used for the palette.
                    val rawColor = vi(record, 62, 7)
                    val rawTrueColor = v(record, 420, "").trim().toIntOrNull()
                    val flags = vi(record, 70, 0)
                    val hidden = rawColor < 0
                    // Flag bit 1 means frozen and bit 4 means locked; a layer is visible only when
                    // neither hidden nor frozen.
                    val frozen = (flags and 1) != 0
                    val locked = (flags and 4) != 0
                    val transparencyRaw = v(record, 440, "").trim().toIntOrNull()
                    val transparencyAlpha = dxfTransparencyAlpha(transparencyRaw, 255, 255)
                    val visible = !hidden && !frozen
                    scene.layers[name] = CadLayer(
                        name,
                        rawTrueColor?.let { Color.rgb((it shr 16) and 255, (it shr 8) and 255, it and 255) } ?: AciPalette.color(abs(rawColor).coerceIn(1, 255)),
                        visible,
                        abs(rawColor).coerceIn(0, 255),
                        rawTrueColor,
                        v(record, 6, "CONTINUOUS").trim().ifBlank { "CONTINUOUS" },
                        vi(record, 370, -3),
                        transparencyRaw,
                        transparencyAlpha,
                        flags,
                        vi(record, 290, 1) != 0,
                        hidden,
                        frozen,
                        locked,
                        visible,
                    )
                    continue
                }
                if (section == "BLOCKS" && first.code == 0 && first.value.trim().equals("BLOCK", true)) {
                    val header = readRecord(reader, first)
                    // The name comes from code 2, falling back to code 3, then to blank.
                    val name = v(header, 2, v(header, 3, "")).trim()
                    val origin = Point2(vd(header, 10, 0.0), vd(header, 20, 0.0))
                    val content = mutableListOf<List<P>>()
                    // Collects one entity record per code 0 pair until ENDBLK or end of stream;
                    // pairs with other codes between records are ignored.
                    while (true) {
                        val item = reader.next() ?: break
                        if (item.code == 0 && item.value.trim().equals("ENDBLK", true)) {
                            // The ENDBLK record is read so that its trailing pairs are not taken
                            // as the start of the next item.
                            readRecord(reader, item)
                            break
                        }
                        if (item.code == 0) content.add(readEntityRecord(reader, item))
                    }
                    // Blocks with blank names are dropped, and a later block with the same
                    // upper-cased name replaces an earlier one.
                    if (name.isNotBlank()) blocks[name.uppercase(Locale.ROOT)] = Block(origin, content)
                    continue
                }
                if (section == "ENTITIES" && first.code == 0) {
                    val record = readEntityRecord(reader, first)
                    val type = record.firstOrNull()?.value?.trim()?.uppercase(Locale.ROOT).orEmpty()
                    if (type.isNotBlank()) seenEntityTypes[type] = (seenEntityTypes[type] ?: 0) + 1

                    val before = scene.entities.size
                    addRecord(scene, record, blocks, Transform())
                    // A record counts as rendered only if addRecord grew the entity list.
                    val rendered = scene.entities.size > before
                    // Paper space records and the SEQEND, ENDBLK and VIEWPORT markers are not
                    // counted as unrendered, so they never appear in the error detail.
                    if (!rendered && !isPaperSpaceRecord(record) && type !in setOf("SEQEND", "ENDBLK", "VIEWPORT")) {
                        unrenderedEntityTypes[type] = (unrenderedEntityTypes[type] ?: 0) + 1
                    }
                }
            }
        }
        // Nothing in ENTITIES: fall back to the model space block.
        if (scene.entities.isEmpty()) {
            // Candidate names are tried in this order, and the first block found is drawn with an
            // identity transform.
            val block = blocks["*MODEL_SPACE"]
                ?: blocks["MODEL_SPACE"]
                ?: blocks["MODEL"]
            block?.records?.forEach { addRecord(scene, it, blocks, Transform()) }
        }
        if (scene.entities.isEmpty()) {
            val seen = seenEntityTypes.entries
                .sortedByDescending { it.value }
                .take(8)
                .joinToString { "${it.key}:${it.value}" }
            val unrendered = unrenderedEntityTypes.entries
                .sortedByDescending { it.value }
                .take(8)
                .joinToString { "${it.key}:${it.value}" }
            // Unrendered types are reported in preference to all seen types, each list limited to
            // the eight most frequent.
            val typeDetail = when {
                unrendered.isNotBlank() -> " Types non rendus : $unrendered."
                seen.isNotBlank() -> " Entités rencontrées : $seen."
                else -> " Aucune entité n'a été trouvée dans Model Space."
            }
            throw IllegalArgumentException("DXF valide mais aucune géométrie 2D exploitable.$typeDetail")
        }
        onProgress?.invoke(90, "DXF décodé · ${scene.entities.size} objets · ${scene.layers.size} calques")
        onProgress?.invoke(92, "Indexation de l'affichage")
        // Cache progress of 0..100 maps into 92..98; 50 % gives 92 + 3 = 95.
        scene.prepareGeometryCaches { percent, label -> onProgress?.invoke(92 + percent * 6 / 100, label) }
        onProgress?.invoke(98, "Préparation OpenGL")
        // A failure while preparing the native cache is swallowed, so the decoded scene is still
        // returned.
        runCatching { NativeCadGeometryCache.prepare(scene) }
        // 100 % is reported here only when the content length was unknown.
        if (contentLength <= 0L) onProgress?.invoke(100, "DXF prêt")
        return scene
    }

}
