/*
 * Builds four filled RTF reports for one DT file. It loads reference templates from app assets,
 * replaces the sample values written into them with the caller's DtInfo fields, borne coordinates
 * and computed topometry, and writes the results to a directory. generateAll computes the
 * topometry once and then runs one fill function per template. Each fill chains String extensions
 * that find a sample value or table row by index search and splice in text escaped by rtf(). A
 * search that finds nothing leaves the text unchanged instead of failing. Table rows are rebuilt
 * by cloning one template row for each borne.
 */
package ci.mdt.mobile.templates

import android.content.Context
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.MdtDates
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

object DtWordReportEngine {
    private const val REF_DIR = "official_templates_v2/dt/reference"

    fun generateAll(context: Context, info: DtInfo, bornes: List<Borne>, outDir: File): List<File> {
        // The check throws IllegalArgumentException before the directory is created or any asset
        // is read.
        require(bornes.size >= 3) { "Au moins 3 bornes sont nécessaires pour produire les rapports DT." }
        outDir.mkdirs()
        val topo = Topometry.calculate(bornes)
        val dossier = fillDossier(load(context, "DOSSIER_REMPLI.rtf"), info)
        val rapport = fillRapport(load(context, "RAPPORT_REMPLI.rtf"), info, bornes)
        val tableau = fillTableau(load(context, "TABLEAU_COORDONNEES_REMPLI.rtf"), info, bornes)
        val retour = fillRetour(load(context, "RETOUR_REMPLI.rtf"), info, bornes, topo)
        // All four contents are built before the first write, so a failing load or fill leaves no
        // new report files behind; at most outDir exists.
        return listOf(
            write(outDir, "DOSSIER.rtf", dossier),
            write(outDir, "RAPPORT.rtf", rapport),
            write(outDir, "TABLEAU_COORDONNEES.rtf", tableau),
            write(outDir, "RETOUR.rtf", retour)
        )
    }

    /**
     * Reading and writing both use ISO_8859_1, so each template byte maps to one char and survives
     * the round trip unchanged; non-Latin text therefore has to arrive through the escapes made by
     * rtf().
     */
    private fun load(context: Context, name: String): String =
        context.assets.open("$REF_DIR/$name").bufferedReader(Charsets.ISO_8859_1).use { it.readText() }

    private fun write(dir: File, name: String, content: String): File =
        File(dir, name).apply { writeText(content, Charsets.ISO_8859_1) }

    /**
     * replaceLabelValue swaps the first "48" or "531" found after its label, not the first one in
     * the whole template.
     */
    private fun fillDossier(source: String, info: DtInfo): String =
        source
            .replaceOnce("BINGERVILLE AGBASSI", info.centre.rtf())
            .replaceLabelValue("Ilot:", "48", info.ilot)
            .replaceLabelValue("Lot:", "531", info.lot)
            .replaceOnce("DEMANDEUR EXEMPLE", info.demandeur.rtf())

    /**
     * Order matters here: replaceOnce takes the first match, so the two identical date samples are
     * filled in turn, the bornage date first and the consultation date second. A blank date falls
     * back to today.
     */
    private fun fillRapport(source: String, info: DtInfo, bornes: List<Borne>): String =
        source
            .replaceOnce("BINGERVILLE AGBASSI", info.centre.rtf())
            .replaceOnce("Livre Foncier\\~: ALOBE", "Livre Foncier\\~: ${info.livreFoncier.rtf()}")
            .replaceOnce("Ilot\\~: 48", "Ilot\\~: ${info.ilot.rtf()}")
            .replaceOnce("Lot\\~: 531", "Lot\\~: ${info.lot.rtf()}")
            .replaceOnce("Morcellement de TF\\~: 105430", "Morcellement de TF\\~: ${info.morcellementTf.rtf()}")
            .replaceOnce("DH", info.section.rtf())
            .replaceOnce("22/07/2026", MdtDates.forReport(info.dateBornage.ifBlank { MdtDates.today() }))
            .replaceOnce("22/07/2026", MdtDates.forReport(info.dateConsultation.ifBlank { MdtDates.today() }))
            .replaceAfterLabelBeforeControl("Lotissement\\~:", "\\tab", info.lotissement)
            .replaceAfterLabelBeforeControl("Nom du cabinet :", "\\par", info.cabinet)
            .replaceOnce("ILOT48", "ILOT${info.ilot.rtf()}")
            .replaceCoordinateRows(bornes)

    private fun fillTableau(source: String, info: DtInfo, bornes: List<Borne>): String =
        source.fillCommonHeader(info).replaceCoordinateRows(bornes)

    /**
     * The area is rounded and clamped at zero, so 338.6 gives "339 m²" and a negative area gives
     * "0".
     */
    private fun fillRetour(source: String, info: DtInfo, bornes: List<Borne>, topo: TopometryResult): String =
        source
            .fillCommonHeader(info)
            .replaceHeaderNumber("ILOT\\~:", "48", info.ilot)
            .replaceOnce("LOT\\~: 531", "LOT\\~: ${info.lot.rtf()}")
            .replaceOnce("339 m\\'b2", "${topo.area.roundToInt().coerceAtLeast(0)} m\\'b2")
            .replaceOnce("00 Ha 03 A 39 Ca", Topometry.contenance(topo.area))
            .replaceReturnRows(bornes, topo)

    /**
     * Shared by TABLEAU and RETOUR; the leading space in " DH" limits that match to a separate
     * word.
     */
    private fun String.fillCommonHeader(info: DtInfo): String =
        this
            .replaceOnce("BINGERVILLE AGBASSI", info.centre.rtf())
            .replaceOnce("Ilot:", "Ilot:")
            .replaceHeaderNumber("Ilot:", "48", info.ilot)
            .replaceHeaderNumber("Lot:", "531", info.lot)
            .replaceOnce("Morcellement de TF\\~: 105430", "Morcellement de TF\\~: ${info.morcellementTf.rtf()}")
            .replaceOnce(" DH", " ${info.section.rtf()}")
            .replaceOnce("ALOBE", info.livreFoncier.rtf())
            .replaceOnce("ETAT-CI", info.cedant.rtf())
            .replaceOnce("DEMANDEUR EXEMPLE", info.demandeur.rtf())

    /**
     * Uses the B1 row as a pattern and replaces every row from B1 through B4 with one clone per
     * borne. With 5 bornes this yields B1..B5, each carrying its own coordinates and
     * \irowN\irowbandN index.
     */
    private fun String.replaceCoordinateRows(bornes: List<Borne>): String {
        val firstRow = dataRowBounds("B1") ?: return this
        val lastRow = dataRowBounds("B4") ?: return this
        val original = substring(firstRow.first, firstRow.second)
        val replacement = bornes.mapIndexed { index, borne ->
            val number = index + 1
            original
                .replace("B1\\cell", "B$number\\cell")
                .replace("398241.268\\cell", "${borne.x.fmtCoord()}\\cell")
                .replace("594994.853\\cell", "${borne.y.fmtCoord()}\\cell")
                .replace("\\irow1\\irowband1", "\\irow$number\\irowband$number")
        }.joinToString("")
        // The text before the B1 row and after the B4 row is kept; any rows between them are
        // dropped.
        return substring(0, firstRow.first) + replacement + substring(lastRow.second)
    }

    /**
     * The B2 row is the pattern for point rows, and the row that repeats B1 after B4 is the
     * pattern for the closing row. anglesGon needs one entry per borne. Row i takes distances[i-1]
     * and gisementsGon[i-1], and the closing row takes the last entries.
     */
    private fun String.replaceReturnRows(bornes: List<Borne>, topo: TopometryResult): String {
        val pointRowSample = dataRowBounds("B1") ?: return this
        val angleSearchFrom = indexOf("B4", pointRowSample.first)
        if (angleSearchFrom < 0) return this
        // The closing row of the table refers back to B1 after the B4 row
        val angleStart = indexOf("B1", angleSearchFrom + 2)
        if (angleStart < 0) return this
        val angleRow = dataRowBoundsAt(angleStart) ?: return this
        val orientationRow = dataRowBounds("B2") ?: return this
        val orientationSample = substring(orientationRow.first, orientationRow.second)
        val angleSample = substring(angleRow.first, angleRow.second)
        val replacement = bornes.mapIndexed { index, borne ->
            val number = index + 1
            orientationSample
                .replaceVisibleToken("2", number.toString())
                .replaceVisibleToken("B2", "B$number")
                .replaceVisibleToken("398245.079", borne.x.fmtCoord())
                .replaceVisibleToken("594980.336", borne.y.fmtCoord())
                .replaceVisibleToken("100.193", topo.anglesGon[index].fmtTopo())
                .let { row ->
                    if (index == 0) {
                        // The first point has no incoming leg, so its distance and bearing cells
                        // are blanked while the padding spaces are kept.
                        row
                            .replaceVisibleToken("15.009        ", "        ")
                            .replaceVisibleToken("183.658        ", "        ")
                    } else {
                        row
                            .replaceVisibleToken("15.009        ", "${topo.distances[index - 1].fmtTopo()}        ")
                            .replaceVisibleToken("183.658        ", "${topo.gisementsGon[index - 1].fmtTopo()}        ")
                    }
                }
                .replace("\\irow5\\irowband5", "\\irow${index + 4}\\irowband${index + 4}")
        }.joinToString("")
        val closing = angleSample
            .replaceVisibleToken("5", (bornes.size + 1).toString())
            .replaceVisibleToken("22.513        ", "${topo.distances.last().fmtTopo()}        ")
            .replaceVisibleToken("83.659        ", "${topo.gisementsGon.last().fmtTopo()}        ")
            .replace("\\irow8\\irowband8", "\\irow${bornes.size + 4}\\irowband${bornes.size + 4}")
        // Everything from the B1 row through the closing-row pattern is replaced, including the
        // template's own B2..B4 rows.
        return substring(0, pointRowSample.first) + replacement + closing + substring(angleRow.second)
    }

    // Bounds of the table row holding the token, searched after the coordinates heading
    private fun String.dataRowBounds(token: String): Pair<Int, Int>? {
        // If the heading is missing, the search starts at offset 0.
        val fromCoordinateArea = indexOf("TABLEAU DE COORDONNEES").coerceAtLeast(0)
        val tokenIndex = indexOf(token, fromCoordinateArea)
        if (tokenIndex < 0) return null
        // The start sits just after the previous \row, so the returned range covers exactly one
        // row including its own trailing \row.
        val rowStart = lastIndexOf("\\row", tokenIndex).takeIf { it >= 0 } ?: return null
        val rowEnd = indexOf("\\row", tokenIndex).takeIf { it >= 0 } ?: return null
        return (rowStart + "\\row".length) to (rowEnd + "\\row".length)
    }

    private fun String.dataRowBoundsAt(tokenIndex: Int): Pair<Int, Int>? {
        val rowStart = lastIndexOf("\\row", tokenIndex).takeIf { it >= 0 } ?: return null
        val rowEnd = indexOf("\\row", tokenIndex).takeIf { it >= 0 } ?: return null
        return (rowStart + "\\row".length) to (rowEnd + "\\row".length)
    }

    /**
     * Only text written right after a "\loch\f0 " font switch matches, and only the first such
     * occurrence is replaced.
     */
    private fun String.replaceVisibleToken(sample: String, value: String): String {
        val oldText = "\\loch\\f0 $sample"
        val newText = "\\loch\\f0 ${value.rtf()}"
        return if (contains(oldText)) replaceFirst(oldText, newText) else this
    }

    private fun String.replaceHeaderNumber(label: String, sample: String, value: String): String {
        val start = indexOf(label)
        if (start < 0) return this
        val numberIndex = indexOf(sample, start)
        if (numberIndex < 0) return this
        return substring(0, numberIndex) + value.rtf() + substring(numberIndex + sample.length)
    }

    private fun String.replaceLabelValue(label: String, sample: String, value: String): String {
        val start = indexOf(label)
        if (start < 0) return this
        val valueIndex = indexOf(sample, start)
        if (valueIndex < 0) return this
        return substring(0, valueIndex) + value.rtf() + substring(valueIndex + sample.length)
    }

    /**
     * Everything between the label and the next control word is replaced by a space and the value.
     * For example "Nom du cabinet : OLD\par" becomes "Nom du cabinet : X\par".
     */
    private fun String.replaceAfterLabelBeforeControl(label: String, control: String, value: String): String {
        val start = indexOf(label)
        if (start < 0) return this
        val labelEnd = start + label.length
        val controlIndex = indexOf(control, labelEnd)
        if (controlIndex < 0) return this
        return substring(0, labelEnd) + " ${value.rtf()}" + substring(controlIndex)
    }

    private fun String.replaceOnce(sample: String, value: String): String {
        val index = indexOf(sample)
        if (index < 0) return this
        // A value that already holds a backslash is treated as escaped RTF and inserted as is; any
        // other value is escaped here.
        val replacement = if (value.contains('\\')) value else value.rtf()
        return substring(0, index) + replacement + substring(index + sample.length)
    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale, so 398241.2684
     * becomes "398241.268".
     */
    private fun Double.fmtCoord(): String = "%.3f".format(Locale.US, this)
    private fun Double.fmtTopo(): String = "%.3f".format(Locale.US, this)

    // Escapes text for RTF: Latin-1 as \'hh, other characters as signed \uN
    private fun String.rtf(): String = buildString {
        for (ch in this@rtf) {
            when {
                ch == '\\' -> append("\\\\")
                ch == '{' -> append("\\{")
                ch == '}' -> append("\\}")
                // A CRLF pair produces two \line breaks.
                ch == '\n' || ch == '\r' -> append("\\line ")
                ch.code in 32..126 -> append(ch)
                else -> {
                    // String.toByteArray substitutes '?' for characters Latin-1 cannot encode.
                    // Since a literal '?' was already handled as ASCII, a '?' byte here marks an
                    // unmappable character.
                    val b = ch.toString().toByteArray(Charsets.ISO_8859_1)
                    if (b.size == 1 && (b[0].toInt() and 0xff) != '?'.code) {
                        append("\\'")
                        // For example 'é' (U+00E9) becomes \'e9.
                        append("%02x".format(Locale.US, b[0].toInt() and 0xff))
                    } else {
                        val unicode = ch.code.takeIf { it <= Short.MAX_VALUE.toInt() } ?: (ch.code - 65536)
                        append("\\u").append(unicode).append('?')
                    }
                }
            }
        }
    }
}
