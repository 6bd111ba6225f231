/*
 * Checks CAD export results and publishes the finished file. `publish` replaces a target with a
 * staged file. `sameGeometry` pairs the entities of two `CadScene`s by case-folded handle and
 * compares layer, shape, dash scale and text fonts, with a numeric tolerance of 1e-6.
 * `completeDxf` streams a text DXF as code/value line pairs and tracks the current section, header
 * variables, tables, special blocks, class codes and UCS frames. It turns any structural gap or
 * thrown exception into false. The private `UcsFrame` gathers axis components from group codes and
 * accepts only finite, orthonormal frames.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.HashSet
import java.util.Locale
import kotlin.math.abs

object CadExportValidation {
    /** Publie un fichier externe entièrement construit en remplaçant la cible, de façon atomique si possible. */
    fun publish(staged: File, target: File): File {
        // A missing file, or one of 32 bytes or fewer, throws IllegalArgumentException before the
        // target is touched.
        require(staged.isFile && staged.length() > 32) { "Fichier CAO exporté incomplet." }
        target.parentFile?.mkdirs()
        try {
            Files.move(
                staged.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(staged.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        return target
    }

    /** Rejette une conversion qui a perdu ou modifié la géométrie ou le texte. */
    fun sameGeometry(expected: CadScene, actual: CadScene) {
        require(expected.entities.size == actual.entities.size) { "Le DWG produit a perdu ou ajouté des entités." }
        val produced = actual.entities.associateBy { it.handle.uppercase(Locale.US) }
        require(produced.size == actual.entities.size) { "Le DWG produit contient des identifiants d'entités dupliqués." }
        for (source in expected.entities) {
            val result = produced[source.handle.uppercase(Locale.US)]
            // A handle missing from the result fails here. Layer names are compared ignoring case.
            val preserved = result != null &&
                source.layer.equals(result.layer, ignoreCase = true) &&
                sameEntity(source, result)
            require(preserved) { "La géométrie ou le texte de l'entité ${source.handle} a changé pendant la conversion DWG." }
            // result is non-null at this point because the require above demanded it.
            require(sameNumber(source.style.linetypeScale, result!!.style.linetypeScale)) {
                "L'échelle des tirets de l'entité ${source.handle} a changé pendant la conversion DWG."
            }
            if (source is CadEntity.Text && result is CadEntity.Text) {
                // Font files are looked up through the first style whose name matches the entity's
                // style name, ignoring case. A style missing on both sides counts as a match,
                // since both font names become empty.
                val sourceStyle = expected.textStyles.values.firstOrNull {
                    it.name.equals(source.style.textStyle, ignoreCase = true)
                }
                val resultStyle = actual.textStyles.values.firstOrNull {
                    it.name.equals(result.style.textStyle, ignoreCase = true)
                }
                require(
                    sourceStyle?.fontFile.orEmpty().equals(resultStyle?.fontFile.orEmpty(), ignoreCase = true) &&
                        sourceStyle?.bigFontFile.orEmpty().equals(resultStyle?.bigFontFile.orEmpty(), ignoreCase = true),
                ) { "La police de l'entité ${source.handle} a changé pendant la conversion DWG." }
            }
        }
    }

    /**
     * Only pairs of the same subtype can match. A changed subtype falls through to false.
     */
    private fun sameEntity(source: CadEntity, result: CadEntity): Boolean = when {
        source is CadEntity.Line && result is CadEntity.Line ->
            source.a.samePoint(result.a) && source.b.samePoint(result.b)
        source is CadEntity.Point && result is CadEntity.Point -> source.p.samePoint(result.p)
        source is CadEntity.Circle && result is CadEntity.Circle ->
            source.c.samePoint(result.c) && sameNumber(source.r, result.r)
        source is CadEntity.Arc && result is CadEntity.Arc ->
            source.c.samePoint(result.c) && sameNumber(source.r, result.r) &&
                sameNumber(source.startDeg, result.startDeg) && sameNumber(source.endDeg, result.endDeg)
        source is CadEntity.Text && result is CadEntity.Text ->
            source.p.samePoint(result.p) && source.text == result.text &&
                sameNumber(source.height, result.height) && sameNumber(source.rotation, result.rotation) &&
                (source.alignment?.horizontal ?: 0) == (result.alignment?.horizontal ?: 0) &&
                (source.alignment?.vertical ?: 0) == (result.alignment?.vertical ?: 0) &&
                samePoint(source.alignment?.firstPointLocal, result.alignment?.firstPointLocal) &&
                sameNumber(source.style.textWidthFactor, result.style.textWidthFactor) &&
                sameNumber(source.style.textObliqueDeg, result.style.textObliqueDeg)
        source is CadEntity.Polyline && result is CadEntity.Polyline ->
            source.closed == result.closed &&
                source.style.sourceType.equals(result.style.sourceType, ignoreCase = true) &&
                source.points.size == result.points.size &&
                source.points.zip(result.points).all { (expectedPoint, actualPoint) ->
                    expectedPoint.samePoint(actualPoint)
                }
        source is CadEntity.ConstructionLine && result is CadEntity.ConstructionLine ->
            source.bidirectional == result.bidirectional && source.origin.samePoint(result.origin) &&
                source.direction.samePoint(result.direction)
        else -> false
    }

    /**
     * Infinite or NaN values never match, even against themselves. For example, 1.0 vs 1.0000005
     * is true, while 1.0 vs 1.00001 is false.
     */
    private fun sameNumber(a: Double, b: Double): Boolean =
        abs(a) <= Double.MAX_VALUE && abs(b) <= Double.MAX_VALUE && abs(a - b) <= 1e-6

    private fun Point2.samePoint(other: Point2): Boolean = sameNumber(x, other.x) && sameNumber(y, other.y)
    /**
     * Without the JvmName, this function and the `samePoint` extension above would both compile to
     * samePoint(Point2, Point2) on the JVM.
     */
    @JvmName("sameOptionalPoint")
    private fun samePoint(a: Point2?, b: Point2?): Boolean =
        a == null && b == null || a != null && b != null && a.samePoint(b)

    /** Vérifie qu'un DXF texte est structurellement complet; un DXF binaire est accepté d'emblée. */
    fun completeDxf(file: File): Boolean {
        // Any exception, such as a missing file or a read error, becomes false through
        // getOrDefault.
        return runCatching {
            val header = ByteArray(22).also { FileInputStream(file).use { input -> input.read(it) } }
            if (String(header, Charsets.ISO_8859_1).startsWith("AutoCAD Binary DXF")) return@runCatching true
            var objectType = ""
            var version = ""
            val tables = HashSet<String>()
            val sections = HashSet<String>()
            val classCodes = HashSet<Int>()
            // Header frames use codes 10/11/12 so that `readHeader` can shift the 10/20/30 group
            // codes of $UCSXDIR and similar variables onto them. If those variables are absent,
            // the identity defaults stay valid.
            val headerUcs = UcsFrame(10, 11, 12)
            val headerPaperUcs = UcsFrame(10, 11, 12)
            // ISO-8859-1 maps every byte to a character, so arbitrary bytes never make decoding
            // fail.
            BufferedReader(InputStreamReader(FileInputStream(file), Charsets.ISO_8859_1), 131072).use { reader ->
                var section = ""
                var pendingHeaderVariable = ""
                var ucs: UcsFrame? = null
                var expectingSectionName = false
                var namedObjectsDictionary = false
                var modelspace = false
                var paperspace = false
                while (true) {
                    // A missing line, or a code that is not an integer, means the file is
                    // truncated or malformed, so the result is false. Reaching the end without an
                    // EOF marker also ends here.
                    val code = reader.readLine()?.trim()?.removePrefix("\uFEFF")?.toIntOrNull() ?: return@use false
                    val value = reader.readLine()?.trim() ?: return@use false
                    // Set by "0 SECTION" on the previous pair, so the value of this pair becomes
                    // the section name.
                    if (expectingSectionName) {
                        sections += value
                        section = value
                        expectingSectionName = false
                    }
                    // Group code 0 starts a new object, so the frame and class codes collected for
                    // the previous object are checked before being reset.
                    if (code == 0) {
                        // L'objet précédent doit avoir un repère valide et une classe complète.
                        if (ucs != null && !ucs.valid()) return@use false
                        if (!completeDxfValidClass(objectType, classCodes, version)) return@use false
                        classCodes.clear()
                        ucs = when {
                            section == "TABLES" && value == "UCS" -> UcsFrame(10, 11, 12)
                            section == "TABLES" && (value == "VPORT" || value == "VIEW") -> UcsFrame(110, 111, 112)
                            section == "ENTITIES" && value == "VIEWPORT" -> UcsFrame(110, 111, 112)
                            else -> null
                        }
                        objectType = value
                        if (value == "SECTION") expectingSectionName = true
                        if (value == "ENDSEC") section = ""
                        if (value == "EOF") break
                    }
                    // The code-0 pair that opens a CLASS is also recorded, since objectType is
                    // already "CLASS" at this point.
                    if (section == "CLASSES" && objectType == "CLASS") classCodes += code
                    if (section == "HEADER") {
                        if (code == 9) pendingHeaderVariable = value
                        // Each header group 70 value must be accepted by
                        // `CadNumericFormat.validValue` for the variable last named by group 9.
                        if (code == 70 && !CadNumericFormat.validValue(pendingHeaderVariable, value)) return@use false
                        if (code == 1 && pendingHeaderVariable == "\$ACADVER") version = value
                        headerUcs.readHeader(pendingHeaderVariable, code, value, "\$UCS")
                        headerPaperUcs.readHeader(pendingHeaderVariable, code, value, "\$PUCS")
                    }
                    // Group codes of a LAYOUT before its AcDbLayout marker are ignored, because
                    // the frame is null until this point.
                    if (section == "OBJECTS" && objectType == "LAYOUT" &&
                        code == 100 && value == "AcDbLayout"
                    ) {
                        ucs = UcsFrame(13, 16, 17)
                    }
                    ucs?.read(code, value)
                    if (section == "TABLES" && objectType == "TABLE" && code == 2) tables += value
                    // In AC1009 files, table entry names must be 1 to 31 characters from letters,
                    // digits, underscore, dollar or hyphen.
                    if (section == "TABLES" && code == 2 && objectType != "TABLE" && version == "AC1009" &&
                        !Regex("[A-Za-z0-9_\$-]{1,31}").matches(value)
                    ) {
                        return@use false
                    }
                    if (section == "BLOCKS" && code == 2 && objectType == "BLOCK") {
                        if (value.equals("*Model_Space", ignoreCase = true)) modelspace = true
                        if (value.equals("*Paper_Space", ignoreCase = true)) paperspace = true
                    }
                    // Any DICTIONARY in the OBJECTS section satisfies this flag.
                    if (section == "OBJECTS" && objectType == "DICTIONARY") namedObjectsDictionary = true
                }
                // AC1009 needs only an ENTITIES section and valid header frames. Later versions
                // also need both layout blocks, a dictionary and all nine tables.
                headerUcs.valid() && headerPaperUcs.valid() && "ENTITIES" in sections &&
                    (version == "AC1009" || modelspace && paperspace && namedObjectsDictionary &&
                        tables.containsAll(listOf("VPORT", "LTYPE", "LAYER", "STYLE", "VIEW", "UCS", "APPID", "DIMSTYLE", "BLOCK_RECORD")))
            }
        }.getOrDefault(false)
    }

    private fun completeDxfValidClass(objectType: String, codes: Set<Int>, version: String): Boolean {
        if (objectType != "CLASS") return true
        // Version strings are compared as text. "AC1018" or later requires code 91, while "AC1015"
        // does not.
        val required = if (version >= "AC1018") {
            listOf(1, 2, 3, 90, 91, 280, 281)
        } else {
            listOf(1, 2, 3, 90, 280, 281)
        }
        return codes.containsAll(required)
    }

    /** Repère UCS lu depuis les codes de groupe DXF; valide s'il est fini et orthonormé. */
    private class UcsFrame(
        private val originCode: Int,
        private val xCode: Int,
        private val yCode: Int,
    ) {
        private val origin = doubleArrayOf(0.0, 0.0, 0.0)
        private val x = doubleArrayOf(1.0, 0.0, 0.0)
        private val y = doubleArrayOf(0.0, 1.0, 0.0)

        fun read(code: Int, value: String) {
            // Finds the axis whose code matches. For a 110/111/112 frame, code 121 gives axis 1
            // and writes x[1].
            val group = (0..2).firstOrNull { axis ->
                code == originCode + axis * 10 || code == xCode + axis * 10 || code == yCode + axis * 10
            } ?: return
            val target = when (code) {
                originCode + group * 10 -> origin
                xCode + group * 10 -> x
                else -> y
            }
            // An unparsable value becomes NaN, so `valid()` fails later.
            target[group] = value.toDoubleOrNull() ?: Double.NaN
        }

        fun readHeader(variable: String, code: Int, value: String, prefix: String) {
            val firstCode = when (variable) {
                "${prefix}ORG" -> originCode
                "${prefix}XDIR" -> xCode
                "${prefix}YDIR" -> yCode
                else -> return
            }
            // Maps each header component onto this frame's code. For example, $UCSXDIR with code
            // 20 becomes 11 + 10 = 21, which sets x[1].
            if (code == 10 || code == 20 || code == 30) read(firstCode + code - 10, value)
        }

        /**
         * The origin only has to be finite. The axes need squared lengths within 1e-8 of 1 and a
         * dot product within 1e-8 of 0. For example, x = (0.6, 0.8, 0) passes.
         */
        fun valid(): Boolean =
            (origin + x + y).all { it.isFinite() } &&
                kotlin.math.abs(x.dot(x) - 1.0) <= 1e-8 &&
                kotlin.math.abs(y.dot(y) - 1.0) <= 1e-8 &&
                kotlin.math.abs(x.dot(y)) <= 1e-8

        private fun DoubleArray.dot(other: DoubleArray): Double =
            this[0] * other[0] + this[1] * other[1] + this[2] * other[2]
    }
}
