/*
 * Turns a local DXF file or a content URI into a CadScene. read(file) first asks DxfSceneCache for
 * a stored scene and, on a miss, decodes the stream and hands the result to one background thread
 * for storing; read(uri) always decodes. createPairReader inspects the stream's first bytes: a
 * byte-order mark or the binary sentinel picks the reader, and text without a BOM gets its charset
 * from a 128 KiB sample. Every probe uses mark/reset on one shared BufferedInputStream, so each
 * must reset before the next one reads.
 */
package ci.mdt.mobile.cad

import android.content.Context
import android.graphics.Color
import android.net.Uri
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.nativecad.NativeCadGeometryCache
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

// Decodes ASCII and binary DXF files into a CadScene, using DxfSceneCache as a local index.
object DxfSceneDecoder {
    /**
     * Common type for the binary and ASCII readers that createPairReader returns; being
     * AutoCloseable, it can be used in a use block.
     */
    private interface PairReader : AutoCloseable {
        val pairCount: Long
        fun next(): P?
        fun push(pair: P)
    }

    /**
     * A single thread runs cache stores one after another, off the caller's path; as a daemon
     * thread it does not keep the process alive.
     */
    private val cacheWriter: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MDT-DXF-Cache").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    private fun consumeTextBom(input: BufferedInputStream): Charset? {
        // Four bytes are read under the mark, then the stream is reset and only the BOM's length
        // is skipped, so input without a BOM is left at its start.
        input.mark(4)
        val first = input.read()
        val second = input.read()
        val third = input.read()
        input.read()
        return when {
            first == 0xEF && second == 0xBB && third == 0xBF -> {
                input.reset(); input.skip(3); Charsets.UTF_8
            }
            first == 0xFF && second == 0xFE -> {
                input.reset(); input.skip(2); Charsets.UTF_16LE
            }
            first == 0xFE && second == 0xFF -> {
                input.reset(); input.skip(2); Charsets.UTF_16BE
            }
            else -> {
                input.reset()
                null
            }
        }
    }

    private fun validUtf8Prefix(bytes: ByteArray, size: Int): Boolean {
        var offset = 0
        var multibyte = false
        while (offset < size) {
            val byte = bytes[offset].toInt() and 0xff
            if (byte < 0x80) {
                offset++
                continue
            }
            // Bytes 0x80–0xC1 and 0xF5 and above can never start a UTF-8 sequence, so they reject
            // the sample at once.
            val continuationCount = when (byte) {
                in 0xC2..0xDF -> 1
                in 0xE0..0xEF -> 2
                in 0xF0..0xF4 -> 3
                else -> return false
            }
            // A sequence cut off by the sample's end counts as valid, since the sample is a
            // fixed-size slice of a longer file.
            if (offset + continuationCount >= size) return true
            for (index in 1..continuationCount) {
                val continuation = bytes[offset + index].toInt() and 0xff
                if (continuation !in 0x80..0xBF) return false
            }
            // These checks reject overlong forms (E0 or F0 with a low second byte), surrogates (ED
            // with second byte ≥ 0xA0) and values above U+10FFFF (F4 with second byte ≥ 0x90).
            if (continuationCount == 2) {
                val second = bytes[offset + 1].toInt() and 0xff
                if (byte == 0xE0 && second < 0xA0) return false
                if (byte == 0xED && second >= 0xA0) return false
            }
            if (continuationCount == 3) {
                val second = bytes[offset + 1].toInt() and 0xff
                if (byte == 0xF0 && second < 0x90) return false
                if (byte == 0xF4 && second >= 0x90) return false
            }
            offset += continuationCount + 1
            multibyte = true
        }
        // Pure ASCII returns false, so it falls through to the windows-1252 default, which reads
        // ASCII the same way.
        return multibyte
    }

    private fun charsetFromCodePage(sample: ByteArray, size: Int): Charset? {
        // ISO-8859-1 maps every byte to exactly one char, so the header regexes can run whatever
        // the real encoding is.
        val text = String(sample, 0, size, Charsets.ISO_8859_1)
        val version = Regex("\\\$ACADVER\\s*\\r?\\n\\s*1\\s*\\r?\\n\\s*AC(\\d+)", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
        // For example, "AC1024" gives 1024 ≥ 1021 and selects UTF-8, while "AC1018" falls through
        // to the $DWGCODEPAGE lookup.
        if (version != null && version >= 1021) return Charsets.UTF_8
        val codePage = Regex("\\\$DWGCODEPAGE\\s*\\r?\\n\\s*3\\s*\\r?\\n\\s*([^\\r\\n]+)", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.getOrNull(1)?.trim()?.uppercase(Locale.ROOT)
            ?: return null
        val name = when {
            codePage == "UTF-8" || codePage == "UTF8" -> "UTF-8"
            // For example, "ANSI_1252" becomes "windows-1252"; names the JVM does not know yield
            // null via runCatching.
            codePage.startsWith("ANSI_") -> "windows-" + codePage.removePrefix("ANSI_")
            codePage.startsWith("DOS") -> codePage.replace("_", "-")
            codePage == "ISO8859-1" -> "ISO-8859-1"
            else -> null
        } ?: return null
        return runCatching { Charset.forName(name) }.getOrNull()
    }

    private fun detectAsciiCharset(
        input: BufferedInputStream,
        bomCharset: Charset?
    ): Charset {
        if (bomCharset != null) return bomCharset
        // The read limit exceeds the sample size so reset() still works after the full sample has
        // been read.
        input.mark(128 * 1024 + 8)
        val sample = ByteArray(128 * 1024)
        var size = 0
        while (size < sample.size) {
            val read = input.read(sample, size, sample.size - size)
            if (read <= 0) break
            size += read
        }
        input.reset()
        // Order of precedence: declared header encoding, then a valid UTF-8 sample, then
        // windows-1252, or ISO-8859-1 if the platform lacks windows-1252.
        charsetFromCodePage(sample, size)?.let { return it }
        if (validUtf8Prefix(sample, size)) return Charsets.UTF_8
        return runCatching { Charset.forName("windows-1252") }.getOrDefault(Charsets.ISO_8859_1)
    }

    private fun createPairReader(source: InputStream): PairReader {
        val buffered = source as? BufferedInputStream ?: BufferedInputStream(source, 256 * 1024)
        val bomCharset = consumeTextBom(buffered)
        if (bomCharset == null) {
            // Binary DXF files start with a fixed sentinel; anything else is read as text.
            val binarySignature = "AutoCAD Binary DXF\r\n\u001a\u0000".toByteArray(Charsets.ISO_8859_1)
            buffered.mark(64)
            val signature = ByteArray(binarySignature.size)
            var read = 0
            // read() may return fewer bytes than asked, so the loop fills the buffer; a stream
            // shorter than the sentinel is read as text.
            while (read < signature.size) {
                val count = buffered.read(signature, read, signature.size - read)
                if (count < 0) break
                read += count
            }
            if (read == binarySignature.size && signature.contentEquals(binarySignature)) {
                // The two bytes after the sentinel are only peeked at, so the binary reader starts
                // right after the sentinel.
                buffered.mark(4)
                val first = buffered.read()
                val second = buffered.read()
                buffered.reset()
                return BinaryPairReader(buffered, first == 0 && second == 0)
            }
            // Rewinds so the text reader sees the stream from its first byte.
            buffered.reset()
        }
        return AsciiPairReader(buffered, detectAsciiCharset(buffered, bomCharset))
    }

    fun read(file: File, onProgress: ((Int, String) -> Unit)? = null): CadScene {
        require(file.isFile && file.length() > 0L) { "Fichier DXF local introuvable ou vide." }
        DxfSceneCache.load(file, onProgress)?.let { cached ->
            onProgress?.invoke(100, "DXF prêt · index local")
            return cached
        }
        // The file length is passed to readStream; the URI path passes 0L instead.
        val scene = file.inputStream().use { readStream(it, file.length(), onProgress) }
        onProgress?.invoke(100, "DXF prêt")
        // The scene is returned without waiting for the store to finish.
        cacheWriter.execute {
            runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
            DxfSceneCache.store(file, scene)
        }
        return scene
    }

    fun read(context: Context, uri: Uri, onProgress: ((Int, String) -> Unit)? = null): CadScene {
        // A null stream from open ends in an error; URI reads never touch the cache.
        return open(context, uri)?.use { input -> readStream(input, 0L, onProgress) }
            ?: error("Fichier DXF inaccessible")
    }

    /*
     * Decodes a DXF stream of group-code/value pairs into a CadScene in one forward pass, tracking the
     * current section and header variable as it goes. HEADER pairs set the global linetype scale and
     * default lineweight, TABLES records fill linetypes, text styles and layers, BLOCKS records are
     * stored by upper-cased name, and ENTITIES records go to addRecord with an identity Transform and
     * the blocks stored so far. A byte-counting wrapper around the source drives progress estimates.
     * After the pass, an empty scene falls back to a model space block or fails with a summary of
     * entity types, and geometry caches are then prepared.
     */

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
        // Cache progress (entities done out of total) maps into 92..98; half done gives 92 + 3 = 95.
        scene.prepareGeometryCaches { done, total -> reportIndexProgress(onProgress, done, total) }
        onProgress?.invoke(98, "Préparation OpenGL")
        // A failure while preparing the native cache is swallowed, so the decoded scene is still
        // returned.
        runCatching { NativeCadGeometryCache.prepare(scene) }
        // 100 % is reported here only when the content length was unknown.
        if (contentLength <= 0L) onProgress?.invoke(100, "DXF prêt")
        return scene
    }

    /*
     * Decodes DXF group pairs into per-entity records, rebuilding old-style POLYLINE sequences as
     * single records, and builds the placement transform for inserted content. Pairs come from a
     * PairReader one at a time, and a code-0 pair read one step too far is pushed back so the next
     * record starts with it. readEntityRecord gathers a POLYLINE header, its VERTEX records and
     * SEQEND, then emits one LWPOLYLINE, MDT_POLYLINE3D or MDT_MESH_EDGES record whose second pair,
     * with code -1, keeps the name POLYLINE. ocs derives an entity's axes from its extrusion groups,
     * and combineOcs uses them to map insertion parameters into a Transform joined with the receiver.
     */

    /**
     * A file URI is opened directly only when its path is an existing regular file; other schemes
     * go through the content resolver, and any exception yields null.
     */
    private fun open(context: Context, uri: Uri): InputStream? =
        runCatching {
            if (uri.scheme.equals("file", ignoreCase = true)) {
                uri.path?.let(::File)?.takeIf(File::isFile)?.inputStream()
            } else { context.contentResolver.openInputStream(uri) }
        }.getOrNull()

    /**
     * Collects the first pair and every following pair up to the next code-0 pair, which is pushed
     * back, or up to the end of input.
     */
    private fun readRecord(r: PairReader, first: P): List<P> {
        val list = ArrayList<P>(24)
        list += first
        while (true) {
            val pair = r.next() ?: break
            if (pair.code == 0) { r.push(pair); break }
            list += pair
            // The size is checked after adding, so a record may hold 500000 pairs and the 500001st
            // throws.
            if (list.size > MAX_RECORD_PAIRS) throw IllegalArgumentException("Entité DXF anormalement volumineuse (>500 000 groupes).")
        }
        return list
    }

    /**
     * Lit une entité ; une POLYLINE est regroupée avec ses VERTEX et son SEQEND.
     *
     *  - une polyligne simple devient une LWPOLYLINE (ou MDT_POLYLINE3D si elle est 3D) ;
     *  - une grille M×N devient des arêtes de grille, refermées selon les drapeaux ;
     *  - un maillage polyface devient un ensemble d'arêtes (indices lus par code 7x).
     */
    private fun readEntityRecord(r: PairReader, first: P): List<P> {
        // Names are trimmed and compared ignoring case, so " polyline" also takes the grouped
        // path.
        if (!first.value.trim().equals("POLYLINE", true)) return readRecord(r, first)
        val head = ArrayList<P>(64)
        head += first
        while (true) {
            val pair = r.next() ?: break
            if (pair.code == 0) { r.push(pair); break }
            head += pair
        }

        data class Vertex(val p: Point2, val z: Double, val bulge: Double, val flags: Int)
        val vertices = ArrayList<Vertex>()
        val faceEdges = ArrayList<IntArray>()
        // Pairs with non-zero codes between records are skipped; SEQEND is consumed with its
        // groups, while any other entity name is pushed back and ends the sequence.
        while (true) {
            val pair = r.next() ?: break
            if (pair.code != 0) continue
            val name = pair.value.trim().uppercase()
            if (name == "VERTEX") {
                val vr = readRecord(r, pair)
                val flags = vi(vr, 70, 0)
                // Flag 128 without 64 marks a face record: zero entries are dropped, so groups
                // 71=1, 72=2, 73=3, 74=0 give the face [1, 2, 3].
                if ((flags and 128) != 0 && (flags and 64) == 0) {
                    val raw = intArrayOf(vi(vr, 71, 0), vi(vr, 72, 0), vi(vr, 73, 0), vi(vr, 74, 0))
                    val indices = raw.filter { it != 0 }.toIntArray()
                    if (indices.size >= 2) faceEdges += indices
                } else {
                    val x = vd(vr, 10, Double.NaN)
                    val y = vd(vr, 20, Double.NaN)
                    vertices += Vertex(Point2(x, y), vd(vr, 30, 0.0), vd(vr, 42, 0.0), flags)
                }
            } else {
                if (name == "SEQEND") readRecord(r, pair) else r.push(pair)
                break
            }
        }

        val headFlags = vi(head, 70, 0)
        val isPolyface = (headFlags and 64) != 0
        val isMesh = (headFlags and 16) != 0
        // Header coordinate and bulge groups are removed so they cannot mix with the per-vertex
        // groups written below.
        val baseTags = head.filterNot { it.code == 10 || it.code == 20 || it.code == 30 || it.code == 42 }
        // Because && binds tighter than ||, a mesh or polyface with no vertices also lands here
        // and comes back as its header tags under the name POLYLINE.
        if (!isPolyface && !isMesh || vertices.isEmpty()) {
            val out = ArrayList<P>(head.size + vertices.size * 3)
            out += baseTags
            if (vertices.isNotEmpty()) {
                // Réécrite en LWPOLYLINE (ou MDT_POLYLINE3D) : chaque sommet en groupes 10/20,
                // suivis du groupe 42 quand il porte un bulge.
                val isMesh3D = (headFlags and 8) != 0
                // Flag 8 selects MDT_POLYLINE3D; the -1 pair at index 1 records the source name.
                out[0] = P(0, if (isMesh3D) "MDT_POLYLINE3D" else "LWPOLYLINE")
                out.add(1, P(-1, "POLYLINE"))
                val elevation = vd(head, 30, 0.0)
                // For a 2D polyline, a non-zero header group 30 is written as group 38.
                if (!isMesh3D && kotlin.math.abs(elevation) > 1e-15) out += P(38, elevation.toString())
                vertices.forEach { v ->
                    out += P(10, v.p.x.toString())
                    out += P(20, v.p.y.toString())
                    if (kotlin.math.abs(v.bulge) > 1e-15) out += P(42, v.bulge.toString())
                }
            }
            return out
        }

        val out = ArrayList<P>(head.size + vertices.size * 8)
        out += P(0, "MDT_MESH_EDGES")
        out += P(-1, "POLYLINE")
        out += baseTags.drop(1)
        val seen = LinkedHashSet<Long>()
        fun addEdge(a: Int, b: Int) {
            if (a < 0 || a >= vertices.size || b < 0 || b >= vertices.size || a == b) return
            // The smaller index goes in the high 32 bits, so edges (3, 1) and (1, 3) share one key
            // and only the first is kept; the key is stored before the finiteness test.
            val key = (min(a, b).toLong() shl 32) or (max(a, b).toLong() and 0xffff_ffffL)
            if (!seen.add(key)) return
            val pa = vertices[a].p
            val pb = vertices[b].p
            if (!pa.x.isFinite() || !pa.y.isFinite() || !pb.x.isFinite() || !pb.y.isFinite()) return
            out += P(10, pa.x.toString()); out += P(20, pa.y.toString())
            out += P(30, vertices[a].z.toString())
            out += P(11, pb.x.toString()); out += P(21, pb.y.toString())
            out += P(31, vertices[b].z.toString())
        }

        if (isPolyface && faceEdges.isNotEmpty()) {
            faceEdges.forEach { face ->
                // Un indice négatif marque une arête invisible.
                for (i in face.indices) if (face[i] >= 0) addEdge(abs(face[i]) - 1, abs(face[(i + 1) % face.size]) - 1)
            }
        } else {
            val m = max(vi(head, 71, 0), 0)
            val n = max(vi(head, 72, 0), 0)
            // The product is taken in Long so large M and N cannot overflow before being compared
            // with the vertex count.
            val gridFits = m > 0 && n > 0 && m.toLong() * n.toLong() <= vertices.size.toLong()
            if (gridFits) {
                // Sommets rangés ligne M par ligne M, l'indice N variant le plus vite.
                fun idx(mi: Int, ni: Int) = mi * n + ni
                // With m=2 and n=3, idx(1, 2) is 5; each vertex links to its right and lower
                // neighbours.
                for (mi in 0 until m) for (ni in 0 until n) {
                    if (ni + 1 < n) addEdge(idx(mi, ni), idx(mi, ni + 1))
                    if (mi + 1 < m) addEdge(idx(mi, ni), idx(mi + 1, ni))
                }
                // Flag 1 closes the M direction and flag 32 the N direction; with only two rows or
                // columns the wrap edge would repeat an existing one.
                if ((headFlags and 1) != 0 && m > 2) for (ni in 0 until n) addEdge(idx(m - 1, ni), idx(0, ni))
                if ((headFlags and 32) != 0 && n > 2) for (mi in 0 until m) addEdge(idx(mi, n - 1), idx(mi, 0))
            }
        }
        return out
    }

    // Repère OCS de l'entité selon l'algorithme d'axe arbitraire du DXF (seuil 1/64).
    private fun ocs(rec: List<P>): Ocs {
        val z = V3(vd(rec, 210, 0.0), vd(rec, 220, 0.0), vd(rec, 230, 1.0)).normalized()
        val x = (if (abs(z.x) < 0.015625 && abs(z.y) < 0.015625) V3(0.0, 1.0, 0.0) else V3(0.0, 0.0, 1.0))
            .cross(z).normalized()
        val y = z.cross(x).normalized()
        return Ocs(x, y, z)
    }

    // Compose la transformation d'insertion (échelle, rotation, point de base, décalage de
    // réseau) exprimée dans l'OCS avec la transformation courante.
    private fun Transform.combineOcs(
        insX: Double, insY: Double, insZ: Double,
        xs: Double, ys: Double, rDeg: Double,
        base: Point2, arrayOffset: Point2, ocs: Ocs,
    ): Transform {
        // The rotation and scales build the axes mx and my; at 90 degrees c is about 0 and s is 1,
        // so mx starts as (0, xs) before the OCS mapping.
        val radians = Math.toRadians(rDeg)
        val c = cos(radians); val s = sin(radians)
        val mx = ocs.vector(c * xs, s * xs, 0.0)
        val my = ocs.vector(-s * ys, c * ys, 0.0)
        val translation = ocs.point(insX, insY, insZ)
        // The array offset is rotated but not scaled, and the base point is subtracted through the
        // linear part so that it lands on the insertion point.
        val arr = ocs.vector(arrayOffset.x * c - arrayOffset.y * s, s * arrayOffset.x + c * arrayOffset.y, 0.0)
        return mul(
            Transform(
                mx.x, mx.y, my.x, my.y,
                translation.x + arr.x - mx.x * base.x - my.x * base.y,
                translation.y + arr.y - mx.y * base.x - my.y * base.y,
            )
        )
    }

    private const val MAX_RECORD_PAIRS = 500_000

    private fun formatFirstEntry(it: Map.Entry<*, *>) = "${it.key}=${it.value}"

    private fun formatSecondEntry(it: Map.Entry<*, *>) = "${it.key}=${it.value}"

    // Progression de 92 à 98 % pendant l'indexation de l'affichage.
    private fun reportIndexProgress(onProgress: ((Int, String) -> Unit)?, bytesRead: Int, budget: Int) {
        // With budget 1000 and bytesRead 500, 3000/1000 gives 3, which reports 95; Long math
        // avoids overflow, and a budget of zero reports nothing.
        if (budget > 0) onProgress?.invoke(92 + ((bytesRead.toLong() * 6L / budget).toInt().coerceIn(0, 6)), "Indexation de l'affichage")
    }

    /*
     * Turns parsed DXF entity records into drawable scene entities, resolving layer, color, linetype,
     * lineweight, transparency and text style for each record before emitting lines, polylines, arcs,
     * circles, texts or construction lines into the shared CadScene. Block references and dimensions
     * recurse into their block's records with a combined transform and the parent's resolved
     * attributes passed down as inherited values. Curves that cannot be kept exact under the current
     * transform or OCS are sampled into polylines. Every layer name an entity uses ends up in the
     * scene's layer map, declared or not.
     */

    /** Décodeur DXF entité par entité. */
    /**
     * Appends the entities for one record to scene and returns nothing. Inherited values carry
     * what a parent INSERT or DIMENSION resolved, so BYBLOCK settings in the block's records can
     * use them. depth grows by one per nesting level.
     */
    private fun addRecord(
        scene: CadScene,
        rec: List<P>,
        blocks: Map<String, Block>,
        t: Transform,
        inheritedLayer: String? = null,
        inheritedColor: Int? = null,
        inheritedLinetype: String? = null,
        inheritedLineweight: Int? = null,
        inheritedAlpha: Int? = null,
        parentEntityType: String = "",
        parentHandle: String = "",
        parentBlockName: String = "",
        depth: Int = 0,
    ) {
        // Stops on empty records, paper-space records, entities flagged invisible by group code 60
        // equal to 1, and nesting deeper than 16. The depth limit also ends a block that inserts
        // itself, directly or through others, instead of recursing forever.
        if (rec.isEmpty() || depth > 16 || isPaperSpaceRecord(rec) ||
            vi(rec, 60, 0) == 1
        ) return
        val type = rec.first().value.trim().uppercase()
        // A non-blank value under code -1 replaces the DXF type only in the style's sourceType.
        // The geometry branch below still switches on type.
        val ownerName = rec.firstOrNull { it.code == -1 }?.value?.trim()?.uppercase()
            ?.takeIf { it.isNotBlank() } ?: type
        val rawRecordLayer = v(rec, 8, "0").trim().ifBlank { "0" }
        // AutoCAD choisit le calque d'un bloc pour l'entité DXF portant le calque 0.
        val originalLayer = if (rawRecordLayer.equals("0", true) && !inheritedLayer.isNullOrBlank()) {
            inheritedLayer
        } else rawRecordLayer
        // Matches declared layers ignoring case, so an entity on "walls" attaches to a declared
        // "WALLS" and takes its linetype, lineweight and alpha. An undeclared name is kept as
        // written.
        val layerName = scene.layers.keys.firstOrNull { it.equals(originalLayer, true) } ?: originalLayer
        val layer = scene.layers[layerName]
        val handle = v(rec, 5, "").trim()
        val colorCodePresent = rec.any { it.code == 62 }
        val aci = vi(rec, 62, 256)
        val rawTrueColor = v(rec, 420, "").trim().toIntOrNull()
        // True color (code 420) wins over the ACI index. For example, 16744448 splits into RGB
        // (255, 128, 0). ACI 1..255 maps through the palette, and ACI 0 (BYBLOCK) takes the
        // parent's color. A missing code or ACI 256 leaves color null.
        var color = when {
            rawTrueColor != null -> Color.rgb(
                (rawTrueColor shr 16) and 0xFF,
                (rawTrueColor shr 8) and 0xFF,
                rawTrueColor and 0xFF,
            )
            colorCodePresent && aci in 1..255 -> AciPalette.color(aci)
            colorCodePresent && aci == 0 -> inheritedColor
            else -> null
        }
        val explicitLinetypeRaw = v(rec, 6, "").trim()
        // A blank layer linetype falls back to CONTINUOUS, which is the value BYLAYER and an
        // unresolved BYBLOCK end up with.
        val layerLinetype = layer?.linetype?.takeIf { it.isNotBlank() } ?: "CONTINUOUS"
        val linetype = when {
            explicitLinetypeRaw.isBlank() || explicitLinetypeRaw.equals("BYLAYER", true) -> layerLinetype
            explicitLinetypeRaw.equals("BYBLOCK", true) -> inheritedLinetype?.takeIf { it.isNotBlank() } ?: layerLinetype
            else -> explicitLinetypeRaw
        }
        val rawLineweight = v(rec, 370, "").trim().toIntOrNull()
        // Starts from the layer's lineweight, or -3 when there is no layer. Any value still
        // negative after the DXF codes are applied is replaced by the scene default.
        var lineweight = layer?.lineweight ?: -3
        // Follows the DXF lineweight codes: -1 is BYLAYER, -2 is BYBLOCK, -3 is default, and
        // values from 0 up are hundredths of a millimetre. For example, with a layer weight of 25,
        // code -1 keeps 25. Code -2 under an insert resolved to 50 gives 50. Code -3 always gives
        // the scene default, even when the layer has its own weight.
        when (rawLineweight) {
            null, -1 -> if (lineweight < 0) lineweight = scene.defaultLineweight
            -2 -> {
                if (inheritedLineweight != null && inheritedLineweight >= 0) {
                    lineweight = inheritedLineweight
                } else if (lineweight < 0) {
                    lineweight = scene.defaultLineweight
                }
            }
            -3 -> lineweight = scene.defaultLineweight
            else -> if (rawLineweight >= 0) {
                lineweight = rawLineweight
            } else {
                lineweight = scene.defaultLineweight
            }
        }
        val rawTransparency = v(rec, 440, "").trim().toIntOrNull()
        val layerAlpha = layer?.resolvedAlpha ?: 255
        // The inherited alpha, when present, stands in for the layer alpha as the BYBLOCK source,
        // while the layer alpha is still passed for BYLAYER.
        val alpha = dxfTransparencyAlpha(rawTransparency, inheritedAlpha ?: layerAlpha, layerAlpha)
        val rawTextStyle = v(rec, 7, "").trim()
        // The text style is looked up case-insensitively. A blank or unknown name leaves it null,
        // and the width and oblique defaults then fall back to 1.0 and 0.0.
        val textStyle = scene.textStyles.entries.firstOrNull {
            it.key.equals(rawTextStyle, true)
        }?.value
        // The style records both the raw DXF values and the resolved ones, so later code can tell
        // an explicit BYLAYER from an absent code. A non-finite or non-positive linetype scale is
        // stored as 1.0.
        val style = CadEntityStyle(
            sourceType = ownerName,
            sourceLayer = rawRecordLayer,
            ownerHandle = v(rec, 330, ""),
            parentEntityType = parentEntityType,
            parentHandle = parentHandle,
            parentBlockName = parentBlockName,
            aciColorIndex = if (colorCodePresent) aci else null,
            trueColor = rawTrueColor,
            colorName = v(rec, 430, ""),
            linetype = explicitLinetypeRaw,
            resolvedLinetype = linetype,
            linetypeScale = vd(rec, 48, 1.0)
                .takeIf { it.isFinite() && it > 0.0 } ?: 1.0,
            lineweight = rawLineweight,
            resolvedLineweight = lineweight,
            transparencyRaw = rawTransparency,
            resolvedAlpha = alpha,
            thickness = vd(rec, 39, 0.0),
            textStyle = rawTextStyle,
            textWidthFactor = if (type in setOf("TEXT", "ATTRIB", "ATTDEF"))
                vd(rec, 41, textStyle?.widthFactor ?: 1.0)
            else (textStyle?.widthFactor ?: 1.0),
            textObliqueDeg = if (type in setOf("TEXT", "ATTRIB", "ATTDEF"))
                vd(rec, 51, textStyle?.obliqueDeg ?: 0.0)
            else (textStyle?.obliqueDeg ?: 0.0),
        )

        // Point de l'enregistrement lu sur deux codes, transformé dans le repère courant.
        fun pt(xCode: Int = 10, yCode: Int = 20): Point2 =
            t.apply(Point2(vd(rec, xCode, 0.0), vd(rec, yCode, 0.0)))

        // Record types not listed below add no entity but still register their layer at the end.
        when (type) {
            "LINE" -> scene.entities += CadEntity.Line(
                layerName, color, handle,
                pt(10, 20), pt(11, 21), style
            )
            "POINT" -> scene.entities += CadEntity.Point(
                layerName, color, handle, pt(), style
            )
            "DIMENSION" -> {
                // Block names are matched in uppercase, so the blocks map is expected to be keyed
                // in uppercase.
                val dimensionBlockName = v(rec, 2, "").trim().uppercase()
                val dimensionBlock = blocks[dimensionBlockName]
                if (dimensionBlock != null) {
                    // When the dimension has no explicit color, its block children receive the
                    // layer color, then the inherited one, as their BYBLOCK color.
                    val dimensionColor = color
                        ?: scene.layers[layerName]?.color
                        ?: inheritedColor
                    dimensionBlock.records.forEach { dimensionRecord ->
                        addRecord(
                            scene,
                            dimensionRecord,
                            blocks,
                            t,
                            layerName,
                            dimensionColor,
                            linetype,
                            lineweight,
                            alpha,
                            ownerName,
                            handle,
                            v(rec, 2, ""),
                            depth + 1,
                        )
                    }
                } else {
                    // Without a dimension block, a fallback is drawn: a line from the definition
                    // point (codes 13/23) to code 14/24, but only when both are finite.
                    val defPoint = if (hasFinite(rec, 13, 23))
                        t.apply(Point2(vd(rec, 13, 0.0), vd(rec, 23, 0.0))) else null
                    val textPoint = if (hasFinite(rec, 14, 24))
                        t.apply(Point2(vd(rec, 14, 0.0), vd(rec, 24, 0.0))) else null
                    color.let { c ->
                        if (defPoint != null && textPoint != null) {
                            scene.entities += CadEntity.Line(
                                layerName, c, handle, defPoint, textPoint, style
                            )
                        }
                    }
                    // The text "<>" means the measured value and cannot be rendered without
                    // measuring, so no text entity is added for it, as for blank text.
                    val value = decodeDxfText(v(rec, 1, ""))
                        .takeIf { it.isNotBlank() && it != "<>" }
                    if (value != null && hasFinite(rec, 11, 21)) {
                        val position = t.apply(
                            Point2(vd(rec, 11, 0.0), vd(rec, 21, 0.0))
                        )
                        // The height comes from code 140 (2.5 when absent) scaled by the
                        // transform's Y scale. The floors keep the height positive when the scale
                        // collapses to zero.
                        scene.entities += CadEntity.Text(
                            layerName, color, handle, position, value,
                            max(1e-6, vd(rec, 140, 2.5) * max(1e-9, t.scaleY())),
                            t.rotationDeg(), style
                        )
                    }
                }
            }
            "CIRCLE" -> {
                val c = Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0))
                val z = vd(rec, 30, 0.0)
                // A negative radius is taken by its absolute value. A zero, NaN or infinite radius
                // adds nothing.
                val r = abs(vd(rec, 40, 0.0))
                if (r.isFinite() && r > 0) {
                    val ocs = ocs(rec)
                    val scale = t.uniformScaleOrNull()
                    // An exact circle is only kept when the record uses the default OCS and the
                    // transform scales uniformly. Otherwise a non-uniform scale or a tilted
                    // extrusion would turn it into an ellipse.
                    if (ocs.isDefault() && scale != null) {
                        scene.entities += CadEntity.Circle(layerName, color, handle, t.apply(c), r * scale, style)
                    } else {
                        // 96 segments are sampled. Index 96 lands on angle 2π, so the last point
                        // repeats the first, and the polyline is also flagged closed.
                        val pts = List(97) { i ->
                            val angle = PI * 2.0 * i / 96.0
                            t.apply(ocs.point(cos(angle) * r + c.x, sin(angle) * r + c.y, z))
                        }
                        scene.entities += CadEntity.Polyline(layerName, color, handle, pts, true, style)
                    }
                }
            }
            "MLINE" -> {
                // Only vertices under codes 11/21 are used. Bit 2 of code 71 marks the MLINE
                // closed, so flags 3 close it and flags 1 do not.
                val points = pairedPoints(rec, 11, 21).map(t::apply)
                if (points.size >= 2) scene.entities += CadEntity.Polyline(
                    layerName, color, handle, points, vi(rec, 71, 0) and 2 != 0, style
                )
            }
            "LEADER" -> {
                val points = pairedPoints(rec, 10, 20).map(t::apply)
                if (points.size >= 2) scene.entities += CadEntity.Polyline(
                    layerName, color, handle, points, false, style
                )
            }
            "ARC" -> {
                val c = Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0))
                val z = vd(rec, 30, 0.0)
                val r = abs(vd(rec, 40, 0.0))
                if (r.isFinite() && r > 0) {
                    val start0 = vd(rec, 50, 0.0)
                    val end0 = vd(rec, 51, 0.0)
                    val ocs = ocs(rec)
                    val scale = t.uniformScaleOrNull()
                    // The exact arc also requires a positive determinant, because a mirrored
                    // transform reverses the angular direction. Adding the rotation to
                    // counter-clockwise start and end angles would then select the wrong side of
                    // the circle.
                    if (ocs.isDefault() && scale != null && t.determinant() > 0.0) {
                        scene.entities += CadEntity.Arc(
                            layerName, color, handle, t.apply(c), r * scale,
                            start0 + t.rotationDeg(), end0 + t.rotationDeg(), style
                        )
                    } else {
                        var start = Math.toRadians(start0)
                        var end = Math.toRadians(end0)
                        // The end angle is moved forward by whole turns until it exceeds the
                        // start, so the sweep is always counter-clockwise and positive. For
                        // example, 350° to 10° becomes a 20° sweep.
                        while (end <= start) end += PI * 2.0
                        val sweep = end - start
                        // There is about one segment per 3.75° (π/48), clamped to 8..144. A 90°
                        // arc gets 24 steps and 25 points, and a 10° arc is raised to 8 steps.
                        val steps = max(8, min(144, ceil(sweep / (PI / 48.0)).toInt()))
                        val pts = List(steps + 1) { i ->
                            val a = start + sweep * i / steps
                            t.apply(ocs.point(c.x + cos(a) * r, c.y + sin(a) * r, z))
                        }
                        scene.entities += CadEntity.Polyline(layerName, color, handle, pts, false, style)
                    }
                }
            }
            "ELLIPSE" -> {
                val c = Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0))
                val major = Point2(vd(rec, 11, 0.0), vd(rec, 21, 0.0))
                // Code 11/21 is the major-axis vector relative to the center, so its length is the
                // semi-major axis a. Code 40 is the minor-to-major ratio, so b = ratio × a.
                val a = hypot(major.x, major.y)
                val b = abs(vd(rec, 40, 1.0)) * a
                if (a > 0 && b > 0) {
                    val rotation = atan2(major.y, major.x)
                    val start = vd(rec, 41, 0.0)
                    var end = vd(rec, 42, PI * 2.0)
                    // Parameters 41/42 are in radians and default to a full 0..2π. As with arcs,
                    // the end is advanced past the start.
                    while (end <= start) end += PI * 2.0
                    val sweep = end - start
                    // One segment per 5° (π/36), clamped to 16..144, so a full ellipse gets 72
                    // steps.
                    val steps = max(16, min(144, ceil(sweep / (PI / 36.0)).toInt()))
                    val cr = cos(rotation)
                    val sr = sin(rotation)
                    val points = List(steps + 1) { i ->
                        val angle = start + sweep * i / steps
                        val x = cos(angle) * a
                        val y = sin(angle) * b
                        t.apply(Point2(c.x + x * cr - y * sr, c.y + x * sr + y * cr))
                    }
                    // The polyline is only flagged closed when the sweep covers a full turn within
                    // 1e-6.
                    scene.entities += CadEntity.Polyline(
                        layerName, color, handle, points, sweep >= PI * 2.0 - 1e-6, style
                    )
                }
            }
            "TOLERANCE" -> {
                val text = decodeDxfText(v(rec, 1, ""))
                if (text.isNotBlank() && hasFinite(rec, 10, 20)) {
                    scene.entities += CadEntity.Text(
                        layerName, color, handle,
                        t.apply(Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0))),
                        text,
                        max(1e-6, vd(rec, 40, 2.5) * max(1e-9, t.scaleY())),
                        t.rotationDeg(), style
                    )
                }
            }
            "SOLID", "TRACE", "3DFACE" -> {
                val ocs = ocs(rec)
                // Missing corners read as NaN, so a fourth corner absent from the record can be
                // detected and replaced by the third.
                val points = (0..3).map { i ->
                    val x = vd(rec, 10 + i, Double.NaN)
                    val y = vd(rec, 20 + i, Double.NaN)
                    if (type == "3DFACE") t.apply(Point2(x, y))
                    else t.apply(ocs.point(x, y, vd(rec, 30 + i, 0.0)))
                }
                // Returning here also skips the layer registration at the end of the method for a
                // face with fewer than three finite corners.
                if (!points.take(3).all { it.x.isFinite() && it.y.isFinite() }) return
                val p0 = points[0]
                val p1 = points[1]
                val p2 = points[2]
                val p3 = points[3].takeIf { it.x.isFinite() && it.y.isFinite() } ?: p2
                if (type != "3DFACE") {
                    // Les codes SOLID/TRACE sont croisés : 2 et 3 décrivent le périmètre.
                    val polygon = if (p2 == p3) listOf(p0, p1, p2) else listOf(p0, p1, p3, p2)
                    scene.entities += CadEntity.Polyline(
                        layerName,
                        color,
                        handle,
                        polygon,
                        true,
                        style.copy(sourceType = "SOLID"),
                    )
                } else {
                    // In the low four bits of code 70, bit i hides the edge from corner i to
                    // corner i+1 (wrapping to corner 0). For example, flags 1 hides p0→p1 and
                    // draws the other three edges as separate lines.
                    val flags = vi(rec, 70, 0) and 0x0F
                    val all = listOf(p0, p1, p2, p3)
                    // With no hidden edges, a repeated fourth corner is dropped so that a
                    // triangular face becomes a closed three-point polyline.
                    if (flags == 0) {
                        scene.entities += CadEntity.Polyline(
                            layerName, color, handle,
                            if (p2 == p3) all.dropLast(1) else all, true, style
                        )
                    } else {
                        // A hidden-edge face is emitted as individual lines. Degenerate edges
                        // whose ends coincide are skipped.
                        for (i in all.indices) {
                            val a = all[i]
                            val b = all[(i + 1) % all.size]
                            if ((flags and (1 shl i)) == 0 && a != b) {
                                scene.entities += CadEntity.Line(
                                    layerName, color, handle, a, b, style
                                )
                            }
                        }
                    }
                }
            }
            "LWPOLYLINE", "MDT_POLYLINE3D" -> {
                val lw = lwVertices(rec)
                val closed = vi(rec, 70, 0) and 1 != 0
                val ocs = ocs(rec)
                val elevation = vd(rec, 38, 0.0)
                // MDT_POLYLINE3D vertices are transformed as they are, with no bulge expansion,
                // OCS or elevation. LWPOLYLINE vertices are bulge-expanded, then lifted to the
                // elevation in code 38 and projected through the OCS.
                val points = if (type == "MDT_POLYLINE3D") {
                    lw.first.map(t::apply)
                } else {
                    expandBulges(lw.first, lw.second, closed).map { t.apply(ocs.point(it.x, it.y, elevation)) }
                }
                if (points.size >= 2) scene.entities += CadEntity.Polyline(
                    layerName, color, handle, points, closed, style
                )
            }
            "SPLINE", "HELIX" -> {
                val pts = sampleSpline(rec).map(t::apply)
                val closed = vi(rec, 70, 0) and 1 != 0
                if (pts.size >= 2) scene.entities += CadEntity.Polyline(
                    layerName, color, handle, pts, closed, style
                )
            }
            "TEXT", "MTEXT", "ATTRIB", "ATTDEF" -> {
                // For MTEXT, continuation chunks under code 3 come before the final chunk under
                // code 1, matching how long MTEXT strings are split; other types use code 1 only.
                val value = decodeDxfText((if (type == "MTEXT") vals(rec, 3) else emptyList()).plus(vals(rec, 1)).joinToString(""))
                if (value.isNotBlank()) {
                    // The second alignment point (11/21) is only used for non-MTEXT text with a
                    // non-default justification under code 72 or 73, and only when that point is
                    // finite.
                    val usesSecondAlignment = type != "MTEXT" && (
                        vi(rec, 72, 0) != 0 || vi(rec, 73, 0) != 0
                    ) && hasFinite(rec, 11, 21)
                    val xCode = if (usesSecondAlignment) 11 else 10
                    val yCode = if (usesSecondAlignment) 21 else 20
                    val zCode = if (usesSecondAlignment) 31 else 30
                    // An MTEXT with a direction vector and no explicit rotation takes its angle
                    // from that vector. For example, direction (0, 1) gives 90°.
                    val angleCode = if (type == "MTEXT" && hasFinite(rec, 11, 21) &&
                        v(rec, 50, "").isBlank()
                    ) {
                        Math.toDegrees(atan2(vd(rec, 21, 0.0), vd(rec, 11, 1.0)))
                    } else vd(rec, 50, 0.0)
                    val point: Point2
                    val angle: Double
                    val scale: Double
                    if (type == "MTEXT") {
                        // Un MTEXT n'est pas projeté par son OCS.
                        point = t.apply(Point2(vd(rec, xCode, 0.0), vd(rec, yCode, 0.0)))
                        angle = angleCode + t.rotationDeg()
                        scale = max(1e-9, t.scaleY())
                    } else {
                        val ocs = ocs(rec)
                        point = t.apply(ocs.point(
                            vd(rec, xCode, 0.0),
                            vd(rec, yCode, 0.0),
                            vd(rec, zCode, 0.0),
                        ))
                        // The angle and height are derived by pushing the text's local X and Y
                        // axes through the OCS and the transform. Mirroring or non-uniform scaling
                        // therefore yields the direction and height actually seen on screen.
                        val axis = Math.toRadians(angleCode)
                        val xAxis = t.vector(ocs.vector(cos(axis), sin(axis), 0.0))
                        angle = Math.toDegrees(atan2(xAxis.y, xAxis.x))
                        val yAxis = t.vector(ocs.vector(-sin(axis), cos(axis), 0.0))
                        scale = max(1e-9, hypot(yAxis.x, yAxis.y))
                    }
                    // The height comes from code 40 (2.5 when absent) times the derived scale. The
                    // same value is the unit for the alignment offset below.
                    val textHeight = max(1e-6, vd(rec, 40, 2.5) * scale)
                    val alignment = if (usesSecondAlignment) {
                        // Décalage du point 10:20 dans le repère du texte, en hauteurs de texte.
                        val halign = vi(rec, 72, 0).coerceIn(0, 5)
                        val valign = vi(rec, 73, 0).coerceIn(0, 3)
                        // The offset from the alignment point to the first point (10/20) is
                        // expressed in the text's own axes, in text heights. For example, with
                        // angle 0, height 2 and the first point 4 right and 1 below, the offset is
                        // (2, -0.5).
                        val ap: Point2? = if (hasFinite(rec, 10, 20)) {
                            val actual = t.apply(ocs(rec).point(
                                vd(rec, 10, 0.0),
                                vd(rec, 20, 0.0),
                                vd(rec, 30, 0.0),
                            ))
                            val dx = actual.x - point.x
                            val dy = actual.y - point.y
                            val angleRad = Math.toRadians(angle)
                            val cosA = cos(angleRad)
                            val sinA = sin(angleRad)
                            Point2(
                                (dx * cosA + dy * sinA) / textHeight,
                                (-dx * sinA + dy * cosA) / textHeight,
                            )
                        } else null
                        CadTextAlignment(halign, valign, ap)
                    } else null
                    scene.entities += CadEntity.Text(
                        layerName, color, handle, point, value, textHeight, angle, style, alignment
                    )
                }
            }
            "MLEADER", "MULTILEADER" -> {
                // The anchor is the first point found under 110/120, then 10/20, then 11/21. If
                // none exists, codes 10/20 are read with zero defaults.
                val anchor = (
                    pairedPoints(rec, 110, 120).firstOrNull()
                        ?: pairedPoints(rec, 10, 20).firstOrNull()
                        ?: pairedPoints(rec, 11, 21).firstOrNull()
                )
                val content = decodeDxfText(vals(rec, 304).plus(vals(rec, 1)).joinToString(""))
                if (content.isNotBlank()) {
                    val point = anchor?.let(t::apply)
                        ?: t.apply(Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0)))
                    scene.entities += CadEntity.Text(
                        layerName, color, handle, point,
                        content,
                        max(1e-6, vd(rec, 140, 2.5) * max(1e-9, t.scaleY())),
                        t.rotationDeg(),
                        style
                    )
                }
            }
            "INSERT", "MINSERT" -> {
                val rawBlockName = v(rec, 2, "").trim()
                val blockName = rawBlockName.uppercase()
                // An unknown block drops the insert. It returns before the layer registration, so
                // the layer name of such an insert is not recorded.
                val block = blocks[blockName] ?: return
                val sx = vd(rec, 41, 1.0)
                val sy = vd(rec, 42, 1.0)
                val rotation = vd(rec, 50, 0.0)
                // Column and row counts are clamped to 1..1000 each. Their product is then capped
                // at 250000, and a larger grid such as 600 × 500 raises an
                // IllegalArgumentException instead of expanding.
                val columns = max(1, vi(rec, 70, 1)).coerceAtMost(1000)
                val rows = max(1, vi(rec, 71, 1)).coerceAtMost(1000)
                if (columns.toLong() * rows > 250_000L) {
                    throw IllegalArgumentException("Réseau INSERT anormalement volumineux (${columns} × ${rows}).")
                }
                val colSpacing = vd(rec, 44, 0.0)
                val rowSpacing = vd(rec, 45, 0.0)
                val insertLineweight = lineweight
                // The insert's resolved color, falling back to its layer color and then to its own
                // inherited color, becomes the BYBLOCK color for the block's records.
                val insertionColor = color ?: scene.layers[layerName]?.color ?: inheritedColor
                val insertOcs = ocs(rec)
                // Each grid cell gets its own combined transform, offset by column × colSpacing
                // and row × rowSpacing. For example, 3 columns and 2 rows at spacings 10 and 5
                // place copies at x 0, 10, 20 and y 0, 5.
                for (r in 0 until rows) for (c in 0 until columns) {
                    val m = t.combineOcs(
                        vd(rec, 10, 0.0), vd(rec, 20, 0.0), vd(rec, 30, 0.0),
                        sx, sy, rotation, block.base,
                        Point2(c * colSpacing, r * rowSpacing),
                        insertOcs,
                    )
                    // The block's records are decoded with the insert's layer as the inherited
                    // layer, which is how records on layer 0 take the insert's layer.
                    for (child in block.records) addRecord(
                        scene, child, blocks, m, layerName, insertionColor, linetype, insertLineweight,
                        alpha, ownerName, handle, rawBlockName, depth + 1
                    )
                }
            }
            "IMAGE", "WIPEOUT" -> {
                val origin = Point2(vd(rec, 10, Double.NaN), vd(rec, 20, Double.NaN))
                val uAxis = Point2(vd(rec, 11, Double.NaN), vd(rec, 21, Double.NaN))
                val vAxis = Point2(vd(rec, 12, Double.NaN), vd(rec, 22, Double.NaN))
                // The u and v vectors are per-pixel steps, and codes 13/23 give the size in
                // pixels. The corners are therefore origin, origin + u·width, origin + u·width +
                // v·height and origin + v·height.
                val width = abs(vd(rec, 13, 1.0))
                val height = abs(vd(rec, 23, 1.0))
                val values = listOf(origin.x, origin.y, uAxis.x, uAxis.y, vAxis.x, vAxis.y, width, height)
                // Only the image frame is drawn, and only when all eight values are finite and
                // both sizes are non-zero.
                if (values.all { it.isFinite() } && width > 0.0 && height > 0.0) {
                    val corners = listOf(
                        origin,
                        Point2(origin.x + uAxis.x * width, origin.y + uAxis.y * width),
                        Point2(
                            origin.x + uAxis.x * width + vAxis.x * height,
                            origin.y + uAxis.y * width + vAxis.y * height,
                        ),
                        Point2(origin.x + vAxis.x * height, origin.y + vAxis.y * height),
                    )
                    // Le cadre d'image du calque PL_LOGO_DGI n'est pas tracé.
                    if (!layerName.equals("PL_LOGO_DGI", true)) {
                        scene.entities += CadEntity.Polyline(
                            layerName, color, handle, corners.map(t::apply), true, style
                        )
                    }
                }
            }
            "MESH" -> addMeshEdges(scene, rec, layerName, color, handle, t, style)
            "MDT_MESH_EDGES" -> {
                // Edge endpoints arrive as loose pairs: 10/20/30 for the first end and 11/21/31
                // for the second. They accumulate here until an edge is complete.
                var x1: Double? = null
                var y1: Double? = null
                var x2: Double? = null
                var y2: Double? = null
                var z1 = 0.0
                var z2 = 0.0

                // Trace l'arête lue puis réinitialise les coordonnées.
                fun flush() {
                    val firstX = x1
                    val firstY = y1
                    val secondX = x2
                    val secondY = y2
                    if (firstX != null && firstY != null && secondX != null && secondY != null) {
                        val start = t.apply(Point2(firstX, firstY))
                        val end = t.apply(Point2(secondX, secondY))
                        scene.entities += CadEntity.Line(layerName, color, handle, start, end, style)
                    }
                    x1 = null
                    y1 = null
                    x2 = null
                    y2 = null
                    z1 = 0.0
                    z2 = 0.0
                }

                // The first pair holds the record type and is skipped. Unparsable coordinates
                // become null, and an edge with any null coordinate is discarded at flush.
                rec.drop(1).forEach { pair ->
                    when (pair.code) {
                        10 -> {
                            // A new first X while an edge is still pending means the previous edge
                            // had no code 31. It is flushed before its coordinates are
                            // overwritten.
                            if (x1 != null && x2 != null) {
                                flush()
                            }
                            x1 = pair.value.trim().toDoubleOrNull()
                        }
                        11 -> x2 = pair.value.trim().toDoubleOrNull()
                        20 -> y1 = pair.value.trim().toDoubleOrNull()
                        21 -> y2 = pair.value.trim().toDoubleOrNull()
                        30 -> z1 = pair.value.trim().toDoubleOrNull() ?: 0.0
                        // Code 31 closes an edge, so each edge is flushed as soon as its second Z
                        // arrives.
                        31 -> {
                            z2 = pair.value.trim().toDoubleOrNull() ?: 0.0
                            flush()
                        }
                    }
                }
                // A trailing edge without code 31 is flushed after the last pair. A lone first
                // point with no second X is dropped.
                if (x1 != null && x2 != null) {
                    flush()
                }
            }
            "HATCH" -> addHatch(scene, rec, layerName, color, handle, t, ocs(rec), style)
            "MPOLYGON" -> addHatch(scene, rec, layerName, color, handle, t, ocs(rec), style)
            "RAY", "XLINE" -> {
                // A missing direction defaults to (1, 0). The transformed direction is normalised
                // to unit length, and a near-zero result (norm ≤ 1e-12) adds nothing. XLINE is
                // flagged to extend both ways, RAY one way.
                val start = t.apply(Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0)))
                val vector = t.vector(
                    Point2(vd(rec, 11, 1.0), vd(rec, 21, 0.0))
                )
                val norm = hypot(vector.x, vector.y)
                if (norm > 1e-12) {
                    scene.entities += CadEntity.ConstructionLine(
                        layerName, color, handle, start,
                        Point2(vector.x / norm, vector.y / norm), type == "XLINE", style
                    )
                }
            }
        }
        // Enregistre le calque référencé s'il n'est pas encore déclaré.
        scene.layers.putIfAbsent(layerName, CadLayer(layerName, -1))
    }

    /*
     * Turns DXF hatch-style records, given as lists of group-code pairs, into scene entities. addHatch
     * splits a record at its first group 75 into boundary paths, each beginning at group 92, and the
     * pattern data after them. hatchBoundary turns each path into point loops. addHatch then emits
     * either solid faces or pattern marks, followed by outline polylines. Every point is lifted
     * through the OCS at the group-30 elevation and then through the transform. addRecordFlush emits
     * one line from four shared Ref cells and clears them and two counters, so callers can build up
     * coordinates between flushes.
     */

    private fun addHatch(scene: CadScene, rec: List<P>, layer: String, color: Int?, handle: String,
                         t: Transform, ocs: Ocs, style: CadEntityStyle) {
        // Group 91 gives the declared path count, and any 92 codes beyond it are dropped by take
        // below.
        val seedCount = vi(rec, 91, 0)
        if (seedCount <= 0) return
        // Path starts are searched only before the first 75, so a 92 inside the pattern data is
        // never read as a path; with no 75, the whole record is searched.
        val patternStart = rec.indexOfFirst { it.code == 75 }.let { if (it < 0) rec.size else it }
        val pathStarts = rec.subList(0, patternStart).mapIndexedNotNull { i, p ->
            i.takeIf { p.code == 92 }
        }.take(seedCount)
        if (pathStarts.isEmpty()) return
        val boundaries = pathStarts.indices.flatMap { boundaryIndex ->
            val start = pathStarts[boundaryIndex]
            // Each path runs up to the next path start, and the last one runs up to patternStart.
            val end = pathStarts.getOrElse(boundaryIndex + 1) { patternStart }
            hatchBoundary(rec.subList(start, end))
        }
        // Elevation is read only from the header before the first path, defaulting to 0.0.
        val elevation = vd(rec.subList(0, pathStarts.first()), 30, 0.0)
        fun world(p: Point2) = t.apply(ocs.point(p.x, p.y, elevation))
        val explicitLoops = boundaries.filter { it.closed && it.points.size >= 3 }
        val hatchStyle = vi(rec, 75, 0)
        val outerLoops = explicitLoops.filter { it.flags and 1 != 0 }
        // Group 75 picks which closed loops take part in the fill
        val loverings = when (hatchStyle) {
            // Style 1 keeps loops with flag bit 0x1 or 0x10 set, so flags 16 is kept and flags 2
            // is dropped; with no bit-1 loops at all, every closed loop is used.
            1 -> if (outerLoops.isEmpty()) explicitLoops else explicitLoops.filter { it.flags and 0x11 != 0 }
            2 -> outerLoops.ifEmpty { explicitLoops }
            else -> explicitLoops
        }
        val patternFaces = loverings.map { it.points }
        val isMPolygon = style.sourceType == "MPOLYGON"
        val rootRecord = rec.subList(0, pathStarts.first())
        // MPOLYGON reads solidity from group 71; other hatches need group 70 equal to 1 or a
        // pattern name of SOLID, matched without case.
        val solid = if (isMPolygon) vi(rootRecord, 71, 0) == 1 else
            vi(rootRecord, 70, 0) == 1 || v(rootRecord, 2).equals("SOLID", true)
        val fillColor = if (isMPolygon) {
            // Group 63 defaults to 256, so only ACI values 1 to 255 replace the entity color.
            vi(rootRecord, 63, 256).takeIf { it in 1..255 }.let { if (it != null) AciPalette.color(it) else color }
        } else color
        val filled: Boolean
        if (solid) {
            // A throwing face builder yields no faces, which leaves filled false and lets every
            // boundary be drawn as an outline below.
            val faces = runCatching { CadHatchGeometry.solidFaces(patternFaces, hatchStyle == 2) }.getOrDefault(emptyList())
            val meshStyle = style.copy(sourceType = "SOLID")
            faces.forEach { face ->
                scene.entities += CadEntity.Polyline(layer, fillColor, handle,
                    face.map { p -> ocs.point(p.x, p.y, elevation).let { t.apply(it) } }, true, meshStyle)
            }
            filled = faces.isNotEmpty()
        } else {
            val families = hatchPattern(rec.subList(patternStart, rec.size))
            val marks = CadHatchGeometry.patternMarks(patternFaces, families, 8192)
            val markStyle = style.copy(sourceType = "HATCH_PATTERN", resolvedLinetype = "CONTINUOUS")
            for ((a, b) in marks) {
                // A mark with equal endpoints has no length, so it becomes a Point entity.
                if (a == b) {
                    scene.entities += CadEntity.Point(layer, fillColor, handle, world(a), markStyle)
                } else {
                    scene.entities += CadEntity.Line(layer, fillColor, handle, world(a), world(b), markStyle)
                }
            }
            filled = marks.isNotEmpty()
        }
        // Closed loops are outlined only when nothing was filled or the source is an MPOLYGON;
        // open boundaries are always drawn.
        boundaries.filter { !filled || !it.closed || isMPolygon }.forEach { boundary ->
            val entity = CadEntity.Polyline(layer, color, handle,
                boundary.points.map { p -> ocs.point(p.x, p.y, elevation).let { t.apply(it) } }, boundary.closed, style)
            scene.entities += entity
        }
    }

    private fun hatchBoundary(path: List<P>): List<HatchBoundary> {
        val flags = vi(path, 92, 0)
        val edgeStart = path.indexOfFirst { it.code == 93 }
        if (edgeStart < 0) return emptyList()
        val edgeCount = vi(path, 93, 0)
        if (edgeCount <= 0) return emptyList()
        val edges = path.subList(edgeStart + 1, path.size)
        // Flag bit 2 marks a polyline path, whose vertices come from the leading run of 10, 20 and
        // 42 codes.
        if (flags and 2 != 0) {
            val (vertices, bulges) = lwVertices(edges.takeWhile { it.code == 10 || it.code == 20 || it.code == 42 })
            if (vertices.size < 2 || vertices.any { !it.x.isFinite() || !it.y.isFinite() }) return emptyList()
            // Group 73 defaults to 1, and the path counts as closed only if every vertex matches
            // the group-93 edge count.
            val closed = vi(path.subList(0, edgeStart), 73, 1) != 0 && vertices.size == edgeCount
            val curved = expandBulges(vertices.take(edgeCount), bulges.take(edgeCount), closed)
            return listOf(HatchBoundary(flags, if (closed) trimClosingPoint(curved) else curved, closed))
        }

        val sourceEdgeStarts = edges.mapIndexedNotNull { i, p -> i.takeIf { p.code == 72 } }.take(edgeCount)
        // Edge data stops at the last group 97, or at the end if there is none.
        val boundaryTerminator = edges.indexOfLast { it.code == 97 }.takeIf { it >= 0 } ?: edges.size
        val boundaries = mutableListOf<HatchBoundary>()
        var current = mutableListOf<Point2>()
        fun finish() {
            if (current.size >= 2) {
                // At least four points are required, so a three-edge triangle, which gives four
                // points with equal ends, counts as closed.
                val closed = current.size >= 4 && sameHatchPoint(current.first(), current.last())
                boundaries += HatchBoundary(flags, if (closed) trimClosingPoint(current) else current, closed)
            }
            current = mutableListOf()
        }
        sourceEdgeStarts.forEachIndexed { index, start ->
            val end = sourceEdgeStarts.getOrElse(index + 1) { boundaryTerminator }.coerceAtMost(boundaryTerminator)
            val points = if (end > start) hatchEdge(edges.subList(start, end)) else emptyList()
            // An edge with missing or non-finite coordinates ends the loop being built.
            if (points.size < 2 || points.any { !it.x.isFinite() || !it.y.isFinite() }) {
                finish(); return@forEachIndexed
            }
            if (current.isNotEmpty() && !sameHatchPoint(current.last(), points.first())) {
                if (sameHatchPoint(current.last(), points.last())) {
                    // An edge whose end meets the chain is reversed, and drop(1) skips the shared
                    // point.
                    points.asReversed().drop(1).let(current::addAll); return@forEachIndexed
                } else finish()
            }
            current.addAll(if (current.isEmpty()) points else points.drop(1))
        }
        finish()
        return boundaries
    }

    /**
     * Points within a distance of 1e-7 are treated as the same point.
     */
    private fun sameHatchPoint(a: Point2, b: Point2) = hypot(a.x - b.x, a.y - b.y) <= 1e-7
    private fun trimClosingPoint(points: List<Point2>) =
        if (points.size > 1 && sameHatchPoint(points.first(), points.last())) points.dropLast(1) else points

    /**
     * Missing coordinates become NaN, so the finiteness checks in hatchBoundary reject them.
     */
    private fun hatchEdgePoint(data: List<P>, sx: Int, sy: Int) =
        Point2(vd(data, sx, Double.NaN), vd(data, sy, Double.NaN))

    private fun addRecordPt(t: Transform, rec: List<P>, sx: Int = 10, sy: Int = 20) =
        t.apply(Point2(vd(rec, sx, 0.0), vd(rec, sy, 0.0)))

    private fun addRecordFlush(x1: Ref.ObjectRef<Double?>, y1: Ref.ObjectRef<Double?>, x2: Ref.ObjectRef<Double?>,
                               y2: Ref.ObjectRef<Double?>, t: Transform, scene: CadScene, layer: String,
                               color: Int?, handle: String, style: CadEntityStyle,
                               startCount: Ref.DoubleRef, pointCount: Ref.DoubleRef) {
        val xa = x1.element; val ya = y1.element; val xb = x2.element; val yb = y2.element
        if (xa != null && ya != null && xb != null && yb != null) {
            val a = t.apply(Point2(xa, ya)); val b = t.apply(Point2(xb, yb))
            // NaN fails every comparison and infinity exceeds MAX_VALUE, so the line is emitted
            // only when both endpoints are finite.
            if (listOf(a.x, a.y, b.x, b.y).all { abs(it) <= Double.MAX_VALUE }) scene.entities +=
                CadEntity.Line(layer, color, handle, a, b, style)
        }
        // The cells and counters are cleared even when no line was emitted.
        x1.element = null; y1.element = null; startCount.element = 0.0
        x2.element = null; y2.element = null; pointCount.element = 0.0
    }

    /*
     * Converts DXF group-code records into flat point geometry for a CAD scene. Hatch boundary edges
     * become sampled point lists, and hatch pattern line families are parsed. Mesh faces become
     * polylines, and lightweight polyline vertices are kept with their bulges. Splines are sampled by
     * rational B-spline evaluation. Several readers share pairedPoints for pairing x and y
     * coordinates, and hatch spline edges reuse sampleSpline with different degree and weight codes.
     * Unparsable values are skipped or replaced by defaults instead of throwing, and counts are capped
     * so that large input stays bounded.
     */

    /** Samples one hatch boundary edge: 1 = line, 2 = circular arc, 3 = elliptic arc, 4 = spline. */
    private fun hatchEdge(edge: List<P>): List<Point2> {
        fun point(xCode: Int, yCode: Int) = Point2(vd(edge, xCode, 0.0), vd(edge, yCode, 0.0))

        return when (vi(edge, 72, 0)) {
            1 -> listOf(point(10, 20), point(11, 21))
            2, 3 -> {
                val center = point(10, 20)
                val elliptic = vi(edge, 72, 0) == 3
                // A circular arc stores its radius; an elliptic arc stores the major axis endpoint.
                val major = if (elliptic) point(11, 21) else Point2(vd(edge, 40, 0.0), 0.0)
                val ratio = if (elliptic) vd(edge, 40, 1.0) else 1.0
                val start = vd(edge, 50, 0.0)
                val end = vd(edge, 51, 360.0)
                if (!start.isFinite() || !end.isFinite() || hypot(major.x, major.y) <= 0.0 ||
                    !ratio.isFinite() || ratio <= 0.0
                ) {
                    return emptyList()
                }
                // A zero in code 73 flips the sign of every sampled angle, so the arc is traced
                // clockwise from the negated start angle.
                val direction = if (vi(edge, 73, 1) != 0) 1.0 else -1.0
                // The sweep is normalised into 0 until 360 even when the end is below the start.
                // For example, start 350 and end 10 gives ((-340 % 360) + 360) % 360 = 20 degrees.
                var sweep = ((end - start) % 360.0 + 360.0) % 360.0
                // Equal start and end angles are read as a full turn, not as an empty arc.
                if (sweep == 0.0) sweep = 360.0
                // The code takes about one step per 3 degrees, bounded to 8..120. A 20 degree
                // sweep needs ceil(6.67) = 7, which is raised to 8, and a full circle gives 120.
                val steps = ceil(sweep / 3.0).toInt().coerceIn(8, 120)
                (0..steps).map { step ->
                    val angle = Math.toRadians((step * sweep / steps + start) * direction)
                    val c = cos(angle)
                    val s = sin(angle) * ratio
                    // The point is the center plus major times cos plus the perpendicular of
                    // major, scaled by ratio, times sin. For a circular arc major is (r, 0), so
                    // this reduces to center + r(cos, sin).
                    Point2(center.x + major.x * c - major.y * s, center.y + major.y * c + major.x * s)
                }
            }
            4 -> sampleSpline(edge, true)
            else -> emptyList()
        }
    }

    /** Reads the pattern line families; each family starts at a code 53 pair and ends before the seed points (98). */
    private fun hatchPattern(data: List<P>): List<CadHatchFamily> {
        // The family count is capped at 128, and a zero or missing count means no pattern lines.
        val lineCount = vi(data, 78, 0).coerceIn(0, 128)
        if (lineCount == 0) return emptyList()
        // Family search stops at the first code 98, so 53 values after the seed points are never
        // read as line starts.
        val end = data.indexOfFirst { it.code == 98 }.let { if (it < 0) data.size else it }
        // Only the first lineCount starts are used, and any extra code 53 pairs fall inside the
        // last family's range.
        val starts = (0 until end).filter { data[it].code == 53 }.take(lineCount)
        return starts.mapIndexedNotNull { index, from ->
            val to = starts.getOrElse(index + 1) { end }
            val line = data.subList(from, to)
            val angle = vd(line, 53, Double.NaN)
            val origin = Point2(vd(line, 43, 0.0), vd(line, 44, 0.0))
            val offset = Point2(vd(line, 45, 0.0), vd(line, 46, 0.0))
            // A family with no code 53 angle keeps the NaN default and is dropped here, along with
            // any non-finite origin or offset.
            if (!listOf(angle, origin.x, origin.y, offset.x, offset.y).all { it.isFinite() }) {
                return@mapIndexedNotNull null
            }
            val dashCount = vi(line, 79, 0).coerceIn(0, 1024)
            // The dash list can be shorter than code 79 says, because unparsable or non-finite
            // entries are removed after the count is applied.
            val dashes = vals(line, 49).take(dashCount).mapNotNull { value ->
                value.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
            }
            CadHatchFamily(Math.toRadians(angle), origin, offset, dashes)
        }
    }

    /** Adds one polyline per mesh face; the face list follows code 93 as a count and that many vertex indices. */
    private fun addMeshEdges(
        scene: CadScene,
        rec: List<P>,
        layer: String,
        color: Int?,
        handle: String,
        t: Transform,
        style: CadEntityStyle,
    ) {
        val vertices = pairedPoints(rec, 10, 20)
        if (vertices.size < 2) return
        // Face data is read only after the first code 93, and a record without one yields no
        // faces.
        val start = rec.indexOfFirst { it.code == 93 }
        if (start < 0) return
        val indices = ArrayList<Int>()
        for (i in start + 1 until rec.size) {
            val p = rec[i]
            // Reading stops at code 94 or 95, or at the next code 90 once more than five million
            // indices are held.
            if (p.code == 94 || p.code == 95 || p.code == 90 && indices.size > 5_000_000) break
            if (p.code == 90) {
                p.value.trim().toIntOrNull()?.let { indices.add(it) }
            }
        }
        var added = 0
        var cursor = 0
        // The index list is a run of a count followed by that many vertex indices. For example,
        // [3, 0, 1, 2, 2, 4, 5] gives a triangle and then a two-point edge.
        while (cursor < indices.size) {
            val count = indices[cursor++]
            // A bad count or a truncated face stops all further parsing, and faces added so far
            // stay in the scene.
            if (count !in 2..10000 || cursor + count > indices.size) return
            val face = ArrayList<Point2>(count)
            repeat(count) {
                val index = indices[cursor++]
                // Out-of-range indices are skipped, so a face can end up with fewer points than
                // its count.
                if (index in vertices.indices) face.add(t.apply(vertices[index]))
            }
            if (face.size >= 2) {
                // Faces with three or more points are closed, and two-point faces stay open
                // segments.
                scene.entities.add(CadEntity.Polyline(layer, color, handle, face, face.size >= 3, style))
                added++
            }
            if (added > 2_000_000) return
        }
    }

    /**
     * Collects vertices in order: each code 10 starts a new vertex, and the 20 and 42 values that
     * follow fill its y and bulge. Unlike pairedPoints, it keeps vertices with bad coordinates as
     * NaN, so points and bulges stay index-aligned. A 20 or 42 value that comes before any 10 is
     * ignored.
     */
    private fun lwVertices(rec: List<P>): Pair<List<Point2>, List<Double>> {
        val raws = ArrayList<LwRaw>()
        var current: LwRaw? = null
        for (p in rec) {
            when (p.code) {
                10 -> {
                    current = LwRaw(p.value.trim().toDoubleOrNull() ?: Double.NaN)
                    raws.add(current)
                }
                20 -> current?.y = p.value.trim().toDoubleOrNull()
                42 -> current?.bulge = p.value.trim().toDoubleOrNull() ?: 0.0
            }
        }
        val points = ArrayList<Point2>(raws.size)
        val bulges = ArrayList<Double>(raws.size)
        for (raw in raws) {
            points.add(Point2(raw.x, raw.y ?: Double.NaN))
            bulges.add(raw.bulge)
        }
        return points to bulges
    }

    /** Pairs each x value with the next y value; a y without a preceding x is dropped. */
    private fun pairedPoints(rec: List<P>, xCode: Int, yCode: Int): List<Point2> {
        val points = ArrayList<Point2>()
        var x: Double? = null
        for (p in rec) {
            when (p.code) {
                xCode -> x = p.value.trim().toDoubleOrNull()
                yCode -> {
                    val y = p.value.trim().toDoubleOrNull()
                    if (x != null && y != null && x.isFinite() && y.isFinite()) {
                        points.add(Point2(x, y))
                    }
                    // Clearing x means each x is used at most once. A second y in a row is
                    // dropped, and an x that is never followed by a y is overwritten.
                    x = null
                }
            }
        }
        return points
    }

    /** Samples a rational B-spline; falls back to the fit points, then the control points. */
    private fun sampleSpline(rec: List<P>, hatchEdge: Boolean = false): List<Point2> {
        val control = pairedPoints(rec, 10, 20)
        val fit = pairedPoints(rec, 11, 21)
        // Hatch spline edges store degree under 94 and weights under 42, whereas standalone
        // splines use 71 and 41. The degree is kept within 1..12.
        val degree = vi(rec, if (hatchEdge) 94 else 71, 3).coerceIn(1, 12)
        val knots = vals(rec, 40).mapNotNull { it.trim().toDoubleOrNull() }
        val weightValues = vals(rec, if (hatchEdge) 42 else 41).mapNotNull { it.trim().toDoubleOrNull() }
        // Evaluation needs n + p + 1 knots. For example, 4 control points at degree 3 need 8
        // knots, or the code falls back.
        if (control.size >= degree + 1 && knots.size >= control.size + degree + 1) {
            val weights = DoubleArray(control.size) { i ->
                weightValues.getOrNull(i)?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
            }
            // The valid parameter range is knots[p] to knots[n]. With 4 points at degree 3 that is
            // knots[3] to knots[4].
            val low = knots.getOrNull(degree) ?: return control
            val high = knots.getOrNull(control.size) ?: return control

            // Cox-de Boor evaluation at parameter t.
            fun eval(t: Double): Point2? {
                val n = control.size
                var basis = DoubleArray(n)
                // The half-open spans [a, b) never contain the end parameter, so the basis there
                // is set directly to the last control point.
                if (abs(t - high) <= 1e-12) {
                    basis[n - 1] = 1.0
                } else {
                    for (i in 0 until n) {
                        val a = knots.getOrNull(i) ?: continue
                        val b = knots.getOrNull(i + 1) ?: continue
                        if (t >= a && t < b) basis[i] = 1.0
                    }
                }
                // Each pass raises the basis degree by one. Zero-length knot spans contribute
                // nothing instead of dividing by zero.
                for (k in 1..degree) {
                    val next = DoubleArray(n)
                    for (i in 0 until n) {
                        val left = (knots.getOrNull(i + k) ?: 0.0) - (knots.getOrNull(i) ?: 0.0)
                        val right = (knots.getOrNull(i + k + 1) ?: 0.0) - (knots.getOrNull(i + 1) ?: 0.0)
                        next[i] = (if (abs(left) > 1e-15) (t - knots[i]) / left * basis[i] else 0.0) +
                            (if (i + 1 < n && abs(right) > 1e-15) (knots[i + k + 1] - t) / right * basis[i + 1] else 0.0)
                    }
                    basis = next
                }
                var x = 0.0
                var y = 0.0
                var sum = 0.0
                for (i in 0 until n) {
                    val w = basis[i] * weights[i]
                    x += control[i].x * w
                    y += control[i].y * w
                    sum += w
                }
                // A weighted sum near zero gives no point, and that sample is skipped.
                return if (abs(sum) > 1e-15) Point2(x / sum, y / sum) else null
            }

            if (low.isFinite() && high.isFinite() && high > low) {
                // The code takes ten samples per control point, bounded to 24..320.
                val samples = (control.size * 10).coerceIn(24, 320)
                val out = ArrayList<Point2>(samples + 1)
                for (i in 0..samples) {
                    // The last sample uses high exactly, so rounding cannot leave the curve short
                    // of its end.
                    val t = if (i == samples) high else (high - low) * i / samples + low
                    eval(t)?.let { out.add(it) }
                }
                if (out.size >= 2) return out
            }
        }
        // Fit points are used when there are at least two of them. Otherwise the raw control
        // points are returned, which can be empty or a single point.
        return if (fit.size < 2) control else fit
    }

    /*
     * Reads DXF drawings as a stream of group-code/value pairs and gives helpers that interpret
     * records built from those pairs. Text and binary input each have a reader, and both return every
     * value as a string so the code that consumes them sees the same pair shape. Each reader holds one
     * pushed-back pair, so a caller can read one pair ahead and hand it back to be returned by the
     * next call. The helpers search a record by group code, decode MTEXT-style formatting, tell paper
     * space from model space, resolve transparency and turn bulged polyline segments into arc points.
     */

    /**
     * Holds a base point and its records, each an ordered list of pairs as the readers return
     * them.
     */
    private data class Block(val base: Point2, val records: List<List<P>>)

    private class AsciiPairReader(input: InputStream, charset: Charset) : PairReader {
        /**
         * Uses a 256 KiB buffer, since DXF text puts every code and every value on its own line.
         */
        private val reader = BufferedReader(InputStreamReader(input, charset), 262144)
        private var pushed: P? = null
        override var pairCount: Long = 0L
            private set

        /**
         * A pushed pair is returned first; otherwise a code line is read and then its value line,
         * and the stream ending before the value also ends the reading with null.
         */
        override fun next(): P? {
            pushed?.let {
                pushed = null
                return it
            }
            while (true) {
                val line = reader.readLine() ?: return null
                // Lines that are not a group code are skipped.
                val code = line.trim().toIntOrNull() ?: continue
                val value = reader.readLine() ?: return null
                pairCount++
                return P(code, value.trimEnd())
            }
        }

        override fun push(pair: P) {
            // The pushback holds a single slot, so a second push with no next in between throws
            // IllegalStateException.
            check(pushed == null) { "DXF parser pushback overflow" }
            pushed = pair
        }

        override fun close() = reader.close()
    }

    private class BinaryPairReader(
        private val input: BufferedInputStream,
        private val wideCodes: Boolean,
    ) : PairReader {
        private var pushed: P? = null
        private var acadVerPending = false
        private var utf8Strings = false
        override var pairCount: Long = 0L
            private set

        override fun next(): P? {
            pushed?.let {
                pushed = null
                return it
            }
            val firstByte = input.read()
            // End of stream at the start of a pair is a normal end, but an end partway through a
            // pair throws EOFException.
            if (firstByte < 0) return null
            // With wide codes every code is two little-endian bytes, so bytes 0xE8 0x03 give 1000;
            // otherwise a first byte of 255 marks a 16-bit code that follows.
            val code =
                if (wideCodes) {
                    val second = input.read()
                    if (second < 0) throw EOFException("Code de groupe Binary DXF tronqué")
                    firstByte or (second shl 8)
                } else if (firstByte == 255) {
                    readU16()
                } else {
                    firstByte
                }
            val value = readValue(code)
            if (code == 1 && acadVerPending) utf8Strings = (value.trim().uppercase(Locale.ROOT).removePrefix("AC").toIntOrNull() ?: 0) >= 1021
            acadVerPending = code == 9 && value.trim().equals("\$ACADVER", true)
            pairCount++
            return P(code, value)
        }

        override fun push(pair: P) {
            check(pushed == null) { "DXF parser pushback overflow" }
            pushed = pair
        }

        override fun close() = input.close()

        private fun readByte(): Int = input.read().takeIf { it >= 0 } ?: throw EOFException("Binary DXF tronqué")
        private fun readU16(): Int = readByte() or (readByte() shl 8)
        private fun readI16(): Short = readU16().toShort()
        /**
         * Little-endian: bytes 01 00 00 00 give 1, and the top byte shifted by 24 sets the sign.
         */
        private fun readI32(): Int = readByte() or (readByte() shl 8) or (readByte() shl 16) or (readByte() shl 24)
        /**
         * Each byte is widened to Long before the shift, so bytes 4 to 7 land in the high 32 bits.
         */
        private fun readI64(): Long = (0 until 8).fold(0L) { acc, index -> acc or (readByte().toLong() shl (index * 8)) }
        /**
         * The eight bytes are taken as the IEEE 754 bit pattern of the double.
         */
        private fun readDouble(): Double = Double.fromBits(readI64())

        private fun readCString(): String {
            val bytes = ByteArrayOutputStream(64)
            while (true) {
                val value = readByte()
                if (value == 0) break
                // A string with no terminator in its first 1,048,576 bytes is rejected, which
                // bounds memory on corrupt input.
                if (bytes.size() >= 1_048_576) throw IllegalArgumentException("Chaîne Binary DXF anormalement longue")
                bytes.write(value)
            }
            // Uses UTF-8 for version 2007 or later; otherwise windows-1252, falling back to
            // ISO-8859-1 if the platform lacks it.
            val dxfCharset = if (utf8Strings) Charsets.UTF_8 else runCatching { Charset.forName("windows-1252") }.getOrDefault(Charsets.ISO_8859_1)
            return String(bytes.toByteArray(), dxfCharset)
        }

        private fun readBinaryChunk(): String {
            // A length byte is followed by that many bytes, each written as two lowercase hex
            // digits, so 0x0A 0xFF becomes "0aff".
            val length = readByte().coerceIn(0, 255)
            return buildString(length * 2) {
                repeat(length) { append(readByte().toString(16).padStart(2, '0')) }
            }
        }

        /**
         * The group code alone fixes the width and type of the binary value, so a code outside
         * these ranges cannot be skipped and ends the read with an exception.
         */
        private fun readValue(code: Int): String =
            when (code) {
                in 0..9, 100, 102, 105, in 300..309, in 320..369, in 390..399, in 410..419, in 430..439,
                in 470..479, 999, in 1000..1003, in 1005..1009,
                -> {
                    readCString()
                }

                in 10..59, in 110..149, in 210..239, in 460..469, in 1010..1059,
                -> {
                    readDouble().toString()
                }

                in 60..79, in 170..179, in 270..289, in 370..389, in 400..409, in 1060..1070,
                -> {
                    readI16().toString()
                }

                in 90..99, in 420..459, 1071,
                -> {
                    readI32().toString()
                }

                in 160..169,
                -> {
                    readI64().toString()
                }

                in 290..299,
                -> {
                    // Any nonzero byte is read as "1".
                    if (readByte() != 0) "1" else "0"
                }

                in 310..319, 1004,
                -> {
                    readBinaryChunk()
                }

                else -> {
                    throw IllegalArgumentException(
                        "Code de groupe Binary DXF non pris en charge: $code",
                    )
                }
            }
    }

    /**
     * Order matters: \U+ escapes and %% codes are replaced before formatting codes are stripped.
     * For example "{\Farial;Hi\P%%c10}" becomes "{\Farial;Hi\n⌀10}", then "{Hi\n⌀10}" once \F is
     * removed, then "Hi\n⌀10" once braces are dropped.
     */
    private fun decodeDxfText(raw: String): String {
        var out = raw
        out = Regex("""\\U\+([0-9A-Fa-f]{4})""").replace(out) {
            it.groupValues[1].toIntOrNull(16)?.toChar()?.toString().orEmpty()
        }
        out = out.replace("%%d", "°", ignoreCase = true)
            .replace("%%p", "±", ignoreCase = true)
            .replace("%%c", "⌀", ignoreCase = true)
            .replace("\\P", "\n")
            .replace("\\~", " ")
        // A stacked fraction such as \S1#2; becomes 1/2.
        out = Regex("""\\S([^;]+);""").replace(out) {
            it.groupValues[1].replace("#", "/").replace("^", "/")
        }
        out = Regex("""\\[AaCcFfHhQqTtWw][^;\\]*;""").replace(out, "")
        out = Regex("""\\[LlOoKk]""").replace(out, "")
        out = out.replace("{", "").replace("}", "")
        return out.trim()
    }

    /**
     * An empty layout name counts as model space, so only group 67 set to 1 or a named non-model
     * layout marks paper space.
     */
    private fun isPaperSpaceRecord(record: List<P>): Boolean {
        if (vi(record, 67, 0) == 1) return true
        val layoutName = v(record, 410).trim()
        return layoutName.isNotEmpty() &&
            !layoutName.equals("Model", ignoreCase = true) &&
            !layoutName.equals("Model_Space", ignoreCase = true) &&
            !layoutName.equals("*Model_Space", ignoreCase = true)
    }

    // The flag bits of the raw value choose the inherited alpha, the alpha in the low byte, or the layer alpha.
    private fun dxfTransparencyAlpha(
        rawTransparency: Int?,
        inheritedAlpha: Int,
        layerAlpha: Int,
    ): Int {
        if (rawTransparency == null) return layerAlpha.coerceIn(0, 255)
        // For example 0x020000C0 masks to 0x02000000, so the alpha is 0xC0, that is 192.
        return when (rawTransparency and 0x03000000) {
            0x02000000 -> (rawTransparency and 0x000000FF).coerceIn(0, 255)
            0x01000000 -> inheritedAlpha.coerceIn(0, 255)
            else -> layerAlpha.coerceIn(0, 255)
        }
    }

    /**
     * Each code 10 moves to the next vertex, but never past vertexCount - 1, and each code 42 sets
     * the bulge of the latest vertex. A 42 that comes before any 10 is dropped, and vertices
     * missing a 42 keep 0.0.
     */
    private fun alignedBulges(record: List<P>, vertexCount: Int): List<Double> {
        if (vertexCount <= 0) return emptyList()
        val out = MutableList(vertexCount) { 0.0 }
        var vertexIndex = -1
        record.forEach { pair ->
            when (pair.code) {
                10 -> {
                    val next = vertexIndex + 1
                    if (next < vertexCount) {
                        vertexIndex = next
                    }
                }

                42 -> if (vertexIndex in out.indices) {
                    out[vertexIndex] = pair.value.trim().toDoubleOrNull() ?: 0.0
                }
            }
        }
        return out
    }

    // Replaces each bulged segment by points along its arc.
    private fun expandBulges(
        points: List<Point2>,
        bulges: List<Double>,
        closed: Boolean,
    ): List<Point2> {
        // Fewer than two points have no segment, so they are returned unchanged.
        if (points.size < 2) return points
        val out = ArrayList<Point2>(points.size * 2)
        // A closed outline gets one more segment, from the last point back to the first, through
        // the modulo below.
        val segmentCount = if (closed) points.size else points.size - 1
        for (index in 0 until segmentCount) {
            val start = points[index]
            val end = points[(index + 1) % points.size]
            // The start point is added once, and each segment then adds only its end, so shared
            // vertices appear once.
            if (out.isEmpty()) out += start
            if (
                !start.x.isFinite() ||
                !start.y.isFinite() ||
                !end.x.isFinite() ||
                !end.y.isFinite()
            ) {
                out += end
                continue
            }
            // A bulge near zero or a near-zero chord gives a straight segment.
            val bulge = bulges.getOrNull(index) ?: 0.0
            val chord = hypot(end.x - start.x, end.y - start.y)
            if (abs(bulge) < 1e-10 || chord < 1e-12) {
                out += end
                continue
            }
            // The bulge is the tangent of a quarter of the included angle, so a bulge of 1 gives
            // π, a half circle, and its sign gives the turn direction.
            val includedAngle = 4.0 * atan(bulge)
            val midX = (start.x + end.x) / 2.0
            val midY = (start.y + end.y) / 2.0
            val normalX = -(end.y - start.y) / chord
            val normalY = (end.x - start.x) / chord
            // Signed distance from the chord midpoint to the centre along the left normal: a bulge
            // of 1 gives 0, so the centre lies on the midpoint.
            val sagitta = chord * (1.0 - bulge * bulge) / (4.0 * bulge)
            val centerX = midX + normalX * sagitta
            val centerY = midY + normalY * sagitta
            val radius = hypot(start.x - centerX, start.y - centerY)
            val startAngle = atan2(start.y - centerY, start.x - centerX)
            // One step per 10 degrees, kept between 4 and 64: a half circle gets 18 steps, and a
            // very shallow arc still gets 4.
            val segments =
                ceil(
                    kotlin.math.abs(includedAngle) / (PI / 18.0),
                ).toInt().coerceIn(4, 64)
            for (step in 1..segments) {
                val angle = startAngle + includedAngle * step / segments
                out += Point2(
                    centerX + cos(angle) * radius,
                    centerY + sin(angle) * radius,
                )
            }
        }
        return out
    }

    /**
     * Infinity fails the MAX_VALUE test and NaN fails every comparison, so only finite values
     * pass.
     */
    private fun hasFinite(record: List<P>, xCode: Int, yCode: Int): Boolean {
        val x = v(record, xCode).trim().toDoubleOrNull()
        val y = v(record, yCode).trim().toDoubleOrNull()
        return x != null && y != null && abs(x) <= Double.MAX_VALUE &&
            abs(y) <= Double.MAX_VALUE
    }

    /**
     * Returns every value for the code, in record order.
     */
    private fun vals(record: List<P>, code: Int): List<String> =
        record.filter { it.code == code }.map { it.value }

    /**
     * When a code repeats, the last one wins.
     */
    private fun v(record: List<P>, code: Int, fallback: String = ""): String =
        record.lastOrNull { it.code == code }?.value ?: fallback

    private fun vi(record: List<P>, code: Int, fallback: Int): Int =
        v(record, code).trim().toIntOrNull() ?: fallback

    private fun vd(record: List<P>, code: Int, fallback: Double): Double =
        v(record, code).trim().toDoubleOrNull() ?: fallback

    /**
     * Gives a flat index into rows of recCap pairs: recCap 8, slot 2, pairIdx 3 gives 19.
     */
    private fun readEntityRecordIdx(recCap: Int, slot: Int, pairIdx: Int): Int =
        slot * recCap + pairIdx

    /*
     * Supporting types for turning DXF data into 2D geometry. They cover a byte-counting input stream,
     * 3D vector math, an object coordinate system that maps local coordinates to the XY plane, a
     * composable 2D affine transform for placed blocks, and group-code pairs read through a reader
     * that can push one pair back. No state is shared between these types.
     */

    private data class V3(val x: Double, val y: Double, val z: Double) {
        /**
         * Nested hypot computes the length without overflowing or underflowing the squared terms.
         */
        fun norm(): Double = hypot(hypot(x, y), z)
        /**
         * A length that is tiny, infinite or NaN cannot be divided by, so the unit Z axis is
         * returned instead.
         */
        fun normalized(): V3 =
            norm().let { n ->
                if (n > 1e-15 && n.isFinite()) {
                    V3(x / n, y / n, z / n)
                } else {
                    V3(0.0, 0.0, 1.0)
                }
            }

        fun cross(o: V3): V3 = V3(
            y * o.z - z * o.y,
            z * o.x - x * o.z,
            x * o.y - y * o.x,
        )
    }

    /** Object coordinate system given by its axes. */
    private data class Ocs(val xAxis: V3, val yAxis: V3, val normal: V3) {
        /**
         * Computes x·xAxis + y·yAxis + z·normal and keeps only its x and y components. With the
         * default axes, point(2.0, 3.0) gives (2.0, 3.0).
         */
        fun point(x: Double, y: Double, z: Double = 0.0): Point2 = Point2(
            xAxis.x * x + yAxis.x * y + normal.x * z,
            xAxis.y * x + yAxis.y * y + normal.y * z,
        )

        /**
         * Uses the same formula as point, with no origin term in either.
         */
        fun vector(x: Double, y: Double, z: Double = 0.0): Point2 = Point2(
            xAxis.x * x + yAxis.x * y + normal.x * z,
            xAxis.y * x + yAxis.y * y + normal.y * z,
        )

        /**
         * The normal counts as +Z when its x and y parts are within 1e-12 of zero.
         */
        fun isDefault(): Boolean =
            abs(normal.x) < 1e-12 && abs(normal.y) < 1e-12 &&
                normal.z > 0.999999999
    }

    /** Polyline vertex as read; y and bulge may be set later. */
    private data class LwRaw(val x: Double, var y: Double? = null, var bulge: Double = 0.0)

    private data class HatchBoundary(val flags: Int, val points: List<Point2>, val closed: Boolean)

    /** 2D affine transform; the default is the identity. */
    private data class Transform(
        val a: Double = 1.0,
        val b: Double = 0.0,
        val c: Double = 0.0,
        val d: Double = 1.0,
        val tx: Double = 0.0,
        val ty: Double = 0.0,
    ) {
        /**
         * (a, b) is the image of the x unit vector and (c, d) that of the y unit vector. A 90°
         * rotation (0, 1, -1, 0) maps (1, 0) to (0, 1).
         */
        fun apply(p: Point2): Point2 = Point2(a * p.x + c * p.y + tx, b * p.x + d * p.y + ty)
        fun vector(v: Point2): Point2 = Point2(a * v.x + c * v.y, b * v.x + d * v.y)
        fun scaleX(): Double = hypot(a, b)
        fun scaleY(): Double = hypot(c, d)
        fun rotationDeg(): Double = Math.toDegrees(atan2(b, a))
        fun determinant(): Double = a * d - b * c
        /**
         * Returns the average scale only if both axis lengths match and the axes are perpendicular
         * within tolerance. For example (2, 0, 0, 2) gives 2.0, while (2, 0, 0, 3) gives null.
         */
        fun uniformScaleOrNull(): Double? {
            val x = scaleX(); val y = scaleY(); val dot = a * c + b * d
            val tolerance = maxOf(1e-9, maxOf(x, y) * 1e-9)
            return if (x.isFinite() && y.isFinite() && abs(x - y) <= tolerance && abs(dot) <= tolerance * maxOf(1.0, x)) (x + y) / 2.0 else null
        }
        /**
         * The result applies n first and then this transform.
         */
        fun mul(n: Transform): Transform = Transform(
            a * n.a + c * n.b, b * n.a + d * n.b,
            a * n.c + c * n.d, b * n.c + d * n.d,
            a * n.tx + c * n.ty + tx, b * n.tx + d * n.ty + ty,
        )

        /**
         * Read right to left, a point minus base is scaled, offset by arrayOffset, rotated, moved
         * to ins, then mapped by this. With ins (10, 0), scale 1, 90° and base (1, 0), the point
         * (2, 0) goes to (10, 1).
         */
        fun combine(ins: Point2, xs: Double, ys: Double, rDeg: Double, base: Point2, arrayOffset: Point2 = Point2(0.0, 0.0)): Transform {
            val rr = Math.toRadians(rDeg); val cosR = cos(rr); val sinR = sin(rr)
            return mul(
                Transform(tx = ins.x, ty = ins.y)
                    .mul(Transform(cosR, sinR, -sinR, cosR))
                    .mul(Transform(tx = arrayOffset.x, ty = arrayOffset.y))
                    .mul(Transform(a = xs, d = ys))
                    .mul(Transform(tx = -base.x, ty = -base.y)),
            )
        }
    }

    /** A DXF group code and its value. */
    private data class P(val code: Int, val value: String)
}
