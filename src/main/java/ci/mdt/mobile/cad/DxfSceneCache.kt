/*
 * Caches a parsed CAD scene as a binary file next to its DXF source and reloads it while the
 * source looks unchanged. store writes the scene to a .tmp file and then moves it into place. load
 * checks the magic, the version and a source signature (length, modification time, sampled CRC),
 * then reads layers, linetypes, text styles, entities and optional native geometry in the same
 * fixed order store writes them. Each writer has a mirrored reader, so a field added on one side
 * must be added at the same position on the other. Any load failure deletes the cache file and
 * returns null; store failures are swallowed.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.nativecad.NativeCadGeometry
import ci.mdt.mobile.nativecad.NativeCadGeometryCache
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32
import kotlin.math.max
import kotlin.math.min

object DxfSceneCache {
    /**
     * Compared exactly on load; any other value makes load throw, which deletes the cache file.
     */
    private const val VERSION = 15
    /**
     * Written with writeString, so it is stored as a length-prefixed UTF-8 string, not as raw
     * bytes.
     */
    private const val MAGIC = "MDTCAD251"
    /**
     * These bounds go through checkedCount on every count read from disk, so a corrupt length
     * fails before a huge allocation.
     */
    private const val MAX_LAYERS = 100_000
    private const val MAX_ENTITIES = 20_000_000
    private const val MAX_POINTS_PER_ENTITY = 20_000_000
    private const val MAX_STRING_BYTES = 8 * 1024 * 1024
    /**
     * The 24 MiB cap in readGeometry allows only 6,291,456 floats, so that check is tighter than
     * this bound.
     */
    private const val MAX_GEOMETRY_FLOATS = 500_000_000
    private const val MAX_LINETYPES = 100_000
    private const val MAX_TEXT_STYLES = 100_000
    private const val MAX_PATTERN_ITEMS = 1_000_000

    /**
     * onProgress receives a progress value (4, 8 or 11 here) and a message. Returns null when
     * there is no usable cache.
     */
    fun load(source: File, onProgress: ((Int, String) -> Unit)? = null): CadScene? {
        val output = cacheFile(source)
        // A valid file needs at least the magic (4 + 9 bytes), the version and three longs, which
        // is 41 bytes, so anything under 32 bytes is rejected before the source is hashed.
        if (!output.isFile || output.length() < 32L) return null
        return try {
            onProgress?.invoke(4, "Ouverture de l'index DXF fidèle")
            // If the source is missing or unreadable this throws, and the catch below deletes the
            // cache.
            val signature = signature(source)
            DataInputStream(BufferedInputStream(output.inputStream(), 512 * 1024)).use { input ->
                check(readString(input) == MAGIC) { "Cache DXF incompatible" }
                check(input.readInt() == VERSION) { "Version cache DXF incompatible" }
                // Each check throws IllegalStateException on mismatch; the catch turns that into a
                // deleted cache and a null result.
                check(input.readLong() == signature.len) { "Cache DXF périmé" }
                check(input.readLong() == signature.mtime) { "Cache DXF périmé" }
                check(input.readLong() == signature.crc) { "Cache DXF périmé" }

                val globalScale = input.readDouble()
                val defaultLineweight = input.readInt()

                val layerCount = checkedCount(input.readInt(), MAX_LAYERS, "calques")
                val layers = LinkedHashMap<String, CadLayer>()
                for (index in 0 until layerCount) {
                    val name = readString(input)
                    // Kotlin evaluates named arguments in the order they are written, which is the
                    // stream read order, so reordering them breaks decoding. A duplicate name
                    // replaces the earlier value but keeps the first insertion position.
                    layers[name] = CadLayer(
                        name = name,
                        color = input.readInt(),
                        visible = input.readBoolean(),
                        aciColorIndex = input.readInt(),
                        trueColor = readNullableInt(input),
                        linetype = readString(input),
                        lineweight = input.readInt(),
                        transparencyRaw = readNullableInt(input),
                        resolvedAlpha = input.readInt(),
                        flags = input.readInt(),
                        plot = input.readBoolean(),
                        off = input.readBoolean(),
                        frozen = input.readBoolean(),
                        locked = input.readBoolean(),
                        sourceVisible = input.readBoolean(),
                    )
                }

                val linetypeCount = checkedCount(input.readInt(), MAX_LINETYPES, "types de ligne")
                val linetypes = LinkedHashMap<String, CadLinetype>()
                repeat(linetypeCount) {
                    val name = readString(input)
                    val description = readString(input)
                    val patternLength = input.readDouble()
                    // Each linetype's pattern length is bounded separately, so one corrupt count
                    // fails before the ArrayList is allocated.
                    val patternCount = checkedCount(input.readInt(), MAX_PATTERN_ITEMS, "motif linetype")
                    val pattern = ArrayList<Double>(patternCount)
                    repeat(patternCount) { pattern.add(input.readDouble()) }
                    linetypes[name] = CadLinetype(name, description, patternLength, pattern)
                }

                val textStyleCount = checkedCount(input.readInt(), MAX_TEXT_STYLES, "styles texte")
                val textStyles = LinkedHashMap<String, CadTextStyle>()
                repeat(textStyleCount) {
                    val name = readString(input)
                    textStyles[name] = CadTextStyle(
                        name = name,
                        flags = input.readInt(),
                        fixedHeight = input.readDouble(),
                        widthFactor = input.readDouble(),
                        obliqueDeg = input.readDouble(),
                        fontFile = readString(input),
                        bigFontFile = readString(input),
                    )
                }

                val entityCount = checkedCount(input.readInt(), MAX_ENTITIES, "entités")
                // Initial capacity is capped at 2,000,000 so a large valid count does not
                // preallocate 20M slots; the list grows past that as needed.
                val entities = ArrayList<CadEntity>(entityCount.coerceAtMost(2_000_000))
                for (index in 0 until entityCount) {
                    // Kind codes 1 to 7 must match the bytes written by store; any other code
                    // aborts the load.
                    val kind = input.readUnsignedByte()
                    val layer = readString(input)
                    val color = readNullableInt(input)
                    val handle = readString(input)
                    val style = readEntityStyle(input)
                    val entity = when (kind) {
                        // Arguments are read left to right: start point, then end point, as store
                        // writes a then b.
                        1 -> CadEntity.Line(layer, color, handle, point(input), point(input), style)
                        2 -> CadEntity.Point(layer, color, handle, point(input), style)
                        3 -> CadEntity.ConstructionLine(
                            layer = layer,
                            color = color,
                            handle = handle,
                            origin = point(input),
                            direction = point(input),
                            bidirectional = input.readBoolean(),
                            style = style,
                        )
                        4 -> {
                            // The vertex count comes before the vertices, and the closed flag
                            // follows them.
                            val pointCount = checkedCount(input.readInt(), MAX_POINTS_PER_ENTITY, "sommets")
                            val points = ArrayList<Point2>(pointCount)
                            repeat(pointCount) { points.add(point(input)) }
                            CadEntity.Polyline(layer, color, handle, points, input.readBoolean(), style)
                        }
                        5 -> CadEntity.Circle(layer, color, handle, point(input), input.readDouble(), style)
                        6 -> CadEntity.Arc(
                            layer = layer,
                            color = color,
                            handle = handle,
                            c = point(input),
                            r = input.readDouble(),
                            startDeg = input.readDouble(),
                            endDeg = input.readDouble(),
                            style = style,
                        )
                        7 -> CadEntity.Text(
                            layer = layer,
                            color = color,
                            handle = handle,
                            p = point(input),
                            text = readString(input),
                            height = input.readDouble(),
                            rotation = input.readDouble(),
                            style = style,
                            alignment = readTextAlignment(input),
                        )
                        else -> error("Type d'entité cache inconnu: $kind")
                    }
                    entities.add(entity)
                    // Reports once every 100,000 entities, always with the value 8.
                    if (index > 0 && index % 100_000 == 0) onProgress?.invoke(8, "Lecture de l'index DXF")
                }
                val scene = CadScene(layers, entities, linetypes, textStyles, globalScale, defaultLineweight)
                // The presence flag follows the last entity. readGeometry may still return null
                // when memory is short, and the scene then loads without geometry.
                val geometry = if (input.readBoolean()) readGeometry(input) else null
                onProgress?.invoke(11, "Indexation spatiale")
                scene.prepareGeometryCaches()
                // Geometry is registered for this scene instance only after prepareGeometryCaches
                // has run.
                geometry?.let { NativeCadGeometryCache.put(scene, it) }
                scene
            }
        } catch (_: Throwable) {
            // Catching Throwable also covers OutOfMemoryError. Deleting the file stops the next
            // load from retrying the same bad cache.
            runCatching { output.delete() }
            null
        }
    }

    /**
     * Writes the whole scene, or leaves no new cache if anything throws.
     */
    fun store(source: File, scene: CadScene) {
        try {
            val output = cacheFile(source)
            output.parentFile?.mkdirs()
            // Writing to a sibling .tmp file first means a failed write never replaces an existing
            // good cache.
            val temporary = File(output.parentFile, "${output.name}.tmp")
            val signature = signature(source)
            // Geometry is stored only if it has no text and its records fit in 24 MiB at 4 bytes
            // per float, which is the same cap readGeometry enforces.
            val geometry = NativeCadGeometryCache.peek(scene)
                ?.takeIf { !it.includesText && it.records.size * 4L <= 24L * 1024L * 1024L }
            DataOutputStream(BufferedOutputStream(temporary.outputStream(), 1_048_576)).use { out ->
                writeString(out, MAGIC)
                out.writeInt(VERSION)
                out.writeLong(signature.len)
                out.writeLong(signature.mtime)
                out.writeLong(signature.crc)
                out.writeDouble(scene.globalLinetypeScale)
                out.writeInt(scene.defaultLineweight)
                out.writeInt(scene.layers.size)
                scene.layers.values.forEach { layer ->
                    writeString(out, layer.name)
                    out.writeInt(layer.color)
                    out.writeBoolean(layer.visible)
                    out.writeInt(layer.aciColorIndex)
                    writeNullableInt(out, layer.trueColor)
                    writeString(out, layer.linetype)
                    out.writeInt(layer.lineweight)
                    writeNullableInt(out, layer.transparencyRaw)
                    out.writeInt(layer.resolvedAlpha)
                    out.writeInt(layer.flags)
                    out.writeBoolean(layer.plot)
                    out.writeBoolean(layer.off)
                    out.writeBoolean(layer.frozen)
                    out.writeBoolean(layer.locked)
                    out.writeBoolean(layer.sourceVisible)
                }
                out.writeInt(scene.linetypes.size)
                scene.linetypes.values.forEach { linetype ->
                    writeString(out, linetype.name)
                    writeString(out, linetype.description)
                    out.writeDouble(linetype.patternLength)
                    out.writeInt(linetype.pattern.size)
                    linetype.pattern.forEach { out.writeDouble(it) }
                }
                out.writeInt(scene.textStyles.size)
                scene.textStyles.values.forEach { style ->
                    writeString(out, style.name)
                    out.writeInt(style.flags)
                    out.writeDouble(style.fixedHeight)
                    out.writeDouble(style.widthFactor)
                    out.writeDouble(style.obliqueDeg)
                    writeString(out, style.fontFile)
                    writeString(out, style.bigFontFile)
                }
                // Entities are written in list order with the same kind bytes that load switches
                // on.
                out.writeInt(scene.entities.size)
                scene.entities.forEach { entity ->
                    when (entity) {
                        is CadEntity.Line -> { out.writeByte(1); header(out, entity); point(out, entity.a); point(out, entity.b) }
                        is CadEntity.Point -> { out.writeByte(2); header(out, entity); point(out, entity.p) }
                        is CadEntity.ConstructionLine -> {
                            out.writeByte(3); header(out, entity); point(out, entity.origin); point(out, entity.direction); out.writeBoolean(entity.bidirectional)
                        }
                        is CadEntity.Polyline -> {
                            // Order: count, vertices, closed flag, matching the reader for kind 4.
                            out.writeByte(4); header(out, entity); out.writeInt(entity.points.size); entity.points.forEach { point(out, it) }; out.writeBoolean(entity.closed)
                        }
                        is CadEntity.Circle -> { out.writeByte(5); header(out, entity); point(out, entity.c); out.writeDouble(entity.r) }
                        is CadEntity.Arc -> {
                            out.writeByte(6); header(out, entity); point(out, entity.c); out.writeDouble(entity.r); out.writeDouble(entity.startDeg); out.writeDouble(entity.endDeg)
                        }
                        is CadEntity.Text -> {
                            // Alignment goes last. Its ranges are not checked here, so an
                            // out-of-range value is written but makes load reject the whole cache.
                            out.writeByte(7); header(out, entity); point(out, entity.p); writeString(out, entity.text); out.writeDouble(entity.height); out.writeDouble(entity.rotation); writeTextAlignment(out, entity.alignment)
                        }
                    }
                }
                out.writeBoolean(geometry != null)
                geometry?.let { writeGeometry(out, it) }
            }
            // If the rename fails, for example because the target already exists on some
            // filesystems, the file is copied with overwrite and the temporary is removed.
            if (!temporary.renameTo(output)) {
                temporary.copyTo(output, overwrite = true)
                temporary.delete()
            }
        } catch (_: Throwable) {
            // Un échec d'écriture du cache est ignoré.
        }
    }

    private fun cacheFile(source: File): File {
        // A relative path with no parent falls back to the absolute parent directory. The cache
        // lives in a hidden subfolder beside the source.
        val directory = File(source.parentFile ?: source.absoluteFile.parentFile, ".mdt_dxf_index")
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "plan A+B.dxf" gives "plan_A_B.dxf.mdtcad". "a b.dxf" and "a_b.dxf"
        // therefore share one cache file, and the signature check tells them apart.
        val safeName = source.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(directory, "$safeName.mdtcad")
    }

    /**
     * Source length, modification time and sampled CRC; all three must match for a cache to load.
     */
    private data class Sig(val len: Long, val mtime: Long, val crc: Long)

    // CRC calculé sur le début, le milieu et la fin du fichier.
    private fun signature(file: File): Sig {
        val crc = CRC32()
        val len = file.length()
        RandomAccessFile(file, "r").use { r ->
            val b = ByteArray(64 * 1024)
            // Hashes up to n bytes from off; it stops early at end of file, so a file that shrinks
            // during hashing still yields a value.
            fun feed(off: Long, n: Int) {
                if (n <= 0) return
                r.seek(off)
                var left = n
                while (left > 0) {
                    val read = r.read(b, 0, min(b.size, left))
                    if (read <= 0) break
                    crc.update(b, 0, read)
                    left -= read
                }
            }
            // Worked example for len = 204,800: the head covers 0 to 65,535, the middle starts at
            // 102,400 − 32,768 = 69,632, and the tail starts at 139,264, each 65,536 bytes. For
            // len = 102,400 the middle is skipped and the tail overlaps the head. At 64 KiB or
            // less only the head is hashed, which is the whole file.
            feed(0L, min(len, 64L * 1024L).toInt())
            if (len > 128L * 1024L) feed(max(0L, len / 2 - 32L * 1024L), 64 * 1024)
            if (len > 64L * 1024L) feed(max(0L, len - 64L * 1024L), min(len, 64L * 1024L).toInt())
        }
        /**
         * Only the sampled windows feed the CRC, so edits elsewhere that keep the length and
         * timestamp leave the signature unchanged.
         */
        return Sig(len, file.lastModified(), crc.value)
    }

    /**
     * Accepts 0..max inclusive. An out-of-range value throws IllegalArgumentException, which load
     * catches.
     */
    private fun checkedCount(value: Int, max: Int, label: String): Int {
        if (value < 0 || value > max) throw IllegalArgumentException("Cache DXF corrompu ($label=$value)")
        return value
    }

    /**
     * Writes layer, color, handle, then style, which is the order load reads at the top of each
     * entity.
     */
    private fun header(out: DataOutputStream, e: CadEntity) {
        writeString(out, e.layer)
        writeNullableInt(out, e.color)
        writeString(out, e.handle)
        writeEntityStyle(out, e.style)
    }

    /**
     * Writes a presence flag, then horizontal, vertical and an optional local first point, each
     * with its own flag.
     */
    private fun writeTextAlignment(out: DataOutputStream, a: CadTextAlignment?) {
        out.writeBoolean(a != null)
        if (a != null) {
            out.writeInt(a.horizontal)
            out.writeInt(a.vertical)
            out.writeBoolean(a.firstPointLocal != null)
            a.firstPointLocal?.let { point(out, it) }
        }
    }

    private fun readTextAlignment(input: DataInputStream): CadTextAlignment? {
        if (!input.readBoolean()) return null
        val horizontal = input.readInt()
        val vertical = input.readInt()
        // Valid values are horizontal 0..5 and vertical 0..3; anything else aborts the load.
        require(horizontal in 0..5 && vertical in 0..3) { "Alignement texte invalide" }
        return CadTextAlignment(horizontal, vertical, if (input.readBoolean()) point(input) else null)
    }

    /**
     * Field order here must match the named-argument order in readEntityStyle exactly, since both
     * sides are purely positional.
     */
    private fun writeEntityStyle(out: DataOutputStream, s: CadEntityStyle) {
        writeString(out, s.sourceType); writeString(out, s.sourceLayer); writeString(out, s.ownerHandle)
        writeString(out, s.parentEntityType); writeString(out, s.parentHandle); writeString(out, s.parentBlockName)
        writeNullableInt(out, s.aciColorIndex); writeNullableInt(out, s.trueColor); writeString(out, s.colorName)
        writeString(out, s.linetype); writeString(out, s.resolvedLinetype); out.writeDouble(s.linetypeScale)
        writeNullableInt(out, s.lineweight); writeNullableInt(out, s.resolvedLineweight); writeNullableInt(out, s.transparencyRaw); writeNullableInt(out, s.resolvedAlpha)
        out.writeDouble(s.thickness); writeString(out, s.textStyle); out.writeDouble(s.textWidthFactor); out.writeDouble(s.textObliqueDeg)
    }

    private fun readEntityStyle(input: DataInputStream): CadEntityStyle = CadEntityStyle(
        sourceType = readString(input), sourceLayer = readString(input), ownerHandle = readString(input),
        parentEntityType = readString(input), parentHandle = readString(input), parentBlockName = readString(input),
        aciColorIndex = readNullableInt(input), trueColor = readNullableInt(input), colorName = readString(input),
        linetype = readString(input), resolvedLinetype = readString(input), linetypeScale = input.readDouble(),
        lineweight = readNullableInt(input), resolvedLineweight = readNullableInt(input),
        transparencyRaw = readNullableInt(input), resolvedAlpha = readNullableInt(input),
        thickness = input.readDouble(), textStyle = readString(input), textWidthFactor = input.readDouble(), textObliqueDeg = input.readDouble(),
    )

    /**
     * Encoded as a boolean presence flag followed by the int only when it is non-null.
     */
    private fun writeNullableInt(out: DataOutputStream, value: Int?) { out.writeBoolean(value != null); value?.let { out.writeInt(it) } }
    private fun readNullableInt(input: DataInputStream): Int? = if (input.readBoolean()) input.readInt() else null
    private fun point(out: DataOutputStream, p: Point2) { out.writeDouble(p.x); out.writeDouble(p.y) }
    private fun point(input: DataInputStream): Point2 = Point2(input.readDouble(), input.readDouble())
    /**
     * Uses a 4-byte length prefix instead of writeUTF, which would be limited to 65,535 bytes.
     * Strings over 8 MiB throw, and store then writes no cache.
     */
    private fun writeString(out: DataOutputStream, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_STRING_BYTES) { "Texte DXF trop volumineux pour le cache." }
        out.writeInt(bytes.size); out.write(bytes)
    }
    private fun readString(input: DataInputStream): String {
        // The length is validated before the buffer is allocated; readFully throws if the stream
        // ends early.
        val bytes = ByteArray(checkedCount(input.readInt(), MAX_STRING_BYTES, "octets texte"))
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Layout: origin, segment count, text flag, layer names, then the raw float records.
     */
    private fun writeGeometry(out: DataOutputStream, g: NativeCadGeometry) {
        out.writeDouble(g.originX); out.writeDouble(g.originY); out.writeInt(g.segmentCount); out.writeBoolean(g.includesText)
        out.writeInt(g.layerNames.size); g.layerNames.forEach { writeString(out, it) }
        out.writeInt(g.records.size); g.records.forEach { out.writeFloat(it) }
    }

    private fun readGeometry(input: DataInputStream): NativeCadGeometry? {
        // A negative segment count becomes 0, so only an empty record array can pass the size
        // check below.
        val originX = input.readDouble(); val originY = input.readDouble(); val segmentCount = input.readInt().coerceAtLeast(0)
        val includesText = input.readBoolean()
        val layerCount = checkedCount(input.readInt(), MAX_LAYERS, "calques géométrie")
        val layerNames = ArrayList<String>(layerCount)
        repeat(layerCount) { layerNames.add(readString(input)) }
        val floatCount = checkedCount(input.readInt(), MAX_GEOMETRY_FLOATS, "floats géométrie")
        // Each segment takes 13 floats, e.g. 1,000 segments need exactly 13,000 floats, which is
        // 52,000 bytes.
        require(floatCount.toLong() == segmentCount.toLong() * 13L) { "Géométrie de cache incompatible" }
        val expectedBytes = floatCount.toLong() * 4L
        val runtime = Runtime.getRuntime()
        val used = (runtime.totalMemory() - runtime.freeMemory()).coerceAtLeast(0L)
        val available = (runtime.maxMemory() - used).coerceAtLeast(0L)
        // Returns null without reading the floats when the data exceeds 24 MiB, or when it plus a
        // 16 MiB margin exceeds half the free heap. For example, with 60 MiB available, 20 MiB +
        // 16 MiB = 36 MiB is more than 30 MiB, so the geometry is skipped.
        if (expectedBytes > 24L * 1024L * 1024L || expectedBytes + 16L * 1024L * 1024L > available / 2L) return null
        val records = FloatArray(floatCount) { input.readFloat() }
        return NativeCadGeometry(originX, originY, records, layerNames, segmentCount, includesText)
    }
}
