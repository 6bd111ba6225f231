/*
 * Writes a CadScene as DXF, and builds DWG, PDF and KML exports from a DXF it writes first. Each
 * export writes to hidden work files, checks the result and hands it to
 * CadExportValidation.publish or, for the PDF, to DxfPdfEngine. Each export's finally block
 * deletes its work files whether it succeeds or fails. For each DXF, a DxfDocument settles layer,
 * linetype and style names and allocates handles when it is built. Its header, tables, blocks and
 * entities are then written in that order through a pair callback, which first goes through
 * pairWriter and then through writeDxfPair.
 */
package ci.mdt.mobile.cad

import android.content.Context
import ci.mdt.mobile.geo.UtmCoordinateHint
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.templates.DxfPdfEngine
import java.io.BufferedWriter
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enregistre une scène CAO en DXF (R12 ASCII, ou DXF structuré R14 à 2007), DWG (LibreDWG dans
 * le service isolé), KML et PDF. Chaque fichier est construit à côté de sa cible, contrôlé, puis
 * publié d'un seul bloc.
 */
object CadSaveAsEngine {
    enum class Format(val extension: String, val label: String) {
        DXF("dxf", "DXF"),
        DWG("dwg", "DWG"),
        KML("kml", "KML"),
        PDF("pdf", "PDF"),
    }

    /** Versions écrites, de la plus ancienne à la plus récente ; acadVersion est la valeur de $ACADVER. */
    enum class DxfVersion(val acadVersion: String, val label: String) {
        /**
         * Entries are declared oldest first, and their acadVersion strings have equal length and
         * grow with the version, so both the ordinal tests such as version >= R2004 and the string
         * test in suggestedDxfVersion follow age.
         */
        R12("AC1009", "DXF R12"),
        R14("AC1014", "DXF R14"),
        R2000("AC1015", "DXF 2000"),
        R2004("AC1018", "DXF 2004"),
        R2007("AC1021", "DXF 2007"),
    }

    /**
     * This is the charset of every DXF writer; writeDxfPair escapes any character it cannot encode
     * before the text reaches the writer.
     */
    private val WINDOWS_1252: Charset = Charset.forName("windows-1252")

    /**
     * R12 gets the flat ASCII layout; every later version gets the structured one with handles and
     * subclasses. geographicAnchor is passed on as paperSizeMm, so a non-null value adds the paper
     * layout and its viewport; the R12 writer does not receive it. The writer buffer is 256 KiB (1
     * shl 18).
     */
    fun exportDxf(
        scene: CadScene,
        file: File,
        version: DxfVersion,
        coordinateDecimals: Int? = null,
        geographicAnchor: Pair<Int, Int>? = null,
    ): File {
        val staged = staged(file, "dxf")
        try {
            // Text is written in windows-1252 with \U+XXXX escapes; validateAndRepair moves AC1021 to
            // UTF-8 and adds the header variables the version expects.
            staged.bufferedWriter(WINDOWS_1252, 1 shl 18).use { out ->
                if (version == DxfVersion.R12) exportLegacyAsciiDxf(scene, out, coordinateDecimals)
                else writeStructuredDxf(scene, out, version, coordinateDecimals, geographicAnchor)
            }
            // Repair runs only after use has closed the writer, and the completeness check runs on
            // the repaired file. A failing require throws before publish, and the finally block
            // still removes the work file.
            AutoCadDxfCompat.validateAndRepair(staged)
            require(CadExportValidation.completeDxf(staged)) { "Le DXF exporté est incomplet." }
            return CadExportValidation.publish(staged, file)
        } finally {
            staged.delete()
        }
    }

    /**
     * With preserveOriginalDxfGeometry, a source DXF already in the requested version is copied
     * as it is (after the AutoCAD repair); otherwise the scene is written in that version.
     */
    fun exportCompatibleDxf(
        context: Context,
        scene: CadScene,
        outFile: File,
        requestedVersion: DxfVersion,
        sourceDxf: File?,
        preserveOriginalDxfGeometry: Boolean,
    ): File {
        // The source is reused only when all conditions hold: the flag is set, it is an existing
        // .dxf file (extension compared ignoring case), and its $ACADVER equals the requested
        // code. For example, an AC1015 source requested as R2004 is not reused, and the scene is
        // written instead.
        val source = sourceDxf?.takeIf {
            preserveOriginalDxfGeometry && it.isFile && it.extension.equals("dxf", true) &&
                acadVersion(it) == requestedVersion.acadVersion
        } ?: return exportDxf(scene, outFile, requestedVersion)
        val staged = staged(outFile, "dxf")
        try {
            // The repair works on the copy, so the source file is left unchanged.
            source.copyTo(staged, overwrite = true)
            AutoCadDxfCompat.validateAndRepair(staged)
            // A source that AutoCAD would not open whole is replaced by the written scene.
            if (!CadExportValidation.completeDxf(staged)) return exportDxf(scene, outFile, requestedVersion)
            return CadExportValidation.publish(staged, outFile)
        } finally {
            staged.delete()
        }
    }

    /**
     * The DWG is made by LibreDWG in DwgConversionService from a DXF 2000 (AC1015), read back and
     * compared with it before it replaces out. A source DXF, when given, supplies the geometry.
     */
    suspend fun exportDwg(context: Context, scene: CadScene, out: File, sourceDxf: File? = null): File {
        // The DXF files stay in the cache, where the decoder's index of them does no harm.
        val work = File(context.cacheDir, "mdt_dwg_export").apply { mkdirs() }
        // The nanoTime stem gives each call its own work DXF and read-back names inside the shared
        // cache folder.
        val stem = System.nanoTime().toString()
        val dxf = File(work, "$stem.dxf")
        val check = File(work, "${stem}_relu.dxf")
        // Only the DWG is staged beside out, because it is the file that gets published.
        val dwg = staged(out, "dwg")
        try {
            withContext(Dispatchers.IO) {
                // A readable source DXF is decoded and written again as R2000 rather than passed
                // on. In both cases, the converter receives a file produced by exportDxf.
                val drawing = sourceDxf?.takeIf { it.isFile && it.extension.equals("dxf", true) }
                    ?.let { DxfSceneDecoder.read(it) } ?: scene
                exportDxf(drawing, dxf, DxfVersion.R2000)
            }
            // The second conversion turns the new DWG back into a DXF, so its geometry can be
            // compared with the DXF it came from.
            DwgIsolatedNativeDecoder.convertDxfToDwg(context, dxf, dwg)
            DwgIsolatedNativeDecoder.convertDwgToDxf(context, dwg, check)
            return withContext(Dispatchers.IO) {
                // Both files are read by the same decoder, and sameGeometry runs before publish,
                // so the DWG is handed over only once the comparison has completed.
                CadExportValidation.sameGeometry(DxfSceneDecoder.read(dxf), DxfSceneDecoder.read(check))
                CadExportValidation.publish(dwg, out)
            }
        } finally {
            // All three work files are removed whether conversion, comparison or publish fails.
            dxf.delete()
            dwg.delete()
            check.delete()
        }
    }

    /** PDF d'une page sur toute l'emprise du dessin, dessiné par DxfPdfEngine depuis un DXF 2004. */
    fun exportPdf(context: Context, scene: CadScene, file: File): File {
        // The intermediate DXF is a hidden file beside the PDF target. It is deleted after
        // generateCad returns or throws, and generateCad's result is returned.
        val dxf = staged(file, "dxf")
        try {
            // R2004 carries the true colours and lineweights that an R12 file would drop.
            exportDxf(scene, dxf, DxfVersion.R2004)
            return DxfPdfEngine.generateCad(context, dxf, file)
        } finally {
            dxf.delete()
        }
    }

    /** KML 2.2 en longitude/latitude, converti depuis le SCR UTM donné par hint. */
    fun exportKml(scene: CadScene, file: File, hint: UtmCoordinateHint): File {
        val dxf = staged(file, "dxf")
        val kml = staged(file, "kml")
        try {
            // The scene first becomes a DXF 2004, so the KML gets the same cleaned names and the
            // same skipped non-finite entities as a DXF export.
            exportDxf(scene, dxf, DxfVersion.R2004)
            // The hint supplies the UTM zone, hemisphere flag and axis swap used for every
            // coordinate.
            DxfKmlStreamConverter.convert(dxf, kml, DxfKmlStreamConverter.Crs(hint.zone, hint.northern, hint.swapXY))
            return CadExportValidation.publish(kml, file)
        } finally {
            dxf.delete()
            kml.delete()
        }
    }

    /** Version écrite la plus proche de celle du fichier source ($ACADVER d'un DXF, signature d'un DWG). */
    fun suggestedDxfVersion(file: File): DxfVersion? {
        // An unreadable file, or one without a recognisable version, gives null. For example,
        // AC1012 rounds up to R14 (AC1014), and AC1024 finds no entry and falls back to R2007.
        val version = acadVersion(file) ?: return null
        // Versions between two written ones round up; newer ones than 2007 get 2007.
        return DxfVersion.entries.firstOrNull { it.acadVersion >= version } ?: DxfVersion.R2007
    }

    /**
     * The head is decoded as ISO-8859-1, which maps every byte to one character, so a binary DWG
     * cannot fail decoding. runCatching turns any exception, such as a missing file, into null.
     */
    private fun acadVersion(file: File): String? = runCatching {
        val head = ByteArray(64 * 1024)
        // A single read may return fewer than 64 KiB, or -1 on an empty file; the count > 0 test
        // turns that case into an empty text, which matches neither branch.
        val count = file.inputStream().use { it.read(head) }
        val text = if (count > 0) String(head, 0, count, Charsets.ISO_8859_1) else ""
        // A DWG opens with its version code.
        if (text.startsWith("AC10")) text.take(6)
        else Regex("""\${'$'}ACADVER\s*\r?\n\s*1\s*\r?\n\s*(AC\d{4})""", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.get(1)?.uppercase(Locale.ROOT)
    }.getOrNull()

    /** Hidden work file beside the target, so publishing it is a rename on the same file system. */
    private fun staged(target: File, extension: String): File {
        // A relative target is resolved against the working directory first, and a target with no
        // parent falls back to the current directory. The leading dot hides the work file, and the
        // nanoTime part keeps it apart from earlier ones.
        val dir = target.absoluteFile.parentFile ?: File(".")
        dir.mkdirs()
        return File(dir, ".${target.name}.${System.nanoTime()}.$extension")
    }

    /** Rounds coordinate groups (10 to 39) to the requested decimals before they are written. */
    private fun pairWriter(decimals: Int?, write: (Int, Any) -> Unit): (Int, Any) -> Unit = { code, value ->
        write(
            code,
            if (decimals != null && value is Double && code in 10..39 && value.isFinite()) {
                // Groups 10 to 39 are the X, Y and Z coordinate codes. valueOf starts from the
                // Double's shortest decimal form, so 2.345 with two decimals rounds HALF_UP to
                // 2.35. Non-finite values pass through unchanged.
                BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toDouble()
            } else value,
        )
    }

    /**
     * The R12 layout has a header, tables, an empty BLOCKS section and entities, with no CLASSES
     * or OBJECTS section and no paper layout.
     */
    private fun exportLegacyAsciiDxf(scene: CadScene, out: BufferedWriter, decimals: Int?) {
        val pair = pairWriter(decimals) { code, value -> exportLegacyAsciiDxfPair(out, code, value) }
        val document = DxfDocument(scene, DxfVersion.R12, false)
        pair(0, "SECTION"); pair(2, "HEADER")
        document.header(pair)
        CadDxfStructure.worldUcsHeader(false, pair)
        pair(0, "ENDSEC")
        pair(0, "SECTION"); pair(2, "TABLES")
        document.tables(pair)
        pair(0, "ENDSEC")
        // The BLOCKS section stays empty here; only the structured writer fills it through
        // document.blocks.
        pair(0, "SECTION"); pair(2, "BLOCKS"); pair(0, "ENDSEC")
        pair(0, "SECTION"); pair(2, "ENTITIES")
        document.entities(pair)
        pair(0, "ENDSEC")
        pair(0, "EOF")
    }

    private fun writeStructuredDxf(
        scene: CadScene,
        out: BufferedWriter,
        version: DxfVersion,
        decimals: Int?,
        paperSizeMm: Pair<Int, Int>?,
    ) {
        val pair = pairWriter(decimals) { code, value -> writeStructuredDxfPair(out, code, value) }
        val r14 = version == DxfVersion.R14
        // The document is built before any pair is written, so every handle, including the
        // viewport's, exists before the header writes $HANDSEED.
        val document = DxfDocument(scene, version, paperSizeMm != null)
        // These bounds feed the tables and objects sections; header computes its own from the same
        // scene.
        val bounds = scene.bounds()
        pair(0, "SECTION"); pair(2, "HEADER")
        document.header(pair)
        CadDxfStructure.worldUcsHeader(true, pair)
        pair(0, "ENDSEC")
        // R14 files get no CLASSES section; the flag tells classes whether the version is 2004 or
        // later.
        if (!r14) CadDxfStructure.classes(version >= DxfVersion.R2004, pair)
        pair(0, "SECTION"); pair(2, "TABLES")
        // These extra tables precede the document's LTYPE, LAYER, STYLE and BLOCK_RECORD tables.
        CadDxfStructure.extraTables(bounds, r14, pair)
        document.tables(pair)
        pair(0, "ENDSEC")
        pair(0, "SECTION"); pair(2, "BLOCKS")
        document.blocks(pair)
        pair(0, "ENDSEC")
        pair(0, "SECTION"); pair(2, "ENTITIES")
        document.entities(pair)
        // The paper layout shows the model at 1:1 through a viewport of the sheet's size.
        if (paperSizeMm != null) CadDxfStructure.printViewport(PAPER_RECORD, document.viewportHandle, paperSizeMm, pair)
        pair(0, "ENDSEC")
        // OBJECTS follows ENTITIES and receives both block record handles, the bounds and the
        // optional paper size.
        CadDxfStructure.objects(MODEL_RECORD, PAPER_RECORD, bounds, r14, paperSizeMm, pair)
        pair(0, "EOF")
    }

    // Fixed handles beside those of CadDxfStructure (3, 4, 6, 7, 8, A, C, D, 10–13, 1A, 1E, 22–26).
    private const val BLOCK_RECORD_TABLE = "1"
    private const val LAYER_TABLE = "2"
    private const val LTYPE_TABLE = "5"
    private const val STYLE_TABLE = "9"
    private const val STANDARD_STYLE = "26"
    private const val MODEL_RECORD = "17"
    private const val PAPER_RECORD = "1B"

    /** Names, handles and records of one written DXF; R12 carries neither handles nor subclasses. */
    private class DxfDocument(val scene: CadScene, val version: DxfVersion, paper: Boolean) {
        /**
         * Declaration order matters here. Property initialisers run top to bottom, and
         * entityHandles and the uniqueNames calls below read structured, used and next.
         */
        private val structured = version != DxfVersion.R12
        private val trueColors = version >= DxfVersion.R2004
        private val lineweights = version >= DxfVersion.R2000
        /**
         * Handles 1 to FF are reserved for fixed records, so every allocated or kept entity handle
         * is at least 100 hex.
         */
        private val used = HashSet<Long>().apply { addAll(1L..0xFFL) }
        private var next = 0x100L

        // Entity handles from the scene are kept when free; the others are numbered from 100.
        private val entityHandles = scene.entities.map { entity ->
            entity.handle.trim().toLongOrNull(16)?.takeIf { it >= 0x100L && used.add(it) }
        }.map { it ?: allocate() }
        /**
         * Entity example: if two entities both carry 1A0, the first keeps it and the second fails
         * used.add and gets the next free handle from 100. The viewport is allocated after all
         * entities, so it never reuses one of their handles; an empty string means no paper
         * viewport.
         */
        val viewportHandle = if (paper) hex(allocate()) else ""

        /**
         * Layer 0 goes first, so it keeps its name in uniqueNames. Layers named only by entities
         * come last, so layerNames holds every entity's layer.
         */
        private val layerSource = LinkedHashMap<String, CadLayer>().apply {
            put("0", scene.layers["0"] ?: CadLayer("0"))
            scene.layers.forEach { (name, layer) -> putIfAbsent(name, layer) }
            scene.entities.forEach { putIfAbsent(it.layer, scene.layers[it.layer] ?: CadLayer(it.layer)) }
        }
        /**
         * Layer names reserve nothing, so each name only has to differ, in upper case, from
         * earlier layers. In R12, for example, 'A B' and 'A/B' both clean to 'A_B', and the second
         * becomes 'A_B_2'.
         */
        private val layerNames = uniqueNames(layerSource.keys, emptySet())
        /**
         * Custom linetypes named like a built-in are skipped, and the built-in names are reserved,
         * so no custom name can be renamed onto BYBLOCK, BYLAYER or CONTINUOUS.
         */
        private val linetypeNames = uniqueNames(
            scene.linetypes.keys.filterNot { it.uppercase(Locale.ROOT) in BUILT_IN_LINETYPES },
            BUILT_IN_LINETYPES,
        )
        /**
         * The scene's Standard style, matched ignoring case, fills the fixed Standard record;
         * without one, a default with font txt is used.
         */
        private val standardStyle = scene.textStyles.values.firstOrNull { it.name.equals("Standard", true) }
            ?: CadTextStyle("Standard", fontFile = "txt")
        /**
         * STANDARD is reserved because Standard is always written first, under handle 26.
         */
        private val styleNames = uniqueNames(
            scene.textStyles.keys.filterNot { it.equals("Standard", true) },
            setOf("STANDARD"),
        )
        /**
         * Layer 0 always gets handle 1F. The other layers, then linetypes, then styles take
         * handles in that order, after the entities and the viewport.
         */
        private val layerHandles = layerSource.keys.associateWith { if (it == "0") 0x1FL else allocate() }
        private val linetypeHandles = linetypeNames.keys.associateWith { allocate() }
        private val styleHandles = styleNames.keys.associateWith { allocate() }

        private fun allocate(): Long {
            // After a failed add the counter moves on; after a success it stays put, and the next
            // call's add fails on it and moves past. For example, with 100 and 101 kept by
            // entities, the first call returns 102.
            while (!used.add(next)) next++
            return next
        }

        /**
         * Hexadecimal in upper case without leading zeros, e.g. 31 gives 1F.
         */
        private fun hex(handle: Long) = java.lang.Long.toHexString(handle).uppercase(Locale.ROOT)

        /** R12 names keep 31 letters, digits, '_', '$' or '-'; later ones drop only AutoCAD's forbidden signs. */
        private fun uniqueNames(names: Collection<String>, reserved: Set<String>): Map<String, String> {
            // taken holds upper-case names, so names that differ only in case collide.
            val taken = reserved.toHashSet()
            return names.associateWith { name ->
                val base = if (structured) name.replace(Regex("""[<>/\\":;?*|=`\r\n]"""), "_").take(255)
                else name.replace(Regex("[^A-Za-z0-9_$-]"), "_").take(31)
                // A name that is blank after cleaning becomes 0.
                var candidate = base.ifBlank { "0" }
                var index = 2
                // Suffixes count from 2 on a base cut to 26 characters, so up to suffix 9999 the
                // result still fits R12's 31 characters.
                while (!taken.add(candidate.uppercase(Locale.ROOT))) candidate = "${base.take(26)}_${index++}"
                candidate
            }
        }

        /**
         * Built-ins come back in upper case, but in R12 only CONTINUOUS is accepted, so BYBLOCK
         * and BYLAYER give null there. Other names are matched ignoring case; an unknown name
         * gives null, and callers then use CONTINUOUS or omit group 6.
         */
        private fun linetypeName(name: String): String? {
            val upper = name.trim().uppercase(Locale.ROOT)
            if (upper in BUILT_IN_LINETYPES) return upper.takeIf { structured || it == "CONTINUOUS" }
            return linetypeNames.entries.firstOrNull { it.key.equals(name.trim(), true) }?.value
        }

        /**
         * Standard always maps to the fixed record; an unknown style gives null, and the text is
         * then written without group 7.
         */
        private fun styleName(name: String): String? =
            if (name.equals("Standard", true)) "Standard"
            else styleNames.entries.firstOrNull { it.key.equals(name.trim(), true) }?.value

        /**
         * $EXTMIN takes bounds[0] and bounds[1], and $EXTMAX takes bounds[2] and bounds[3]; Z is
         * always 0.
         */
        fun header(pair: (Int, Any) -> Unit) {
            val bounds = scene.bounds()
            pair(9, "\$ACADVER"); pair(1, version.acadVersion)
            pair(9, "\$DWGCODEPAGE"); pair(3, "ANSI_1252")
            pair(9, "\$INSBASE"); pair(10, 0.0); pair(20, 0.0); pair(30, 0.0)
            pair(9, "\$EXTMIN"); pair(10, bounds[0]); pair(20, bounds[1]); pair(30, 0.0)
            pair(9, "\$EXTMAX"); pair(10, bounds[2]); pair(20, bounds[3]); pair(30, 0.0)
            pair(9, "\$LTSCALE"); pair(40, scene.globalLinetypeScale)
            if (lineweights) { pair(9, "\$LWDEFAULT"); pair(370, scene.defaultLineweight) }
            // used already holds 1 to FF and every handle the constructor allocated, so the seed
            // is one above every handle in the file.
            if (structured) { pair(9, "\$HANDSEED"); pair(5, hex(used.max() + 1)) }
        }

        /**
         * count is group 70, the number of records that follow. Only structured tables carry a
         * handle, owner 0 and the AcDbSymbolTable marker.
         */
        private fun table(pair: (Int, Any) -> Unit, name: String, handle: String, count: Int) {
            pair(0, "TABLE"); pair(2, name)
            if (structured) { pair(5, handle); pair(330, "0"); pair(100, "AcDbSymbolTable") }
            pair(70, count)
        }

        /**
         * In R12 only the record type is written; the handle, owner and both subclass markers are
         * structured-only.
         */
        private fun record(pair: (Int, Any) -> Unit, type: String, handle: Long, owner: String, subclass: String) {
            pair(0, type)
            if (structured) {
                pair(5, hex(handle)); pair(330, owner)
                pair(100, "AcDbSymbolTableRecord"); pair(100, subclass)
            }
        }

        fun tables(pair: (Int, Any) -> Unit) {
            // Structured files add BYBLOCK and BYLAYER under fixed handles 14 and 15; CONTINUOUS,
            // under handle 16, is written in every version.
            val builtIns = if (structured) listOf("BYBLOCK" to 0x14L, "BYLAYER" to 0x15L) else emptyList()
            // Count example: two custom linetypes give 2 + 1 + 2 = 5 records in a structured file
            // and 0 + 1 + 2 = 3 in R12.
            table(pair, "LTYPE", LTYPE_TABLE, builtIns.size + 1 + linetypeNames.size)
            (builtIns + ("CONTINUOUS" to 0x16L)).forEach { (name, handle) ->
                record(pair, "LTYPE", handle, LTYPE_TABLE, "AcDbLinetypeTableRecord")
                pair(2, name); pair(70, 0); pair(3, if (name == "CONTINUOUS") "Solid line" else "")
                pair(72, 65); pair(73, 0); pair(40, 0.0)
            }
            linetypeNames.forEach { (source, name) ->
                val linetype = scene.linetypes.getValue(source)
                record(pair, "LTYPE", linetypeHandles.getValue(source), LTYPE_TABLE, "AcDbLinetypeTableRecord")
                pair(2, name); pair(70, 0); pair(3, linetype.description)
                pair(72, 65); pair(73, linetype.pattern.size); pair(40, linetype.patternLength)
                // Each dash length is a group 49; structured files follow each one with a 74 of 0.
                linetype.pattern.forEach { pair(49, it); if (structured) pair(74, 0) }
            }
            pair(0, "ENDTAB")

            table(pair, "LAYER", LAYER_TABLE, layerSource.size)
            layerSource.forEach { (source, layer) ->
                record(pair, "LAYER", layerHandles.getValue(source), LAYER_TABLE, "AcDbLayerTableRecord")
                pair(2, layerNames.getValue(source))
                // Frozen sets bit 1 and locked sets bit 4, so a frozen, locked layer gets 5.
                pair(70, (if (layer.frozen) 1 else 0) or (if (layer.locked) 4 else 0))
                // A layer hidden in the app is saved off: negative colour number.
                val aci = layer.aciColorIndex.takeIf { it in 1..255 } ?: 7
                // An ACI outside 1 to 255 becomes 7. A frozen layer keeps a positive number even
                // when hidden: hidden ACI 3 gives -3, but hidden and frozen gives 3.
                pair(62, if (!layer.visible && !layer.frozen) -aci else aci)
                // Only the low 24 bits of the true colour are written.
                if (trueColors) layer.trueColor?.let { pair(420, it and 0xFFFFFF) }
                // An unknown or R12-excluded linetype falls back to CONTINUOUS, which every
                // version's LTYPE table contains.
                pair(6, linetypeName(layer.linetype) ?: "CONTINUOUS")
                if (lineweights) {
                    // Group 290 appears only to mark a layer that does not plot.
                    if (!layer.plot) pair(290, 0)
                    pair(370, layer.lineweight)
                    pair(390, "13")
                }
            }
            pair(0, "ENDTAB")

            table(pair, "STYLE", STYLE_TABLE, 1 + styleNames.size)
            (listOf(standardStyle to (STANDARD_STYLE.toLong(16) to "Standard")) +
                styleNames.map { (source, name) -> scene.textStyles.getValue(source) to (styleHandles.getValue(source) to name) })
                .forEach { (style, target) ->
                    record(pair, "STYLE", target.first, STYLE_TABLE, "AcDbTextStyleTableRecord")
                    pair(2, target.second); pair(70, style.flags)
                    pair(40, style.fixedHeight); pair(41, style.widthFactor); pair(50, style.obliqueDeg)
                    pair(71, 0); pair(42, 2.5)
                    // A blank font file is written as txt.
                    pair(3, style.fontFile.ifBlank { "txt" }); pair(4, style.bigFontFile)
                }
            pair(0, "ENDTAB")

            if (structured) {
                // Two records follow, model space then paper space; the 340 layout link is omitted
                // for R14.
                table(pair, "BLOCK_RECORD", BLOCK_RECORD_TABLE, 2)
                listOf(Triple(MODEL_RECORD, "*Model_Space", "1A"), Triple(PAPER_RECORD, "*Paper_Space", "1E")).forEach { (handle, name, layout) ->
                    record(pair, "BLOCK_RECORD", handle.toLong(16), BLOCK_RECORD_TABLE, "AcDbBlockTableRecord")
                    pair(2, name)
                    if (version != DxfVersion.R14) pair(340, layout)
                }
                pair(0, "ENDTAB")
            }
        }

        fun blocks(pair: (Int, Any) -> Unit) {
            // Only the structured writer calls this. BLOCK takes the fixed handle 18 or 1C and
            // ENDBLK the next one up, 19 or 1D, both owned by their block record; paper-space
            // entries also carry 67 = 1.
            listOf(Triple(MODEL_RECORD, "*Model_Space", 0x18L), Triple(PAPER_RECORD, "*Paper_Space", 0x1CL)).forEach { (owner, name, handle) ->
                val paperSpace = owner == PAPER_RECORD
                pair(0, "BLOCK"); pair(5, hex(handle)); pair(330, owner); pair(100, "AcDbEntity")
                if (paperSpace) pair(67, 1)
                pair(8, "0"); pair(100, "AcDbBlockBegin"); pair(2, name); pair(70, 0)
                pair(10, 0.0); pair(20, 0.0); pair(30, 0.0); pair(3, name); pair(1, "")
                pair(0, "ENDBLK"); pair(5, hex(handle + 1)); pair(330, owner); pair(100, "AcDbEntity")
                if (paperSpace) pair(67, 1)
                pair(8, "0"); pair(100, "AcDbBlockEnd")
            }
        }

        fun entities(pair: (Int, Any) -> Unit) {
            // Handles are looked up by index, so entityHandles must stay in the scene's entity
            // order.
            scene.entities.forEachIndexed { index, entity -> entity(pair, entity, hex(entityHandles[index])) }
        }

        private fun entity(pair: (Int, Any) -> Unit, entity: CadEntity, handle: String) {
            val style = entity.style
            // A coordinate AutoCAD cannot read would make the whole file invalid: such entities are left out.
            fun finite(vararg values: Double) = values.all { it.isFinite() }
            fun Point2.ok() = finite(x, y)
            // start writes the groups common to all entities, adding handle, owner and AcDbEntity
            // only when structured. Each branch below calls it after its finiteness test and
            // before its own groups.
            fun start(type: String, subclass: String) {
                pair(0, type)
                if (structured) { pair(5, handle); pair(330, MODEL_RECORD); pair(100, "AcDbEntity") }
                pair(8, layerNames.getValue(entity.layer))
                val explicit = style.linetype.trim()
                val linetype = when {
                    // Blank or BYLAYER writes no group 6, and BYBLOCK is replaced by the style's
                    // resolved linetype.
                    explicit.isBlank() || explicit.equals("BYLAYER", true) -> null
                    explicit.equals("BYBLOCK", true) -> style.resolvedLinetype
                    else -> explicit
                }
                // A name linetypeName does not know also writes no group 6.
                linetype?.let(::linetypeName)?.let { pair(6, it) }
                colour(pair, entity)
                if (lineweights) {
                    // -2 is replaced by the resolved lineweight, or by -1 when there is none;
                    // neither -1 nor null writes a group 370.
                    val lineweight = style.lineweight?.let { if (it == -2) style.resolvedLineweight ?: -1 else it }
                    if (lineweight != null && lineweight != -1) pair(370, lineweight)
                }
                if (trueColors) style.transparencyRaw?.let { pair(440, it) }
                // Group 48 appears only in structured files, and only for a scale other than 1.0.
                if (structured && style.linetypeScale != 1.0) pair(48, style.linetypeScale)
                if (style.thickness != 0.0) pair(39, style.thickness)
                if (structured) pair(100, subclass)
            }
            // Writes X, Y and Z at code, code + 10 and code + 20; for example, point(11, b) gives
            // groups 11, 21 and 31, with Z always 0.
            fun point(code: Int, p: Point2) { pair(code, p.x); pair(code + 10, p.y); pair(code + 20, 0.0) }
            when (entity) {
                is CadEntity.Line -> if (entity.a.ok() && entity.b.ok()) {
                    start("LINE", "AcDbLine"); point(10, entity.a); point(11, entity.b)
                }
                is CadEntity.Point -> if (entity.p.ok()) {
                    start("POINT", "AcDbPoint"); point(10, entity.p)
                }
                is CadEntity.Circle -> if (entity.c.ok() && finite(entity.r)) {
                    start("CIRCLE", "AcDbCircle"); point(10, entity.c); pair(40, entity.r)
                }
                is CadEntity.Arc -> if (entity.c.ok() && finite(entity.r, entity.startDeg, entity.endDeg)) {
                    start("ARC", "AcDbCircle"); point(10, entity.c); pair(40, entity.r)
                    // An ARC carries AcDbCircle from start, then AcDbArc before its angles.
                    if (structured) pair(100, "AcDbArc")
                    pair(50, entity.startDeg); pair(51, entity.endDeg)
                }
                is CadEntity.Text -> if (entity.p.ok() && finite(entity.height, entity.rotation)) text(pair, entity, ::start, ::point)
                is CadEntity.Polyline -> if (entity.points.all { it.ok() }) {
                    // A closed polyline does not repeat its first vertex in DXF.
                    val points = if (entity.closed && entity.points.size > 2 && entity.points.first() == entity.points.last()) entity.points.dropLast(1) else entity.points
                    // SOLID is used only for a closed source SOLID with 3 or 4 corners once the
                    // repeated vertex is dropped. For example, a closed square given as A, B, C,
                    // D, A counts as the four corners A, B, C, D.
                    if (style.sourceType.equals("SOLID", true) && entity.closed && points.size in 3..4) {
                        // SOLID corners cross: the third and fourth are the perimeter's fourth and third.
                        start("SOLID", "AcDbTrace")
                        // Perimeter A, B, C, D gives A, B, D, C at codes 10 to 13, and a triangle
                        // A, B, C gives A, B, C, C.
                        val corners = if (points.size == 4) listOf(points[0], points[1], points[3], points[2])
                        else listOf(points[0], points[1], points[2], points[2])
                        corners.forEachIndexed { index, corner -> point(10 + index, corner) }
                    } else if (structured) {
                        start("LWPOLYLINE", "AcDbPolyline")
                        // LWPOLYLINE stores only X and Y per vertex; group 90 counts the vertices,
                        // and bit 1 of group 70 closes the shape.
                        pair(90, points.size); pair(70, if (entity.closed) 1 else 0)
                        points.forEach { pair(10, it.x); pair(20, it.y) }
                    } else {
                        // An R12 POLYLINE has no subclass: 66 = 1 announces the VERTEX entities,
                        // the 0,0,0 point is its own location, and SEQEND ends the run.
                        start("POLYLINE", "")
                        pair(66, 1); point(10, Point2(0.0, 0.0)); pair(70, if (entity.closed) 1 else 0)
                        points.forEach {
                            pair(0, "VERTEX"); pair(8, layerNames.getValue(entity.layer)); point(10, it); pair(70, 0)
                        }
                        pair(0, "SEQEND"); pair(8, layerNames.getValue(entity.layer))
                    }
                }
                // DXF R12 has neither XLINE nor RAY.
                is CadEntity.ConstructionLine -> if (structured && entity.origin.ok() && entity.direction.ok()) {
                    // bidirectional picks XLINE, otherwise RAY; group 11 holds the direction
                    // vector, not a second point.
                    if (entity.bidirectional) start("XLINE", "AcDbXline") else start("RAY", "AcDbRay")
                    point(10, entity.origin); point(11, entity.direction)
                }
            }
        }

        /**
         * Une ligne devient un TEXT ; plusieurs lignes un MTEXT (\P), sauf en R12 qui n'a que TEXT.
         * An aligned text stands at its alignment point (11), its first point (10) is rebuilt
         * from the offset kept in text heights.
         */
        private fun text(
            pair: (Int, Any) -> Unit,
            entity: CadEntity.Text,
            start: (String, String) -> Unit,
            point: (Int, Point2) -> Unit,
        ) {
            // CR LF, lone CR and LF all become \P, so 'a\r\nb' gives a\Pb; in R12 the \P stays
            // inside a single TEXT.
            val value = entity.text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\\P")
            val style = styleName(entity.style.textStyle)
            if (structured && "\\P" in value) {
                start("MTEXT", "AcDbMText")
                // 71 = 1 anchors the MTEXT at its top left corner.
                point(10, entity.p); pair(40, entity.height); pair(71, 1)
                // Each group holds at most 250 characters; 600 characters, for example, give two
                // 250-character 3 groups and a final 100 in group 1.
                val chunks = value.chunked(250)
                chunks.dropLast(1).forEach { pair(3, it) }
                pair(1, chunks.lastOrNull().orEmpty())
                style?.let { pair(7, it) }
                if (entity.rotation != 0.0) pair(50, entity.rotation)
                return
            }
            // An alignment with both parts 0 counts as none, so the text stands at p and gets no
            // group 11.
            val alignment = entity.alignment?.takeIf { it.horizontal != 0 || it.vertical != 0 }
            // The local offset, in text heights, is scaled by the height and turned by the
            // rotation. For example, offset (-0.5, 0), height 2 and rotation 90 put the first
            // point 1 unit below p. A non-finite offset leaves p as the first point.
            val first = alignment?.firstPointLocal?.takeIf { it.x.isFinite() && it.y.isFinite() }?.let { local ->
                val angle = Math.toRadians(entity.rotation)
                val dx = local.x * entity.height
                val dy = local.y * entity.height
                Point2(entity.p.x + dx * cos(angle) - dy * sin(angle), entity.p.y + dx * sin(angle) + dy * cos(angle))
            } ?: entity.p
            start("TEXT", "AcDbText")
            point(10, first); pair(40, entity.height); pair(1, value)
            if (entity.rotation != 0.0) pair(50, entity.rotation)
            if (entity.style.textWidthFactor != 1.0) pair(41, entity.style.textWidthFactor)
            if (entity.style.textObliqueDeg != 0.0) pair(51, entity.style.textObliqueDeg)
            style?.let { pair(7, it) }
            if (alignment != null) {
                // Horizontal alignment is clamped to 0 to 5 and vertical alignment to 0 to 3.
                pair(72, alignment.horizontal.coerceIn(0, 5))
                point(11, entity.p)
            }
            if (structured) pair(100, "AcDbText")
            // Group 73 follows the second AcDbText marker, where the structured TEXT expects it;
            // R12 writes it last as well, but without the marker.
            if (alignment != null) pair(73, alignment.vertical.coerceIn(0, 3))
        }

        /**
         * The entity's own ACI is kept (with its true colour from DXF 2004); a colour without one
         * gets the nearest ACI, plus the exact true colour when the palette differs. No colour is
         * BYLAYER.
         */
        private fun colour(pair: (Int, Any) -> Unit, entity: CadEntity) {
            // An ACI outside 1 to 255 counts as missing.
            val aci = entity.style.aciColorIndex?.takeIf { it in 1..255 }
            val colour = entity.color
            if (aci != null) {
                pair(62, aci)
                if (trueColors) entity.style.trueColor?.let { pair(420, it and 0xFFFFFF) }
            } else if (colour != null) {
                // The chosen index minimises the summed squared differences of red, green and
                // blue; on a tie, minBy keeps the lowest index.
                val nearest = (1..255).minBy { index ->
                    val palette = AciPalette.color(index)
                    listOf(16, 8, 0).sumOf { shift ->
                        val delta = ((palette shr shift) and 0xFF) - ((colour shr shift) and 0xFF)
                        delta * delta
                    }
                }
                pair(62, nearest)
                // 420 is added only when the nearest palette colour differs from the colour in its
                // low 24 bits, so an exact palette match writes 62 alone.
                if (trueColors && (AciPalette.color(nearest) xor colour) and 0xFFFFFF != 0) pair(420, colour and 0xFFFFFF)
            }
        }
    }

    /**
     * linetypeName compares against these names in upper case, and the linetype uniqueNames call
     * reserves them.
     */
    private val BUILT_IN_LINETYPES = setOf("BYBLOCK", "BYLAYER", "CONTINUOUS")
}

/** Écrit une paire code/valeur du DXF R12. */
internal fun exportLegacyAsciiDxfPair(out: BufferedWriter, code: Int, value: Any) {
    // Both writers share writeDxfPair, so R12 and structured files format every value the same
    // way.
    writeDxfPair(out, code, value)
}

/** Écrit une paire code/valeur du DXF structuré. */
internal fun writeStructuredDxfPair(out: BufferedWriter, code: Int, value: Any) {
    writeDxfPair(out, code, value)
}

/**
 * Numbers use a point and no exponent (1.0E-5 gives 0.00001); characters outside windows-1252
 * become AutoCAD's \U+XXXX escapes.
 */
private fun writeDxfPair(out: BufferedWriter, code: Int, value: Any) {
    // Double example: 100.0 strips to 1E+2, prints as 100, then gets .0 appended, giving 100.0.
    // NaN and infinities are written as 0.0.
    val text = when (value) {
        is Double -> if (!value.isFinite()) "0.0" else BigDecimal.valueOf(value).stripTrailingZeros().toPlainString().let { if ('.' in it) it else "$it.0" }
        is String -> if (value.all { it.code < 128 }) value else buildString {
            val encoder = Charset.forName("windows-1252").newEncoder()
            value.forEach { if (encoder.canEncode(it)) append(it) else append("\\U+%04X".format(Locale.ROOT, it.code)) }
        }
        else -> value.toString()
    }
    // Every pair is two lines, the code and then the value, each ended with CR LF.
    out.append(code.toString()).append("\r\n").append(text).append("\r\n")
}
