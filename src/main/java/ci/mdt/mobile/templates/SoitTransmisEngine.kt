/*
 * Builds a one-page French transmittal letter from a PlInfo record in two formats. The RTF path
 * assembles the document as a string, embeds the logo as hex PNG data and writes it as ASCII. The
 * PDF path draws onto one 595 x 842 point PdfDocument page. Both paths use the same dossier and
 * date formatting and signerLine, so the two outputs carry the same text. In the PDF path every
 * helper shares one Paint and sets its own size and typeface before drawing, and the fitting
 * helpers shrink the font step by step with wrap splitting text into lines.
 */
package ci.mdt.mobile.templates

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import ci.mdt.mobile.model.MdtDates
import ci.mdt.mobile.model.PlInfo
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * "Soit transmis" de la Direction Régionale d'Abidjan Nord VI, Service du Cadastre de BINGERVILLE.
 */
internal object SoitTransmisEngine {

    /**
     * Holds the two files written by generateAll.
     */
    data class Result(val rtf: File, val pdf: File)

    fun generate(context: Context, info: PlInfo, outDir: File): File {
        /**
         * The mkdirs result is not checked, so a directory that cannot be created shows up as an
         * exception from writeText.
         */
        outDir.mkdirs()
        val logo = context.assets.open("official_templates_v2/pl/pieces/LOGO_DGI_REFERENCE.png").use { it.readBytes() }
        val out = File(outDir, "SOIT_TRANSMIS.rtf")
        out.writeText(buildRtf(info, logo), Charsets.US_ASCII)
        return out
    }

    fun generatePdf(context: Context, info: PlInfo, outDir: File): File {
        outDir.mkdirs()
        val out = File(outDir, "SOIT_TRANSMIS.pdf")
        val document = PdfDocument()
        try {
            // The page is 595 x 842 in PDF points, and renderPdf's coordinates assume that width.
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
            val page = document.startPage(pageInfo)
            // A started page must be finished before the document is written. The finally block
            // finishes it even when rendering throws, and the exception still propagates.
            try {
                renderPage(
                    context = context,
                    canvas = page.canvas,
                    info = info
                )
            } finally {
                document.finishPage(page)
            }
            // use flushes and closes the buffered stream after writeTo.
            BufferedOutputStream(FileOutputStream(out)).use(document::writeTo)
        } finally {
            // Releases the document whether or not writing succeeded.
            document.close()
        }
        return out
    }

    /**
     * Reads the logo from assets on every call and draws the whole letter onto whatever canvas it
     * is given.
     */
    internal fun renderPage(context: Context, canvas: Canvas, info: PlInfo) {
        val logo = context.assets.open("official_templates_v2/pl/pieces/LOGO_DGI_REFERENCE.png").use { it.readBytes() }
        renderPdf(canvas, info, logo)
    }

    /**
     * The RTF is written first, so it stays on disk if the PDF step then throws.
     */
    fun generateAll(context: Context, info: PlInfo, outDir: File): Result =
        Result(
            rtf = generate(context, info, outDir),
            pdf = generatePdf(context, info, outDir)
        )

    /**
     * Coordinates are in points with y growing downward, and every y passed to drawText is a text
     * baseline.
     */
    private fun renderPdf(canvas: Canvas, info: PlInfo, logoBytes: ByteArray) {
        val pageWidth = 595f
        canvas.drawColor(Color.WHITE)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
        }

        drawCenteredFitted(canvas, "MINISTERE DE L\u2019ECONOMIE, DES FINANCES", 142f, 53f, 198f, 8.2f, 6.8f, textPaint)
        drawCentered(canvas, "ET DU BUDGET", 142f, 64f, 8.2f, textPaint)
        drawCentered(canvas, "----------", 142f, 75f, 8f, textPaint)
        drawCentered(canvas, "DIRECTION GENERALE DES IMPOTS", 142f, 86f, 8.2f, textPaint)
        drawCentered(canvas, "----------", 142f, 97f, 8f, textPaint)
        drawCenteredFitted(canvas, "DIRECTION REGIONALE D\u2019ABIDJAN NORD VI", 142f, 108f, 198f, 7.6f, 6.4f, textPaint)
        drawCentered(canvas, "----------", 142f, 119f, 8f, textPaint)
        drawCenteredFitted(canvas, "SERVICE DU CADASTRE DE BINGERVILLE", 142f, 130f, 198f, 8.0f, 6.6f, textPaint, bold = true)

        // decodeByteArray returns null for bytes it cannot decode, and then the logo is simply
        // left out.
        BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.size)?.let { bitmap ->
            try {
                val logoRect = RectF(270f, 69f, 326f, 119f)
                // Scales to fit the 56 x 50 box while keeping the aspect ratio. A 200 x 100 bitmap
                // gives min(0.28, 0.5) = 0.28, so it is drawn 56 x 28, centred on y = 94 from 80
                // to 108.
                val scale = minOf(logoRect.width() / bitmap.width, logoRect.height() / bitmap.height)
                val renderWidth = bitmap.width * scale
                val renderHeight = bitmap.height * scale
                val dstRect = RectF(
                    logoRect.centerX() - renderWidth / 2f,
                    logoRect.centerY() - renderHeight / 2f,
                    logoRect.centerX() + renderWidth / 2f,
                    logoRect.centerY() + renderHeight / 2f
                )
                canvas.drawBitmap(bitmap, null, dstRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            } finally {
                // Frees the bitmap's pixels once drawn, even if drawBitmap throws.
                bitmap.recycle()
            }
        }

        // Centre of the right column: 312 + (595 - 312) / 2 = 453.5.
        val rightCenter = 312f + (pageWidth - 312f) / 2f
        drawCenteredFitted(canvas, "REPUBLIQUE DE COTE D\u2019IVOIRE", rightCenter, 58f, 197f, 8.8f, 7.2f, textPaint, bold = true)
        drawCentered(canvas, "Union \u2013 Discipline \u2013 Travail", rightCenter, 71f, 8.4f, textPaint, italic = true)
        drawCentered(canvas, "----------", rightCenter, 84f, 8f, textPaint)
        // A blank dateDresse falls back to today's date before formatting, the same rule buildRtf
        // uses.
        drawCenteredFitted(
            canvas,
            "Bingerville, le ${MdtDates.forSoitTransmis(info.dateDresse.ifBlank { MdtDates.today() })}",
            rightCenter,
            128f,
            197f,
            8.8f,
            7f,
            textPaint,
            bold = true
        )

        // A blank dossier prints a run of horizontal line characters after the number sign as a
        // fill-in placeholder.
        val dossier = info.dossier.trim().let { if (it.isBlank()) "N\u00b0\u2500\u2500\u2500\u2500\u2500\u2500" else "N\u00b0$it" }
        drawText(canvas, "$dossier/MEBF/DGI/DRAN-VI/S-cad-Bing/AK/BK", 43f, 168f, 8.2f, textPaint)

        drawCentered(canvas, "SOIT-TRANSMIS", pageWidth / 2f, 221f, 18f, textPaint, bold = true, serif = true)

        drawText(canvas, "A l\u2019attention de :", 68f, 280f, 12.2f, textPaint, bold = true, underline = true)
        drawText(canvas, "Madame le Chef du service d\u2019Assiette", 174f, 280f, 12.2f, textPaint)
        drawText(canvas, "Des Imp\u00f4ts Divers de", 174f, 298f, 12.2f, textPaint)
        drawText(canvas, "BINGERVILLE", 305f, 298f, 12.2f, textPaint, bold = true)

        drawText(canvas, "Objet :", 68f, 338f, 11.4f, textPaint, bold = true, underline = true)
        drawText(canvas, "Transmission de plan de localisation.", 111f, 338f, 11.4f, textPaint)

        // The table spans 55 to 540 horizontally and 388 to 511 vertically, with the header row
        // ending at 432. Columns split at 350 and 423, and headers are centred on the midpoints,
        // for example (55 + 350) / 2 = 202.5.
        val tableLeft = 55f
        val tableTop = 388f
        val tableRight = 540f
        val tableBottom = 511f
        val headerBottom = 432f
        val c1 = 350f
        val c2 = 423f
        canvas.drawRect(tableLeft, tableTop, tableRight, tableBottom, strokePaint)
        canvas.drawLine(tableLeft, headerBottom, tableRight, headerBottom, strokePaint)
        canvas.drawLine(c1, tableTop, c1, tableBottom, strokePaint)
        canvas.drawLine(c2, tableTop, c2, tableBottom, strokePaint)

        drawCentered(canvas, "DESIGNATION", (tableLeft + c1) / 2f, 415f, 11.2f, textPaint, bold = true)
        drawCentered(canvas, "NOMBRE", (c1 + c2) / 2f, 415f, 11.2f, textPaint, bold = true)
        drawCentered(canvas, "OBSERVATION", (c2 + tableRight) / 2f, 415f, 11.2f, textPaint, bold = true)
        // The identity box runs from x 64 to 341 and y 440 to 503, keeping clear of the column
        // line and the table bottom.
        drawDesignationIdentity(
            canvas = canvas,
            name = info.raisonSociale.trim(),
            cell = info.cellulaire.trim(),
            box = RectF(64f, 440f, c1 - 9f, tableBottom - 8f),
            preferred = 11.2f,
            minSize = 8.5f,
            paint = textPaint
        )
        drawCentered(canvas, "1", (c1 + c2) / 2f, 473f, 11.2f, textPaint)
        drawFittedBlock(
            canvas,
            "Pour exploitation",
            RectF(c2 + 5f, 440f, tableRight - 5f, tableBottom - 8f),
            10.2f,
            8f,
            textPaint,
            center = true
        )

        // The two signer lines sit in stacked 26-point boxes on the right side, each falling back
        // to a fixed name when its field is blank.
        drawFittedBlock(
            canvas,
            signerLine("P/", info.chefService, "M. Jean KOUASSI"),
            RectF(382f, 660f, tableRight, 686f),
            10.5f,
            8f,
            textPaint,
            center = false,
            bold = true
        )
        drawFittedBlock(
            canvas,
            signerLine("P/O", info.signataire, "M. Paul YAO"),
            RectF(382f, 689f, tableRight, 715f),
            10.5f,
            8f,
            textPaint,
            center = false,
            bold = true
        )

    }

    /**
     * Normalises a signer name and adds the prefix. For example, "  p/o  A B " comes back as "p/o
     * A B" unchanged, "X" with "P/" becomes "P/X", and "X" with "P/O" becomes "P/O X".
     */
    private fun signerLine(
        prefix: String,
        raw: String,
        fallback: String
    ): String {
        // Collapses runs of whitespace, newlines included, into single spaces, so the line breaks
        // only by width.
        val cleaned = raw.trim().ifBlank { fallback }.replace(Regex("\\s+"), " ")
        val upper = cleaned.uppercase()
        if (upper.startsWith("P/O") || upper.startsWith("P/")) return cleaned
        return if (prefix == "P/") "P/$cleaned" else "$prefix $cleaned"
    }

    private fun drawDesignationIdentity(
        canvas: Canvas,
        name: String,
        cell: String,
        box: RectF,
        preferred: Float,
        minSize: Float,
        paint: Paint
    ) {
        // Draws nothing when both name and cell are blank.
        if (name.isBlank() && cell.isBlank()) return
        var size = preferred
        var lines = emptyList<String>()
        var lineHeight = 0f
        // Shrinks by 0.4 until the name's lines fit above the two line heights reserved at the
        // bottom. With the caller's box at 11.2, lineHeight is 14.336 and bottomLineTop is 470.3.
        // Two name lines give 456.0, which is at least 451.2 and fits, while three give 441.7 and
        // force a shrink. The minimum check runs after a decrement, so starting at 11.2 with a
        // minimum of 8.5 the size can end near 8.4.
        while (true) {
            paint.textSize = size
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            // These two helpers set only size and typeface, so they depend on the helper called
            // just before them having cleared underline.
            lines = if (name.isBlank()) emptyList() else wrap(name, paint, box.width())
            lineHeight = size * 1.28f
            val nameBlockHeight = lineHeight * (lines.size - 1).coerceAtLeast(0)
            val bottomLineTop = box.bottom - 4f - lineHeight * 2f
            if (lines.isEmpty() || bottomLineTop - nameBlockHeight >= box.top + size || size <= minSize) break
            size -= 0.4f
        }
        paint.textSize = size
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val bottomBaseline = box.bottom - 4f
        if (lines.isNotEmpty()) {
            // Without a cell line, the last name line sits near the box's vertical centre. With
            // one, it sits two line heights above the cell baseline, which leaves a blank line
            // between them.
            val namePartLastBaseline = if (cell.isBlank()) {
                box.centerY() + size * 0.35f
            } else {
                bottomBaseline - lineHeight * 2f
            }
            // Starts n - 1 line heights higher so the lines stack downward and end on
            // namePartLastBaseline.
            var baseline = namePartLastBaseline - lineHeight * (lines.size - 1)
            for (line in lines) {
                canvas.drawText(line, box.left, baseline, paint)
                baseline += lineHeight
            }
        }
        if (cell.isNotBlank()) {
            // The cell line always sits 4 points above the box bottom, in the same bold size as
            // the name.
            canvas.drawText("Cell : $cell", box.left, bottomBaseline, paint)
        }
    }

    /**
     * Wraps text to the box width and shrinks by 0.4 until the total line height fits the box
     * height or the minimum is reached.
     */
    private fun drawFittedBlock(
        canvas: Canvas,
        text: String,
        box: RectF,
        preferred: Float,
        minSize: Float,
        paint: Paint,
        center: Boolean,
        bold: Boolean = false
    ) {
        if (text.isBlank()) return
        var size = preferred
        var lines = emptyList<String>()
        var lineHeight = 0f
        while (true) {
            paint.textSize = size
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
            lines = wrap(text, paint, box.width())
            lineHeight = size * 1.28f
            if (lines.size * lineHeight <= box.height() || size <= minSize) break
            size -= 0.4f
        }
        val blockHeight = lines.size * lineHeight
        // Centres the block vertically. maxOf keeps the first baseline at least one font size
        // below the top when the block is taller than the box. A single line at 10.2 in a 63-point
        // box starting at 440 gets its baseline at 440 + (63 - 13.056) / 2 + 10.2, about 475.2.
        var baseline = box.top + maxOf(size, (box.height() - blockHeight) / 2f + size)
        lines.forEach { line ->
            val x = if (center) box.centerX() - paint.measureText(line) / 2f else box.left
            canvas.drawText(line, x, baseline, paint)
            baseline += lineHeight
        }
    }

    /**
     * Greedy word wrap. Explicit newlines start new paragraphs, and blank paragraphs become empty
     * lines.
     */
    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        val result = mutableListOf<String>()
        text.split('\n').forEach { paragraph ->
            if (paragraph.isBlank()) {
                result += ""
                return@forEach
            }
            var line = ""
            paragraph.trim().split(Regex("\\s+")).forEach { word ->
                val candidate = if (line.isBlank()) word else "$line $word"
                if (paint.measureText(candidate) <= maxWidth) {
                    line = candidate
                } else {
                    // Flushes the current line before the word that did not fit starts a new one.
                    if (line.isNotBlank()) result += line
                    if (paint.measureText(word) <= maxWidth) {
                        line = word
                    } else {
                        line = ""
                        // A word wider than maxWidth is broken character by character.
                        word.forEach { character ->
                            val next = "$line$character"
                            // The isEmpty check puts at least one character on each line even when
                            // that single character is too wide, so the loop always advances.
                            if (paint.measureText(next) <= maxWidth || line.isEmpty()) {
                                line = next
                            } else {
                                result += line
                                line = character.toString()
                            }
                        }
                    }
                }
            }
            if (line.isNotBlank()) result += line
        }
        return result.ifEmpty { listOf("") }
    }

    /**
     * Shrinks in 0.25 steps without going below minSize, and at the minimum draws the text even if
     * it is still too wide. From 8.2 with a minimum of 6.8 that takes at most six steps, the last
     * one clamped from 6.7 to 6.8.
     */
    private fun drawCenteredFitted(
        canvas: Canvas,
        text: String,
        centerX: Float,
        y: Float,
        maxWidth: Float,
        preferred: Float,
        minSize: Float,
        paint: Paint,
        bold: Boolean = false,
        italic: Boolean = false,
        serif: Boolean = false
    ) {
        var size = preferred
        configurePaint(paint, size, bold, italic, serif, underline = false)
        while (size > minSize && paint.measureText(text) > maxWidth) {
            size = (size - 0.25f).coerceAtLeast(minSize)
            configurePaint(paint, size, bold, italic, serif, underline = false)
        }
        // The left x comes from the measured width so the text is centred on centerX.
        canvas.drawText(text, centerX - paint.measureText(text) / 2f, y, paint)
    }

    private fun drawCentered(
        canvas: Canvas,
        text: String,
        centerX: Float,
        y: Float,
        size: Float,
        paint: Paint,
        bold: Boolean = false,
        italic: Boolean = false,
        serif: Boolean = false
    ) {
        configurePaint(paint, size, bold, italic, serif, underline = false)
        canvas.drawText(text, centerX - paint.measureText(text) / 2f, y, paint)
    }

    private fun drawText(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        size: Float,
        paint: Paint,
        bold: Boolean = false,
        italic: Boolean = false,
        underline: Boolean = false
    ) {
        configurePaint(paint, size, bold, italic, serif = false, underline = underline)
        canvas.drawText(text, x, y, paint)
    }

    /**
     * Resets style, colour, size, underline and typeface on every call because one Paint is shared
     * by all helpers. Without the reset, the underline used for the bold labels would carry over
     * into later text.
     */
    private fun configurePaint(
        paint: Paint,
        size: Float,
        bold: Boolean,
        italic: Boolean,
        serif: Boolean,
        underline: Boolean
    ) {
        paint.style = Paint.Style.FILL
        paint.color = Color.BLACK
        paint.textSize = size
        paint.isUnderlineText = underline
        paint.typeface = Typeface.create(
            if (serif) Typeface.SERIF else Typeface.SANS_SERIF,
            when {
                bold && italic -> Typeface.BOLD_ITALIC
                bold -> Typeface.BOLD
                italic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
        )
    }

    /**
     * Page size and margins are in twips (1/20 point), so 11907 x 16840 is about 595 x 842 points.
     * Font sizes are in half-points, so \fs21 is 10.5 points.
     */
    private fun buildRtf(info: PlInfo, logo: ByteArray): String {
        val dossier = info.dossier.trim().let { if (it.isBlank()) "N\u00b0\u2500\u2500\u2500\u2500\u2500\u2500" else "N\u00b0$it" }
        val dossierLine = "$dossier/MEBF/DGI/DRAN-VI/S-cad-Bing/AK/BK"
        val dateLine = "Bingerville, le ${MdtDates.forSoitTransmis(info.dateDresse.ifBlank { MdtDates.today() })}"
        val sb = StringBuilder()
        sb.append("{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0 Arial;}{\\f1 Times New Roman;}}")
        sb.append("\\paperw11907\\paperh16840\\margl720\\margr720\\margt500\\margb500\\viewkind4\\uc1\n")
        // A borderless three-cell header row, with cell right edges at 4300, 6300 and 10400 twips.
        sb.append("\\trowd\\trgaph70\\trleft0\\cellx4300\\cellx6300\\cellx10400\n")
        sb.append("\\intbl\\qc\\f0\\fs21 ").append(rtf("MINISTERE DE L\u2019ECONOMIE, DES FINANCES")).append("\\line ")
        sb.append(rtf("ET DU BUDGET")).append("\\line ----------\\line ")
        sb.append(rtf("DIRECTION GENERALE DES IMPOTS")).append("\\line ----------\\line ")
        sb.append(rtf("DIRECTION REGIONALE D\u2019ABIDJAN NORD VI")).append("\\line ----------\\line ")
        sb.append("\\b ").append(rtf("SERVICE DU CADASTRE DE BINGERVILLE")).append("\\b0\\line ----------\\line ----------\\cell\n")
        sb.append("\\intbl\\qc ").append(picture(logo)).append("\\cell\n")
        sb.append("\\intbl\\qc\\f0\\fs21 ").append(rtf("REPUBLIQUE DE COTE D\u2019IVOIRE")).append("\\line \\i ")
        sb.append(rtf("Union \u2013 Discipline \u2013 Travail")).append("\\i0\\line ----------\\line\\line\\line \\b ")
        sb.append(rtf(dateLine)).append("\\b0\\cell\\row\n")
        sb.append("\\pard\\f0\\fs18\\ql ").append(rtf(dossierLine)).append("\\par\n\\pard\\sa420\\par\n")
        // Title in Times New Roman (\f1), bold, at 19 points.
        sb.append("\\pard\\qc\\li3000\\ri3000\\sb120\\sa120\\f1\\b\\fs38 ").append(rtf("SOIT-TRANSMIS")).append("\\b0\\par\n")
        sb.append("\\pard\\sa380\\par\n\\pard\\f0\\fs27\\li540\\ri540 \\b\\ul ")
        sb.append(rtf("A l\u2019attention de :")).append("\\ul0\\b0  ")
        sb.append(rtf("Madame le Chef du service d\u2019Assiette")).append("\\line ")
        sb.append(rtf("Des Imp\u00f4ts Divers de ")).append("\\b ").append(rtf("BINGERVILLE")).append("\\b0\\par\n")
        sb.append("\\pard\\f0\\fs25\\li540\\ri540\\sb280 \\b\\ul ")
        sb.append(rtf("Objet :")).append("\\ul0\\b0  ").append(rtf("Transmission de plan de localisation.")).append("\\par\n")
        // The table rows are indented 350 twips, with a minimum height of 850 twips for the header
        // and 1300 for the body.
        sb.append("\\pard\\sa260\\par\n\\trowd\\trgaph60\\trrh850\\trleft350")
        sb.append(cellDef(6300)).append(cellDef(7700)).append(cellDef(10150)).append("\n")
        sb.append("\\intbl\\qc\\b\\f0\\fs24 ").append(rtf("DESIGNATION")).append("\\b0\\cell\n")
        sb.append("\\intbl\\qc\\b\\f0\\fs24 ").append(rtf("NOMBRE")).append("\\b0\\cell\n")
        sb.append("\\intbl\\qc\\b\\f0\\fs24 ").append(rtf("OBSERVATION")).append("\\b0\\cell\\row\n")
        sb.append("\\trowd\\trgaph60\\trrh1300\\trleft350")
        sb.append(cellDef(6300)).append(cellDef(7700)).append(cellDef(10150)).append("\n")
        // With \slmult1, \sl440 means 440/240, about 1.83 times single spacing. \sl0 resets it
        // after the cell.
        sb.append("\\intbl\\ql\\li120\\f0\\fs22\\b\\sl440\\slmult1 ")
        if (info.raisonSociale.isNotBlank()) sb.append(rtf(info.raisonSociale.trim()))
        if (info.cellulaire.isNotBlank()) {
            // Adds a line break only when both name and cell are present, and leaves the cell
            // empty when both are blank.
            if (info.raisonSociale.isNotBlank()) sb.append("\\line ")
            sb.append(rtf("Cell : ${info.cellulaire.trim()}"))
        }
        sb.append("\\sl0\\b0\\cell\n")
        sb.append("\\intbl\\qc\\f0\\fs24 1\\cell\n")
        sb.append("\\intbl\\qc\\f0\\fs22 ").append(rtf("Pour exploitation")).append("\\cell\\row\n")
        // The 7350-twip left indent pushes the signer lines to the right side, with 1050 twips of
        // space above the first.
        sb.append("\\pard\\ql\\li7350\\ri500\\sb1050\\f0\\fs22\\b ")
        sb.append(rtf(signerLine("P/", info.chefService, "M. Jean KOUASSI"))).append("\\b0\\par\n")
        sb.append("\\pard\\ql\\li7350\\ri500\\f0\\fs22\\b ")
        sb.append(rtf(signerLine("P/O", info.signataire, "M. Paul YAO"))).append("\\b0\\par\n")
        sb.append("}")
        return sb.toString()
    }

    /**
     * Gives a cell single 12-twip borders on all four sides, with its right edge at x twips.
     */
    private fun cellDef(x: Int): String = "\\clbrdrt\\brdrs\\brdrw12\\clbrdrl\\brdrs\\brdrw12\\clbrdrb\\brdrs\\brdrw12\\clbrdrr\\brdrs\\brdrw12\\cellx$x"

    private fun picture(bytes: ByteArray): String {
        val sb = StringBuilder()
        // Fixed declared sizes, not read from the bytes, with a display size of 980 x 764 twips,
        // about 49 x 38.2 points.
        sb.append("{\\pict\\pngblip\\picw154\\pich120\\picwgoal980\\pichgoal764\n")
        var count = 0
        bytes.forEach { b ->
            sb.append("%02x".format(b.toInt() and 0xff))
            count++
            if (count % 32 == 0) sb.append('\n')
        }
        sb.append("}")
        return sb.toString()
    }

    private fun rtf(value: String): String = buildString {
        value.forEach { c ->
            when (val code = c.code) {
                '\\'.code -> append("\\\\")
                '{'.code -> append("\\{")
                '}'.code -> append("\\}")
                '\n'.code -> append("\\line ")
                in 32..126 -> append(c)
                else -> {
                    val signed = if (code > Short.MAX_VALUE) code - 65536 else code
                    append("\\u").append(signed).append('?')
                }
            }
        }
    }
}
