/*
 * Renders four A4-sized PDF reports from a DtInfo record and an ordered list of bornes, using
 * Android's PdfDocument canvas: a cover page, the geometer's report, a coordinate table and a
 * closure-and-area table. generateAll checks that there are at least three bornes and computes the
 * topometry once, then calls each generator in turn. Each generator owns its own PdfDocument,
 * draws every page through withFinishedPage, saves it with write and closes the document in a
 * finally block. The table generators share an idx/pageNo loop in which each page decides how many
 * rows it draws. Every text helper reconfigures the one Paint passed in before drawing, so a page
 * can reuse a single Paint.
 */
package ci.mdt.mobile.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.MdtDates
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

object DtPdfReportEngine {
    /**
     * Page size in PostScript points, the unit PdfDocument uses: 595 x 842 is A4 portrait. All
     * coordinates below are in these units, with the origin at the top-left and y growing
     * downwards.
     */
    private const val PW = 595
    private const val PH = 842
    /**
     * The frame is inset 24 points from every edge (595 - 24 = 571, 842 - 24 = 818), and frame
     * draws it on every page.
     */
    private val border = RectF(24f, 24f, 571f, 818f)

    /**
     * Holds the four written files, and files lists them in the fixed order dossier, rapport,
     * tableau, retour.
     */
    data class Result(
        val dossier: File,
        val rapport: File,
        val tableauCoordonnees: File,
        val retour: File,
    ) { val files: List<File> get() = listOf(dossier, rapport, tableauCoordonnees, retour) }

    /**
     * Kotlin evaluates the named arguments in the order they are written, so the files are
     * produced dossier first and retour last. If one generator throws, the files already written
     * stay on disk and the later ones are not produced.
     */
    fun generateAll(info: DtInfo, bornes: List<Borne>, outDir: File): Result {
        // Fewer than three bornes throws IllegalArgumentException before any directory or file is
        // touched.
        require(bornes.size >= 3) { "Au moins 3 bornes sont nécessaires pour produire les rapports DT PDF." }
        outDir.mkdirs()
        // The topometry is computed before any PDF is drawn, so a failure here leaves no files
        // from this call. Only generateRetour uses the result.
        val topo = Topometry.calculate(bornes)
        return Result(
            dossier = generateDossier(info, File(outDir, "DOSSIER.pdf")),
            rapport = generateRapport(info, bornes, File(outDir, "RAPPORT.pdf")),
            tableauCoordonnees = generateTableau(info, bornes, File(outDir, "TABLEAU_COORDONNEES.pdf")),
            retour = generateRetour(info, bornes, topo, File(outDir, "RETOUR.pdf")),
        )
    }

    /**
     * Draws a single cover page from info alone and writes it to out, returning the same File.
     */
    fun generateDossier(info: DtInfo, out: File): File {
        val doc = PdfDocument()
        try {
            withFinishedPage(doc, 1) { c ->
                white(c); frame(c)
                val p = Paint(Paint.ANTI_ALIAS_FLAG)
                // The x centres 190 and 425 split the header into two columns: ministry lines on
                // the left and the republic lines on the right.
                centered(c, "MINISTERE DE L’ECONOMIE ET DES FINANCES", 190f, 82f, 9.2f, p)
                centered(c, "DIRECTION GENERALE DES IMPOTS", 190f, 104f, 9.2f, p)
                centered(c, "DIRECTION DU CADASTRE", 190f, 125f, 9.2f, p)
                centered(c, "REPUBLIQUE DE COTE D’IVOIRE", 425f, 82f, 9.2f, p)
                centered(c, "Union - Discipline - Travail", 425f, 105f, 9.2f, p)

                // The title box is not centred on the page: title.centerX() = (105 + 518) / 2 =
                // 311.5, while the other centred lines use 297.5.
                val title = RectF(105f, 238f, 518f, 388f)
                c.drawRect(title, stroke(4.2f))
                centered(c, "DOSSIER DE", title.centerX(), 304f, 31f, p, bold = true, serif = true)
                centered(c, "CALCULS", title.centerX(), 365f, 31f, p, bold = true, serif = true)

                centered(c, "DOSSIER TECHNIQUE DE MORCELLEMENT", 297.5f, 480f, 18f, p, bold = true, serif = true, underline = true)
                // A blank centre falls back to a fixed default. The text shrinks from 14 down to 9
                // points until it fits the 325-point-wide box.
                centeredFitted(c, "CENTRE: ${info.centre.ifBlank { "BINGERVILLE" }}", RectF(135f, 548f, 460f, 574f), 14f, 9f, p, bold = true)
                centeredFitted(c, "Ilot: ${info.ilot}", RectF(155f, 580f, 290f, 606f), 13f, 9f, p, bold = true)
                centeredFitted(c, "Lot:${info.lot}", RectF(310f, 580f, 445f, 606f), 13f, 9f, p, bold = true)
                centeredFitted(c, "Demandeur: ${info.demandeur}", RectF(120f, 612f, 475f, 642f), 13f, 8f, p, bold = true)
            }
            write(doc, out)
        } finally { doc.close() }
        return out
    }

    /**
     * Paginates the bornes at most 20 rows per page. For example, 45 bornes give pages of 20, 20
     * and 5 rows, and page 2 and later carry the "SUITE" title.
     */
    fun generateTableau(info: DtInfo, bornes: List<Borne>, out: File): File {
        val doc = PdfDocument()
        try {
            var idx = 0
            var pageNo = 1
            while (idx < bornes.size) {
                // The row count is fixed before the page is drawn, so the drawing block and the
                // idx advance below use the same value.
                val pageRows = minOf(20, bornes.size - idx)
                withFinishedPage(doc, pageNo) { c ->
                    white(c); frame(c)
                    val p = Paint(Paint.ANTI_ALIAS_FLAG)
                    drawCommonReportHeader(c, info, p)
                    val title = if (pageNo == 1) "TABLEAU DE COORDONNEES" else "TABLEAU DE COORDONNEES - SUITE"
                    centered(c, title, 297.5f, 216f, 18f, p, bold = true, serif = true, underline = true)
                    val left = 128f; val right = 466f; val top = 260f; val headerBottom = 292f; val rowH = 24f
                    // With a full page of 20 rows, bottom = 292 + 20 * 24 = 772, which stays
                    // inside the frame at 818.
                    val bottom = headerBottom + pageRows * rowH
                    val borderPaint = stroke(0.8f)
                    c.drawRect(left, top, right, bottom, borderPaint)
                    c.drawLine(left, headerBottom, right, headerBottom, borderPaint)
                    val x1 = 208f; val x2 = 338f
                    c.drawLine(x1, top, x1, bottom, borderPaint); c.drawLine(x2, top, x2, bottom, borderPaint)
                    // Only the interior row separators are drawn here, because drawRect already
                    // supplies the top and bottom edges.
                    for (i in 1 until pageRows) c.drawLine(left, headerBottom + i * rowH, right, headerBottom + i * rowH, borderPaint)
                    centered(c, "Bornes", 168f, headerBottom - 10f, 12.5f, p, bold = true, serif = true)
                    centered(c, "X", 273f, headerBottom - 10f, 12.5f, p, bold = true, serif = true)
                    centered(c, "Y", 402f, headerBottom - 10f, 12.5f, p, bold = true, serif = true)
                    for (i in 0 until pageRows) {
                        val b = bornes[idx + i]
                        // The baseline sits 17 points below the top of each 24-point row.
                        val y = headerBottom + i * rowH + 17f
                        // Labels use the global index, so numbering carries across pages: the
                        // first row of page 2 is B21.
                        centered(c, "B${idx + i + 1}", 168f, y, 11.6f, p, serif = true)
                        centered(c, fmtCoord(b.x), 273f, y, 11.3f, p, serif = true)
                        centered(c, fmtCoord(b.y), 402f, y, 11.3f, p, serif = true)
                    }
                }
                idx += pageRows; pageNo++
            }
            write(doc, out)
        } finally { doc.close() }
        return out
    }

    /**
     * Page 1 carries the identity block, the dates and the list of source documents before the
     * table starts at y = 620. Later pages use the common header, and their table starts at 250.
     * The row count is computed inside the page block from the remaining height.
     */
    fun generateRapport(info: DtInfo, bornes: List<Borne>, out: File): File {
        val doc = PdfDocument()
        try {
            var idx = 0
            var pageNo = 1
            while (idx < bornes.size) {
                // Set inside the page block and read after it, so that idx advances by exactly the
                // number of rows drawn.
                var pageRows = 0
                withFinishedPage(doc, pageNo) { c ->
                    white(c); frame(c)
                    val p = Paint(Paint.ANTI_ALIAS_FLAG)
                    var y: Float
                    if (pageNo == 1) {
                        centered(c, "MINISTERE DE L’ECONOMIE", 145f, 75f, 9.2f, p)
                        centered(c, "DIRECTION DES IMPOTS", 145f, 87f, 9.2f, p)
                        centered(c, "DIRECTION DU CADASTRE", 145f, 101f, 12.5f, p, bold = true)
                        centered(c, "REPUBLIQUE DE COTE D’IVOIRE", 445f, 75f, 9.2f, p)
                        centered(c, "RAPPORT DU GEOMETRE", 297.5f, 150f, 18f, p, bold = true, serif = true, underline = true)
                        drawRapportIdentity(c, info, p)
                        text(c, "Date de bornage fait sur le terrain par le Géomètre", 56f, 255f, 10.4f, p, serif = true)
                        // A blank date falls back to today's date before MdtDates.forReport
                        // formats it. The date consultation below does the same.
                        text(c, ": ${MdtDates.forReport(info.dateBornage.ifBlank { MdtDates.today() })}", 305f, 255f, 10.4f, p, serif = true)
                        text(c, "Date de consultation des documents cadastraux", 56f, 270f, 10.4f, p, serif = true)
                        text(c, ": ${MdtDates.forReport(info.dateConsultation.ifBlank { MdtDates.today() })}", 305f, 270f, 10.4f, p, serif = true)
                        text(c, "DOCUMENTS DE BASE UTILISES", 56f, 299f, 12f, p, bold = true, serif = true)
                        text(c, "CADASTRE :", 56f, 315f, 12f, p, bold = true, serif = true)
                        text(c, "N° de la section du plan :", 56f, 330f, 10.4f, p, serif = true)
                        text(c, "N° du dossier ....................................................................", 56f, 345f, 10.4f, p, serif = true)
                        text(c, "SERVICE DE LA TOPOGRAPHIE :", 56f, 361f, 12f, p, bold = true, serif = true)
                        text(c, "Projet : ......................  néant ............................................", 56f, 376f, 10.4f, p, serif = true)
                        text(c, "N° du dossier : .........................................  néant ..................", 56f, 391f, 10.4f, p, serif = true)
                        text(c, "BNETD :", 56f, 407f, 12f, p, bold = true, serif = true)
                        text(c, "Document utilisé ...................  néant ........................................", 56f, 422f, 10.4f, p, serif = true)
                        text(c, "GEOMETRE PRIVE", 56f, 451f, 12f, p, bold = true, serif = true)
                        fitted(c, "Nom du cabinet : ${info.cabinet}", RectF(56f, 457f, 510f, 478f), 10.4f, 7.5f, p, serif = true)
                        text(c, "Document utilisé .........................................  néant ...................", 56f, 491f, 10.4f, p, serif = true)
                        text(c, "AUTRES : ............. néant ...........................................", 56f, 522f, 11f, p, bold = true, serif = true)
                        fitted(c, "LES COORDONNEES DOIVENT ETRE CELLES DU SYSTEME DU CADASTRE", RectF(56f, 532f, 540f, 551f), 10.2f, 8.5f, p, bold = true, serif = true)
                        fitted(c, "COORDONNEES DES SOMMETS DE L’ILOT UTILISE OU POLYGONATION", RectF(56f, 550f, 540f, 570f), 10.2f, 8.2f, p, bold = true, italic = true, serif = true)
                        centered(c, "ILOT${info.ilot}", 297.5f, 591f, 12.5f, p, bold = true, italic = true, serif = true)
                        y = 620f
                    } else {
                        drawCommonReportHeader(c, info, p)
                        centered(c, "RAPPORT DU GEOMETRE - COORDONNEES (SUITE)", 297.5f, 210f, 16f, p, bold = true, serif = true, underline = true)
                        y = 250f
                    }
                    // The column header band is 26 points tall, and the table's outer rectangle
                    // starts at y.
                    val left = 128f; val right = 466f; val headerBottom = y + 26f; val rowH = 22f
                    // Rows that fit above the bottom margin, at least one per page
                    pageRows = minOf(((792f - headerBottom) / rowH).toInt().coerceAtLeast(1), bornes.size - idx)
                    // The rows stop above y = 792. On page 1, headerBottom = 646, so (792 - 646) /
                    // 22 = 6.6 gives 6 rows. On later pages, headerBottom = 276, which gives 23
                    // rows.
                    val bottom = headerBottom + pageRows * rowH
                    val borderPaint = stroke(0.8f)
                    c.drawRect(left, y, right, bottom, borderPaint)
                    c.drawLine(left, headerBottom, right, headerBottom, borderPaint)
                    val x1 = 208f; val x2 = 338f
                    c.drawLine(x1, y, x1, bottom, borderPaint); c.drawLine(x2, y, x2, bottom, borderPaint)
                    for (i in 1 until pageRows) c.drawLine(left, headerBottom + i * rowH, right, headerBottom + i * rowH, borderPaint)
                    centered(c, "Bornes", 168f, y + 18f, 11.6f, p, bold = true, serif = true)
                    centered(c, "X", 273f, y + 18f, 11.6f, p, bold = true, serif = true)
                    centered(c, "Y", 402f, y + 18f, 11.6f, p, bold = true, serif = true)
                    for (i in 0 until pageRows) {
                        val b = bornes[idx + i]
                        // The text baseline sits 16 points below the top of each 22-point row.
                        val ty = headerBottom + i * rowH + 16f
                        centered(c, "B${idx + i + 1}", 168f, ty, 10.8f, p, serif = true)
                        centered(c, fmtCoord(b.x), 273f, ty, 10.6f, p, serif = true)
                        centered(c, fmtCoord(b.y), 402f, ty, 10.6f, p, serif = true)
                    }
                }
                // Because idx advances by the count the page actually drew, no borne is skipped or
                // repeated. The minimum of one row per page guarantees the loop ends.
                idx += pageRows
                pageNo++
            }
            write(doc, out)
        } finally { doc.close() }
        return out
    }

    /**
     * Builds one row per borne plus a closing row back to B1, then paginates them. Row i shows
     * anglesGon[i], and from the second row on it shows distances[i - 1] and gisementsGon[i - 1].
     * The closing row reads the last entries of both lists. For example, 4 bornes give rows 1 to 4
     * plus row 5 "B1". This indexing needs anglesGon to have at least bornes.size entries and
     * distances and gisementsGon to be non-empty.
     */
    fun generateRetour(info: DtInfo, bornes: List<Borne>, topo: TopometryResult, out: File): File {
        data class ReturnRow(
            val point: String,
            val borne: String,
            val x: String,
            val y: String,
            val angle: String,
            val distance: String,
            val gisement: String,
        )

        // All rows are built first, so pagination counts the closing row like any other.
        val rows = ArrayList<ReturnRow>()
        bornes.forEachIndexed { i, b ->
            rows += ReturnRow(
                point = (i + 1).toString(),
                borne = "B${i + 1}",
                x = fmtCoord(b.x),
                y = fmtCoord(b.y),
                angle = fmtTopo(topo.anglesGon[i]),
                distance = if (i == 0) "" else fmtTopo(topo.distances[i - 1]),
                gisement = if (i == 0) "" else fmtTopo(topo.gisementsGon[i - 1]),
            )
        }
        // Closing row back to the first borne
        rows += ReturnRow((bornes.size + 1).toString(), "B1", "", "", "", fmtTopo(topo.distances.last()), fmtTopo(topo.gisementsGon.last()))

        val doc = PdfDocument()
        try {
            var idx = 0
            var pageNo = 1
            while (idx < rows.size) {
                var pageRows = 0
                withFinishedPage(doc, pageNo) { c ->
                    white(c); frame(c)
                    val p = Paint(Paint.ANTI_ALIAS_FLAG)
                    drawCommonReportHeader(c, info, p)
                    val title = if (pageNo == 1) "TABLEAU DE COORDONNEES" else "TABLEAU DE COORDONNEES - SUITE"
                    centered(c, title, 297.5f, 205f, 18f, p, bold = true, serif = true, underline = true)
                    centered(c, "CALCUL RETOUR ET CALCUL DE SURFACE", 297.5f, 228f, 17f, p, bold = true, serif = true, underline = true)
                    val top: Float
                    // Only page 1 carries the surface box between y = 258 and 338, which pushes
                    // the main table down to 362. Continuation pages start the table at 255.
                    if (pageNo == 1) {
                        top = 362f
                        // There are four x boundaries, giving three cells: ilot/lot, rounded
                        // surface and the contenance text.
                        val x = floatArrayOf(67f, 262f, 397f, 528f)
                        val b = stroke(0.8f)
                        c.drawRect(x[0], 258f, x[3], 338f, b)
                        c.drawLine(x[0], 292f, x[3], 292f, b)
                        c.drawLine(x[1], 292f, x[1], 338f, b)
                        c.drawLine(x[2], 292f, x[2], 338f, b)
                        centered(c, "CALCUL DE SURFACE", 297.5f, 281f, 11.5f, p, serif = true)
                        centeredFitted(c, "ILOT :${info.ilot}     LOT : ${info.lot}", RectF(x[0], 298f, x[1], 334f), 11f, 7.5f, p, serif = true)
                        // The area is rounded to the nearest whole m² and clamped at zero. For
                        // example, 512.6 prints as 513, and a negative area prints as 0.
                        centeredFitted(c, "SURFACE : ${topo.area.roundToInt().coerceAtLeast(0)} m²", RectF(x[1], 298f, x[2], 334f), 11f, 7.5f, p, serif = true)
                        centeredFitted(c, Topometry.contenance(topo.area), RectF(x[2], 298f, x[3], 334f), 10.5f, 7f, p, serif = true)
                    } else top = 255f

                    // The eight boundaries give seven columns, in the same order as labels and
                    // values below.
                    val x = floatArrayOf(67f, 107f, 152f, 242f, 327f, 394f, 462f, 528f)
                    // There are two 36-point header bands. On page 1, g2 = 434, so (792 - 434) /
                    // 38 = 9.4 gives 9 rows. On later pages, g2 = 327, which gives 12 rows.
                    val g1 = top + 36f; val g2 = g1 + 36f; val rowH = 38f
                    // Rows that fit above the bottom margin, at least one per page
                    pageRows = minOf(((792f - g2) / rowH).toInt().coerceAtLeast(1), rows.size - idx)
                    val bottom = g2 + pageRows * rowH
                    val b = stroke(0.8f)
                    c.drawRect(x.first(), top, x.last(), bottom, b)
                    c.drawLine(x.first(), g1, x.last(), g1, b)
                    c.drawLine(x.first(), g2, x.last(), g2, b)
                    // In the top band, only x[4] divides the columns, splitting COORDONNEES
                    // (columns 0 to 3) from CALCUL RETOUR (columns 4 to 6).
                    c.drawLine(x[4], top, x[4], g1, b)
                    // The interior verticals x[1] to x[6] start at g1, so the top band's group
                    // titles span several columns.
                    for (i in 1 until x.lastIndex) c.drawLine(x[i], g1, x[i], bottom, b)
                    for (i in 1 until pageRows) c.drawLine(x.first(), g2 + i * rowH, x.last(), g2 + i * rowH, b)
                    centered(c, "COORDONNEES", (x[0] + x[4]) / 2f, top + 23f, 11f, p, serif = true)
                    centered(c, "CALCUL RETOUR", (x[4] + x[7]) / 2f, top + 23f, 11f, p, serif = true)
                    val labels = listOf("POINT", "BORNE", "X", "Y", "ANGLES", "DISTANCES", "GISEMENTS")
                    // Each label's box is inset 1 point from the grid lines so the fitted text
                    // does not touch them.
                    labels.forEachIndexed { i, label -> centeredFitted(c, label, RectF(x[i] + 1f, g1 + 1f, x[i + 1] - 1f, g2 - 1f), 9.8f, 7f, p, serif = true) }
                    for (i in 0 until pageRows) {
                        val row = rows[idx + i]
                        val ty = g2 + i * rowH + 24f
                        val values = listOf(row.point, row.borne, row.x, row.y, row.angle, row.distance, row.gisement)
                        // The cell box runs from ty - 20 to ty + 8, and the text is centred
                        // vertically in it. Blank values, such as the first row's distance, draw
                        // nothing.
                        values.forEachIndexed { cIdx, value -> centeredFitted(c, value, RectF(x[cIdx] + 2f, ty - 20f, x[cIdx + 1] - 2f, ty + 8f), 9.7f, 6.8f, p, serif = true) }
                    }
                }
                idx += pageRows
                pageNo++
            }
            write(doc, out)
        } finally { doc.close() }
        return out
    }

    /**
     * Draws the report's identity fields in two columns of fitted boxes. Each string includes its
     * label, so it is never blank and always drawn, even when the field itself is empty.
     */
    private fun drawRapportIdentity(c: Canvas, info: DtInfo, p: Paint) {
        fitted(c, "Livre Foncier : ${info.livreFoncier}", RectF(56f, 178f, 270f, 198f), 10.5f, 8f, p, serif = true)
        fitted(c, "Centre : ${info.centre}", RectF(270f, 178f, 540f, 198f), 10.5f, 8f, p, serif = true)
        fitted(c, "Lotissement : ${info.lotissement}", RectF(56f, 196f, 270f, 216f), 10.5f, 7.5f, p, serif = true)
        fitted(c, "Ilot : ${info.ilot}                 Lot : ${info.lot}", RectF(270f, 196f, 540f, 216f), 10.5f, 7.5f, p, serif = true)
        fitted(c, "Morcellement de TF : ${info.morcellementTf}", RectF(56f, 214f, 350f, 234f), 10.5f, 7.5f, p, serif = true)
        fitted(c, "Section : ${info.section}", RectF(340f, 214f, 540f, 234f), 10.5f, 7.5f, p, serif = true)
    }

    /**
     * Draws the authority block centred on x = 145 and, on the right, the parcel fields. Each
     * field shrinks from 9.2 to 7 points to fit a box 263 points wide.
     */
    private fun drawCommonReportHeader(c: Canvas, info: DtInfo, p: Paint) {
        centered(c, "REPUBLIQUE DE COTE D’IVOIRE", 145f, 74f, 9.1f, p)
        centered(c, "MINISTERE DE L’ECONOMIE", 145f, 96f, 9.1f, p)
        centered(c, "ET DES FINANCES", 145f, 108f, 9.1f, p)
        centered(c, "DIRECTION DES IMPOTS", 145f, 120f, 9.1f, p)
        centered(c, "DIRECTION DU CADASTRE", 145f, 134f, 12.2f, p, bold = true)

        fitted(c, "Centre : ${info.centre}", RectF(282f, 70f, 545f, 84f), 9.2f, 7f, p)
        fitted(c, "Ilot: ${info.ilot}                 Lot: ${info.lot}", RectF(282f, 84f, 545f, 99f), 9.2f, 7f, p)
        fitted(c, "Morcellement de TF : ${info.morcellementTf}", RectF(282f, 99f, 545f, 114f), 9.2f, 7f, p)
        fitted(c, "Section : ${info.section}", RectF(282f, 114f, 545f, 129f), 9.2f, 7f, p)
        fitted(c, "Livre Foncier : ${info.livreFoncier}", RectF(282f, 129f, 545f, 144f), 9.2f, 7f, p)
        fitted(c, "Cédant : ${info.cedant}", RectF(282f, 147f, 545f, 162f), 9.2f, 7f, p)
        fitted(c, "Demandeur : ${info.demandeur}", RectF(282f, 162f, 545f, 177f), 9.2f, 7f, p)
    }

    /**
     * Fills the whole page white before anything else is drawn.
     */
    private fun white(c: Canvas) { c.drawColor(Color.WHITE) }
    private fun frame(c: Canvas) { c.drawRect(border, stroke(0.55f)) }
    /**
     * Creates a fresh Paint on every call, so stroke settings never leak into the shared text
     * Paint.
     */
    private fun stroke(width: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = width }
    /**
     * Resets every text attribute on each call, so underline or bold set by an earlier call cannot
     * carry over. The alignment is always LEFT because centered and centeredFitted compute their
     * own x.
     */
    private fun config(p: Paint, size: Float, bold: Boolean = false, italic: Boolean = false, serif: Boolean = false, underline: Boolean = false) {
        p.color = Color.BLACK
        p.style = Paint.Style.FILL
        p.textSize = size
        p.isUnderlineText = underline
        p.typeface = Typeface.create(if (serif) Typeface.SERIF else Typeface.SANS_SERIF, when { bold && italic -> Typeface.BOLD_ITALIC; bold -> Typeface.BOLD; italic -> Typeface.ITALIC; else -> Typeface.NORMAL })
        p.textAlign = Paint.Align.LEFT
    }
    /**
     * Draws at a left x, with y as the text baseline.
     */
    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float, p: Paint, bold: Boolean = false, italic: Boolean = false, serif: Boolean = false, underline: Boolean = false) { config(p, size, bold, italic, serif, underline); c.drawText(s, x, y, p) }
    /**
     * Centres by measuring with the configured Paint. For example, a text 100 points wide at cx =
     * 297.5 starts at 247.5.
     */
    private fun centered(c: Canvas, s: String, cx: Float, y: Float, size: Float, p: Paint, bold: Boolean = false, italic: Boolean = false, serif: Boolean = false, underline: Boolean = false) { config(p, size, bold, italic, serif, underline); c.drawText(s, cx - p.measureText(s) / 2f, y, p) }
    // Shrinks the text size until it fits the box width, then draws it left-aligned and vertically centred
    private fun fitted(c: Canvas, s: String, box: RectF, maxSize: Float, minSize: Float, p: Paint, bold: Boolean = false, italic: Boolean = false, serif: Boolean = false) {
        // Blank text returns before the Paint is changed.
        if (s.isBlank()) return
        var size = maxSize
        // The size steps down by 0.3 until the text fits or the size reaches minSize. For example,
        // starting at 10.5 with a minimum of 8, the loop runs 10.5, 10.2 … 8.1 and exits at 7.8,
        // which max then raises back to 8. Text that is still too wide at minSize overflows the
        // box.
        while (size > minSize) { config(p, size, bold, italic, serif); if (p.measureText(s) <= box.width()) break; size -= 0.3f }
        config(p, max(minSize, size), bold, italic, serif)
        val fm = p.fontMetrics
        // Since ascent is negative, this places the glyphs' midpoint on the box centre. For
        // example, with ascent -10, descent 3 and centreY 188, the baseline is 191.5.
        val baseline = box.centerY() - (fm.ascent + fm.descent) / 2f
        c.drawText(s, box.left, baseline, p)
    }
    /**
     * Uses the same shrink-to-fit sizing and vertical centring as fitted, but centres the text
     * horizontally in the box.
     */
    private fun centeredFitted(c: Canvas, s: String, box: RectF, maxSize: Float, minSize: Float, p: Paint, bold: Boolean = false, italic: Boolean = false, serif: Boolean = false) {
        if (s.isBlank()) return
        var size = maxSize
        while (size > minSize) { config(p, size, bold, italic, serif); if (p.measureText(s) <= box.width()) break; size -= 0.3f }
        config(p, max(minSize, size), bold, italic, serif)
        val fm = p.fontMetrics
        val baseline = box.centerY() - (fm.ascent + fm.descent) / 2f
        c.drawText(s, box.centerX() - p.measureText(s) / 2f, baseline, p)
    }
    /**
     * Opens a page numbered pageNo and finishes it whether or not block throws, so the caller's
     * finally never closes the document with a page still open. If finishPage also fails, that
     * error is attached to the original exception as suppressed.
     */
    private inline fun withFinishedPage(doc: PdfDocument, pageNo: Int, block: (Canvas) -> Unit) {
        val page = doc.startPage(PdfDocument.PageInfo.Builder(PW, PH, pageNo).create())
        try { block(page.canvas) } catch (e: Throwable) {
            try { doc.finishPage(page) } catch (e1: Throwable) { e.addSuppressed(e1) }
            throw e
        }
        doc.finishPage(page)
    }
    /**
     * Creates the parent directory, streams the document through a buffered stream that use
     * closes, then requires a non-empty file. Otherwise it throws IllegalArgumentException naming
     * the file.
     */
    private fun write(doc: PdfDocument, out: File) { out.parentFile?.mkdirs(); FileOutputStream(out).buffered().use(doc::writeTo); require(out.isFile && out.length() > 0L) { "Le PDF ${out.name} n'a pas pu être créé." } }
    /**
     * Locale.US always gives a dot as the decimal separator, whatever the device locale. For
     * example, 1234.56789 becomes "1234.568".
     */
    private fun fmtCoord(v: Double): String = String.format(Locale.US, "%.3f", v)
    /**
     * Uses the same three-decimal Locale.US format as fmtCoord, applied to angles, distances and
     * gisements.
     */
    private fun fmtTopo(v: Double): String = String.format(Locale.US, "%.3f", v)
}
