/*
 * Checks a DXF file and rewrites it in place in two passes over the same file. `scan` reads it as
 * code/value pairs, rejects broken structure or badly typed values, and fills a `Scan` with
 * findings. `validateAndRepair` then picks the target version from those findings. `rewrite`
 * streams the file again into a temporary file and uses the `Scan` flags to choose which header
 * variables to add, replace or drop. `replaceSafely` finally swaps the result into place while
 * keeping a backup until the swap succeeds. The input charset is detected once and used by both
 * passes, and `scan` must run first because `rewrite` relies on its checks and flags.
 */
package ci.mdt.mobile.cad

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale

/**
 * Valide un DXF puis le réécrit pour AutoCAD : version et page de code du HEADER,
 * variables d'en-tête manquantes ajoutées, couleurs vraies (code 420) invalides retirées,
 * caractères hors windows-1252 échappés en \U+XXXX pour les versions antérieures à AC1021.
 */
object AutoCadDxfCompat {

    /**
     * `pairCount` is the number of pairs written by `rewrite`, including added header variables
     * and the closing EOF. The other counts come from the first pass.
     */
    data class Report(
        val pairCount: Int,
        val repairedTrueColors: Int,
        val acadVersion: String,
        val sectionCount: Int,
        val entityCount: Int
    )

    /**
     * Mutable accumulator owned by a single `scan` call; `validateAndRepair` reads `acadVersion`
     * and `hasValidTrueColor`, and `rewrite` reads the `has*` flags to decide which header
     * variables to add.
     */
    private data class Scan(
        var inputPairCount: Int = 0,
        var repairedTrueColors: Int = 0,
        var acadVersion: String = "",
        var hasValidTrueColor: Boolean = false,
        var hasAcadVersion: Boolean = false,
        var hasCodePage: Boolean = false,
        var hasInsUnits: Boolean = false,
        var hasMeasurement: Boolean = false,
        var hasHeader: Boolean = false,
        var sawSection: Boolean = false,
        var sawEof: Boolean = false,
        var sectionCount: Int = 0,
        var entityCount: Int = 0
    )

    /**
     * Throws on a missing, empty or structurally invalid file before anything is written; the
     * source file is only touched inside `replaceSafely`.
     */
    fun validateAndRepair(file: File): Report {
        require(file.isFile && file.length() > 0L) { "DXF introuvable ou vide : ${file.name}" }
        val charset = detectCharset(file)
        val scan = scan(file, charset)
        require(scan.sawSection) { "DXF invalide : aucune SECTION." }
        /**
         * Version choice, traced: no `$ACADVER` and a valid 420 gives AC1018, otherwise AC1015.
         * "AC1015" with a valid 420 is raised to AC1018. An unlisted string ranks 0, so it becomes
         * AC1018 only when a valid true color exists; otherwise it is kept and treated as older
         * than every listed version.
         */
        var targetVersion = scan.acadVersion.trim()
        if (targetVersion.isBlank()) {
            targetVersion = if (scan.hasValidTrueColor) "AC1018" else "AC1015"
        }
        if (scan.hasValidTrueColor && versionRank(targetVersion) < versionRank("AC1018")) {
            targetVersion = "AC1018"
        }
        val parent = file.parentFile ?: error("Dossier DXF introuvable.")
        /**
         * The hidden, nanoTime-suffixed name sits in the same directory so a later rename does not
         * cross file systems.
         */
        val temporary = File(parent, ".${file.name}.${System.nanoTime()}.autocad.tmp")
        runCatching { temporary.delete() }
        try {
            // The output is UTF-8 only for AC1021 and later; the input keeps the charset detected
            // from the source.
            val targetCharset = if (versionRank(targetVersion) >= 21) Charsets.UTF_8 else Charset.forName("windows-1252")
            val written = file.bufferedReader(charset, 512 * 1024).use { input ->
                temporary.bufferedWriter(targetCharset, 512 * 1024).use { output ->
                    rewrite(input, output, scan, targetVersion, charset)
                }
            }
            require(temporary.isFile && temporary.length() > 0L) { "La réparation DXF n'a produit aucun contenu." }
            replaceSafely(file, temporary)
            return Report(written, scan.repairedTrueColors, targetVersion, scan.sectionCount, scan.entityCount)
        } catch (error: Throwable) {
            runCatching { temporary.delete() }
            throw error
        }
    }

    private fun scan(file: File, charset: Charset): Scan {
        val scan = Scan()
        file.bufferedReader(charset, 512 * 1024).use { reader ->
            var lineNumber = 0
            var currentSection = ""
            var headerVariable: String? = null
            var inSection = false
            var nextIsSectionName = false
            // Reading stops at the first 0/EOF pair, so anything after it is neither checked nor
            // counted.
            while (!scan.sawEof) {
                val codeLine = reader.readLine() ?: break
                val valueLine = reader.readLine()
                // A lone trailing line is accepted only when blank; otherwise the file is reported
                // incomplete.
                if (valueLine == null) {
                    check(codeLine.isBlank()) {
                        "DXF incomplet : paire code/valeur manquante à la ligne ${lineNumber + 1} dans ${file.name}."
                    }
                    break
                }
                lineNumber += 2
                scan.inputPairCount++
                val code = codeLine.trim().removePrefix("\uFEFF").toIntOrNull()
                    ?: throw IllegalStateException("DXF invalide : code de groupe « $codeLine » à la ligne ${lineNumber - 1}.")
                validatePair(code, valueLine, lineNumber)

                // `validatePair` has already required an integer here, so the count is driven by
                // the range: 16777216 (0x1000000) or -1 are counted as repaired, while 255 marks a
                // valid true color.
                if (code == 420) {
                    val color = valueLine.trim().toLongOrNull()
                    if (color == null || color !in 0L..0xFFFFFFL) {
                        scan.repairedTrueColors++
                    } else {
                        scan.hasValidTrueColor = true
                    }
                }

                // The pair right after 0/SECTION must be 2/<name>; its name becomes the current
                // section.
                if (nextIsSectionName) {
                    check(code == 2 && valueLine.isNotBlank()) {
                        "DXF invalide : nom de SECTION manquant."
                    }
                    check(!inSection) { "DXF invalide : SECTION imbriquée sans ENDSEC." }
                    currentSection = valueLine.trim().uppercase(Locale.ROOT)
                    scan.sectionCount++
                    scan.hasHeader = scan.hasHeader || currentSection == "HEADER"
                    nextIsSectionName = false
                    inSection = true
                    continue
                }
                if (code == 0 && valueLine.trim().equals("SECTION", ignoreCase = true)) {
                    check(!inSection) { "DXF invalide : SECTION imbriquée sans ENDSEC." }
                    nextIsSectionName = true
                    scan.sawSection = true
                    continue
                }
                if (code == 0 && valueLine.trim().equals("ENDSEC", ignoreCase = true)) {
                    check(inSection) { "DXF invalide : ENDSEC sans SECTION." }
                    inSection = false
                    currentSection = ""
                    headerVariable = null
                    continue
                }
                if (code == 0 && valueLine.trim().equals("EOF", ignoreCase = true)) {
                    check(!nextIsSectionName) { "DXF invalide : nom de SECTION manquant." }
                    check(!inSection) { "DXF incomplet : ENDSEC manquant." }
                    scan.sawEof = true
                    continue
                }
                // Every code-0 pair inside ENTITIES counts except SEQEND, so sub-entities such as
                // vertices are counted too.
                if (currentSection == "ENTITIES" && code == 0) {
                    val entityName = valueLine.trim().uppercase(Locale.ROOT)
                    if (entityName.isNotBlank() && entityName != "SEQEND") scan.entityCount++
                }
                if (currentSection == "HEADER") {
                    if (code == 9) {
                        headerVariable = valueLine.trim().uppercase(Locale.ROOT)
                        when (headerVariable) {
                            "\$ACADVER" -> scan.hasAcadVersion = true
                            "\$DWGCODEPAGE" -> scan.hasCodePage = true
                            "\$MEASUREMENT" -> scan.hasMeasurement = true
                            "\$INSUNITS" -> scan.hasInsUnits = true
                        }
                    } else {
                        // Seule la première valeur qui suit la variable est retenue.
                        if (headerVariable == "\$ACADVER") {
                            scan.acadVersion = valueLine.trim()
                        }
                        headerVariable = null
                    }
                }
            }
            // A file that ends without EOF is still rejected if a section was left open or
            // unnamed.
            check(!nextIsSectionName) { "DXF invalide : nom de SECTION manquant." }
            check(!inSection) { "DXF incomplet : ENDSEC manquant." }
        }
        return scan
    }

    /**
     * Second pass over the already validated file; it writes every kept pair and returns how many
     * it wrote.
     */
    private fun rewrite(
        input: BufferedReader,
        output: BufferedWriter,
        scan: Scan,
        targetVersion: String,
        charset: Charset
    ): Int {
        var written = 0
        val targetKnowsUtf8 = versionRank(targetVersion) >= 21

        // Pairs are always written with CRLF line ends; below AC1021 the value also goes through
        // `escapeNonWestern`.
        fun emit(code: Int, value: String) {
            output.append(code.toString()).append("\r\n")
                .append(if (targetKnowsUtf8) value else escapeNonWestern(value))
                .append("\r\n")
            written++
        }

        /**
         * Ajoute au HEADER $ACADVER, $DWGCODEPAGE, $INSUNITS et $MEASUREMENT
         * lorsqu'ils sont absents du fichier source et supportés par la version cible.
         */
        fun injectMissingHeaderVariables() {
            // Called only at the ENDSEC of a HEADER section, so a file without HEADER gets none of
            // these variables.
            if (!scan.hasAcadVersion) {
                emit(9, "\$ACADVER")
                emit(1, targetVersion)
            }
            if (!scan.hasCodePage) {
                emit(9, "\$DWGCODEPAGE")
                emit(3, "ANSI_1252")
            }
            // `$INSUNITS` needs AC1015 or later and `$MEASUREMENT` needs AC1014 or later; the same
            // thresholds drop them from the source below.
            if (targetVersion.let { versionRank(it) } >= 15 && !scan.hasInsUnits) {
                emit(9, "\$INSUNITS")
                emit(70, "6")  // 6 = mètres (métrique)
            }
            if (versionRank(targetVersion) >= 14 && !scan.hasMeasurement) {
                emit(9, "\$MEASUREMENT")
                emit(70, "1")  // 1 = métrique
            }
        }

        var currentSection = ""
        var headerVariable: String? = null
        var nextIsSectionName = false

        // If the source ends without a 0/EOF pair, one is appended so the output is always
        // terminated.
        while (true) {
            val codeLine = input.readLine()
            val valueLine = codeLine?.let { input.readLine() }
            if (codeLine == null || valueLine == null) {
                emit(0, "EOF")
                break
            }
            val code = codeLine.trim().removePrefix("\uFEFF").toIntOrNull() ?: continue

            // Les couleurs vraies invalides sont supprimées.
            if (code == 420) {
                val value = valueLine.trim().toLongOrNull() ?: continue
                if (value !in 0L..0xFFFFFFL) continue
            }
            // The section-name pair is copied as is, and only a code-2 pair sets the current
            // section.
            if (nextIsSectionName) {
                emit(code, valueLine)
                if (code == 2) currentSection = valueLine.trim().uppercase(Locale.ROOT)
                nextIsSectionName = false
                continue
            }
            if (code == 0 && valueLine.trim().equals("SECTION", ignoreCase = true)) {
                emit(0, "SECTION")
                nextIsSectionName = true
                continue
            }
            if (code == 0 && valueLine.trim().equals("ENDSEC", ignoreCase = true)) {
                if (currentSection == "HEADER") {
                    injectMissingHeaderVariables()
                }
                emit(0, "ENDSEC")
                currentSection = ""
                headerVariable = null
                continue
            }
            if (code == 0 && valueLine.trim().equals("EOF", ignoreCase = true)) {
                emit(0, "EOF")
                break
            }
            if (currentSection == "HEADER") {
                if (code == 9) {
                    headerVariable = valueLine.trim().uppercase(Locale.ROOT)
                    // With target AC1012, a source `$INSUNITS` loses both its name pair here and
                    // its value pair below.
                    if (headerVariable == "\$INSUNITS" && versionRank(targetVersion) < 15) continue
                    if (headerVariable == "\$MEASUREMENT" && versionRank(targetVersion) < 14) continue
                    emit(code, valueLine)
                    continue
                }
                if (headerVariable == "\$INSUNITS" && versionRank(targetVersion) < 15) {
                    headerVariable = null
                    continue
                }
                if (headerVariable == "\$MEASUREMENT" && versionRank(targetVersion) < 14) {
                    headerVariable = null
                    continue
                }
                // The code page value is always rewritten to ANSI_1252, even when the output is
                // encoded as UTF-8.
                if (headerVariable == "\$DWGCODEPAGE") {
                    emit(code, "ANSI_1252")
                    headerVariable = null
                    continue
                }
                // The value of `$ACADVER` becomes the chosen target version, so the header agrees
                // with the output encoding.
                if (headerVariable == "\$ACADVER") {
                    emit(code, targetVersion)
                    headerVariable = null
                    continue
                }
                // Only the first value after a variable name is tracked; any further pairs of that
                // variable pass through unchanged.
                headerVariable = null
            }
            emit(code, valueLine)
        }
        return written
    }

    /**
     * `valueLine` is the line number of the value, so the code sits one line above it. Codes
     * outside the integer and floating ranges are not checked beyond the 0..1071 bound.
     */
    private fun validatePair(code: Int, value: String, valueLine: Int) {
        check(code in 0..1071) { "DXF invalide : code de groupe $code hors plage à la ligne ${valueLine - 1}." }
        val trimmed = value.trim()
        val isInteger =
            code in 60..79 || code in 90..99 || code in 160..179 || code in 270..289 ||
                code in 290..299 || code in 370..389 || code in 400..409 || code in 420..429 ||
                code in 440..459 || code in 1060..1071
        // Integer groups must parse as Long, so "1.0" or a blank value is rejected.
        if (isInteger) {
            check(trimmed.toLongOrNull() != null) {
                "DXF invalide : valeur entière attendue pour le groupe $code à la ligne $valueLine."
            }
            return
        }
        // Floating groups must parse as a finite Double; "NaN" and "Infinity" parse but are
        // rejected.
        if (isFloatingCode(code)) {
            val number = trimmed.toDoubleOrNull()
            check(number != null) {
                "DXF invalide : valeur numérique attendue pour le groupe $code à la ligne $valueLine."
            }
            check(number.isFinite()) {
                "DXF invalide : valeur non finie pour le groupe $code à la ligne $valueLine."
            }
        }
    }

    /**
     * Renames the target to a backup first. If that rename fails, the temporary file is copied
     * straight over the target with no backup. Otherwise the temporary file is moved or copied in,
     * the result is checked to be non-empty, and any failure puts the backup back.
     */
    private fun replaceSafely(target: File, temporary: File) {
        val backup = File(target.parentFile, ".${target.name}.${System.nanoTime()}.autocad.bak")
        runCatching { backup.delete() }
        if (!target.renameTo(backup)) {
            temporary.copyTo(target, overwrite = true)
            runCatching { temporary.delete() }
            return
        }
        try {
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
            }
            require(target.isFile && target.length() > 0L) { "Impossible de publier le DXF réparé." }
            runCatching { backup.delete() }
            runCatching { temporary.delete() }
        } catch (error: Throwable) {
            runCatching { target.delete() }
            if (!backup.renameTo(target)) runCatching { backup.copyTo(target, overwrite = true) }
            runCatching { temporary.delete() }
            throw error
        }
    }

    /**
     * Unlisted version strings rank 0, below every known version, so they fail every `>=`
     * threshold used above.
     */
    private fun versionRank(value: String): Int = when (value.trim().uppercase(Locale.ROOT)) {
        "AC1009" -> 9
        "AC1012" -> 12
        "AC1014" -> 14
        "AC1015" -> 15
        "AC1018" -> 18
        "AC1021" -> 21
        "AC1024" -> 24
        "AC1027" -> 27
        "AC1032" -> 32
        else -> 0
    }

    private fun detectCharset(file: File): Charset {
        // A single read of up to 128 KiB is decoded as ISO-8859-1 so that each byte maps to one
        // char and the regexes can run on raw bytes.
        val prefix = file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            val read = input.read(buffer)
            if (read > 0) String(buffer, 0, read, Charsets.ISO_8859_1) else ""
        }
        // Captures the value of the group-3 pair that follows `$DWGCODEPAGE`, ignoring case and
        // tolerating LF or CRLF line ends.
        val codePage = Regex("""\${'$'}DWGCODEPAGE\s*\r?\n\s*3\s*\r?\n\s*([^\r\n]+)""", RegexOption.IGNORE_CASE)
            .find(prefix)?.groupValues?.getOrNull(1)?.trim()?.uppercase(Locale.ROOT)
        // UTF-8 is chosen only if an AC1021-or-later version string appears anywhere in the
        // prefix, or the code page names UTF-8, and the whole file also decodes as UTF-8.
        val isUnicodeAc1021 = Regex("""AC10(21|24|27|32)""").containsMatchIn(prefix) ||
            codePage == "UTF-8" || codePage == "UTF8"
        if (isUnicodeAc1021 && isUtf8(file)) return Charsets.UTF_8
        // ANSI_1251, for example, maps to windows-1251; an ANSI_ suffix the JVM does not know
        // falls back to ISO-8859-1.
        if (codePage?.startsWith("ANSI_") == true) {
            val suffix = codePage.removePrefix("ANSI_")
            return runCatching { Charset.forName("windows-$suffix") }.getOrDefault(Charsets.ISO_8859_1)
        }
        return Charset.forName("windows-1252")
    }

    /**
     * Decodes the entire file in strict mode; the first malformed or unmappable sequence throws,
     * which is caught and turned into false.
     */
    private fun isUtf8(file: File): Boolean = runCatching {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        InputStreamReader(file.inputStream(), decoder).use { stream ->
            val chars = CharArray(8192)
            while (stream.read(chars) >= 0) Unit
        }
        true
    }.getOrDefault(false)

    private fun escapeNonWestern(value: String): String {
        // Pure ASCII values are returned without building an encoder.
        if (value.none { it.code >= 128 }) return value
        val encoder = Charset.forName("windows-1252").newEncoder()
        return buildString {
            // Characters windows-1252 can encode, such as é, are kept. Others become `\U+` and
            // four uppercase hex digits, so Ж (0x416) becomes `\U+0416`. Each half of a surrogate
            // pair is escaped on its own.
            value.forEach { character ->
                if (encoder.canEncode(character)) append(character)
                else append("\\U+").append(character.code.toString(16).uppercase(Locale.ROOT).padStart(4, '0'))
            }
        }
    }

    /**
     * Group codes whose values `validatePair` parses as Double; codes in neither these nor the
     * integer ranges are left unchecked.
     */
    private fun isFloatingCode(code: Int): Boolean =
        code in 10..59 || code in 110..149 || code in 210..239 || code in 460..469 || code in 1010..1059
}
