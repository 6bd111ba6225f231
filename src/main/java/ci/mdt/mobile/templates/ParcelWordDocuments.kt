/*
 * Fills Word .docx templates bundled in the app assets with parcel field values and coordinate
 * tables. write copies each of four template kinds to a temporary file, and fillDocument then
 * parses its word/document.xml into a namespace-aware DOM and replaces %%key%% tokens in each
 * paragraph. For every kind except DOSSIER it also rebuilds the last table from cloned template
 * rows. The edited XML is written into a new zip, and every other entry's bytes are copied across.
 */
package ci.mdt.mobile.templates

import android.content.Context
import ci.mdt.mobile.model.Point2
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

object ParcelWordDocuments {
    private const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
    /**
     * Group 1 holds the key, made of lowercase letters and underscores, that is looked up in the
     * values map.
     */
    private val token = Regex("%%([a-z_]+)%%")

    private fun Element.all(tag: String): List<Element> =
        getElementsByTagName("w:$tag").let { n -> List(n.length) { i -> n.item(i) as Element } }
    private fun Element.children(tag: String): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == "w:$tag" }
    /**
     * With first set, the new element goes before any existing children, which is how the property
     * containers trPr, tcPr and pPr are placed.
     */
    private fun Element.add(tag: String, first: Boolean = false): Element = ownerDocument.createElementNS(W, "w:$tag").also { if (first) insertBefore(it, firstChild) else appendChild(it) }

    private fun Element.text(value: String) {
        // Drops control characters below 32 other than tab, LF and CR, since XML 1.0 cannot hold
        // them; xml:space="preserve" keeps leading and trailing spaces.
        textContent = value.filter { it.code >= 32 || it == '\t' || it == '\n' || it == '\r' }
        setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve")
    }
    /** Remplace les balises %%clé%% même lorsqu'elles sont réparties sur plusieurs éléments w:t. */
    private fun fill(p: Element, values: Map<String, String>) {
        val nodes = p.all("t")
        val whole = nodes.joinToString("") { it.textContent }
        // Matches are handled from last to first, so the w:t nodes before a match keep their
        // lengths and the running start offsets stay valid.
        for (m in token.findAll(whole).toList().asReversed()) {
            var start = 0
            var replaced = false
            for (node in nodes) {
                val end = start + node.textContent.length
                // The node overlaps the match. For "%%vil" (offsets 0-4) and "lage%%" (offsets
                // 5-10), the first node gets the value and the second is reduced to its text after
                // offset 10.
                if (end > m.range.first && start <= m.range.last) {
                    val before = node.textContent.take((m.range.first - start).coerceAtLeast(0))
                    val after = node.textContent.drop((m.range.last + 1 - start).coerceAtMost(node.textContent.length))
                    node.text(before + (if (replaced) "" else values[m.groupValues[1]].orEmpty()) + after)
                    replaced = true
                }
                // No later node can overlap this match.
                if (end > m.range.last) break
                start = end
            }
        }
    }
    private fun row(template: Element, values: List<String>, compact: Boolean = false): Element {
        val r = template.cloneNode(true) as Element
        // Clones would otherwise repeat the template's bookmarks.
        listOf("bookmarkStart", "bookmarkEnd").forEach { tag -> r.all(tag).forEach { it.parentNode.removeChild(it) } }
        val properties = r.children("trPr").firstOrNull() ?: r.add("trPr", true)
        // cantSplit stops a row from breaking across pages.
        properties.add("cantSplit")
        if (compact) properties.all("trHeight").forEach { if ((it.getAttribute("w:val").toIntOrNull() ?: 0) > 700) it.setAttributeNS(W, "w:val", "700") }
        val cells = r.children("tc")
        // More values than cells is rejected; extra cells are blanked.
        if (cells.size < values.size) throw IllegalArgumentException("Structure du modèle Word incompatible.")
        cells.forEachIndexed { index, cell ->
            if (compact) {
                val paragraphs = cell.children("p")
                // Keeps the first paragraph that has visible text, or else the first paragraph.
                val kept = paragraphs.firstOrNull { p -> p.all("t").any { it.textContent.isNotBlank() } } ?: paragraphs.first()
                paragraphs.filterNot { it === kept }.forEach { cell.removeChild(it) }
                val pr = cell.children("tcPr").firstOrNull() ?: cell.add("tcPr", true)
                pr.children("vAlign").forEach { pr.removeChild(it) }
                pr.add("vAlign").setAttributeNS(W, "w:val", "center")
            }
            // A cell without w:t gets a new run and text element in its first paragraph.
            val nodes = cell.all("t").ifEmpty { listOf(cell.children("p").first().add("r").add("t")) }
            // Only the first text node takes the value; the rest are emptied so no template text
            // remains.
            nodes.forEachIndexed { i, node -> node.text(if (i == 0 && index in values.indices) values[index] else "") }
        }
        return r
    }
    private fun header(row: Element) {
        val properties = row.children("trPr").firstOrNull() ?: row.add("trPr", true)
        // tblHeader repeats the row at the top of each page.
        properties.add("tblHeader")
    }

    fun write(context: Context, directory: File, fields: Map<String, String>, points: List<Point2>, references: List<ParcelReference>, topo: TopometryResult) {
        val values = fields.toMutableMap().apply {
            // Math.rint rounds half to even, so an area of 1234.5 gives "1234".
            put("surface", Math.rint(topo.area).toLong().toString())
            put("contenance", Topometry.contenance(topo.area))
            val village = get("village").orEmpty().trim()
            val subPrefecture = get("sous_prefecture").orEmpty().trim()
            // Village "A" and sub-prefecture "B" give "A S/P DE B". If one of them is blank, the
            // other is used alone.
            val site = if (village.isNotBlank() && subPrefecture.isNotBlank()) "$village S/P DE $subPrefecture" else village + subPrefecture
            put("centre_rural", site)
        }
        // "12/ab c" becomes "12_ab_c". The result is cut to 40 characters and edge underscores are
        // trimmed, and a blank result becomes SANS_REFERENCE.
        val base = values["parcelle"].orEmpty().trim().replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").take(40).trim('_').ifBlank { "SANS_REFERENCE" }
        listOf("DOSSIER", "RAPPORT", "TABLEAU", "RETOUR").forEach { kind ->
            val model = Files.createTempFile(context.cacheDir.toPath(), "im-word-", ".docx").toFile()
            // The temporary copy is deleted even when filling fails.
            try {
                context.assets.open("parcel_templates/$kind.docx").use { input -> model.outputStream().use { input.copyTo(it) } }
                val name = "${base}_${if (kind == "TABLEAU") "TABLEAU_DE_COORDONNEES" else kind}_DOMAINE_RURAL.docx"
                fillDocument(model, File(directory, name), kind, values, points, references, topo)
            } finally { model.delete() }
        }
    }

    private fun fillDocument(model: File, output: File, kind: String, values: Map<String, String>, points: List<Point2>, references: List<ParcelReference>, topo: TopometryResult) {
        ZipFile(model).use { zip ->
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            val document = zip.getInputStream(zip.getEntry("word/document.xml")).use { factory.newDocumentBuilder().parse(it) }
            val body = document.documentElement
            body.all("p").forEach { fill(it, values) }
            if (kind != "DOSSIER") {
                // Only the last table in the document is rebuilt.
                val table = body.all("tbl").last()
                val rows = table.children("tr")
                if (kind == "RETOUR") {
                    // rows was captured before this removal, so the removed rows 4, 5 and last
                    // still serve as clone templates. The first four rows become repeating
                    // headers.
                    rows.drop(4).forEach(table::removeChild)
                    rows.take(4).forEach { header(it) }
                    points.forEachIndexed { i, p ->
                        val name = "B${i + 1}"
                        // Point i takes angle i, while distance and gisement come from index i-1
                        // because they describe the leg arriving from the previous point. These
                        // are blank for B1.
                        val newRow = row(rows[if (i == 0) 4 else 5], listOf(name, name, ParcelDocuments.decimal(p.x), ParcelDocuments.decimal(p.y), ParcelDocuments.decimal(topo.anglesGon[i].toDouble()), if (i == 0) "" else ParcelDocuments.decimal(topo.distances[i - 1].toDouble()), if (i == 0) "" else ParcelDocuments.decimal(topo.gisementsGon[i - 1].toDouble())), compact = true)
                        // keepNext on the last point's row keeps it on the same page as the
                        // closing row.
                        if (i == points.lastIndex) newRow.all("p").forEach { paragraph ->
                            val pr = paragraph.children("pPr").firstOrNull() ?: paragraph.add("pPr", true)
                            // keepNext follows pStyle and precedes the other paragraph properties.
                            val keep = pr.add("keepNext", true)
                            pr.children("pStyle").firstOrNull()?.let { pr.insertBefore(it, keep) }
                        }
                        table.appendChild(newRow)
                    }
                    // The closing row returns to B1 with the last leg's distance and gisement.
                    table.appendChild(row(rows.last(), listOf("B1", "B1", "", "", "", ParcelDocuments.decimal(topo.distances.last().toDouble()), ParcelDocuments.decimal(topo.gisementsGon.last().toDouble())), compact = true))
                } else {
                    // For TABLEAU and RAPPORT, row 0 is the header and row 1 is the template for
                    // data rows.
                    rows.drop(1).forEach(table::removeChild)
                    header(rows.first())
                    // TABLEAU lists the parcel points with default decimals, and the other kind
                    // lists references with 4 decimals.
                    val sourceRows = if (kind == "TABLEAU") points.mapIndexed { i, p -> listOf("B${i + 1}", ParcelDocuments.decimal(p.x), ParcelDocuments.decimal(p.y)) } else references.map { listOf(it.name, ParcelDocuments.decimal(it.x, 4), ParcelDocuments.decimal(it.y, 4)) }
                    (sourceRows.ifEmpty { listOf(listOf("Non renseigné", "", "")) }).forEach { table.appendChild(row(rows[1], it)) }
                }
            }
            ZipOutputStream(output.outputStream().buffered()).use { outputZip ->
                for (entry in zip.entries()) {
                    // Each entry is recreated with its name only, so the stream's default
                    // compression applies.
                    outputZip.putNextEntry(ZipEntry(entry.name))
                    // The DOM is serialized straight into the open zip entry.
                    if (entry.name == "word/document.xml") TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(outputZip)) else zip.getInputStream(entry).use { it.copyTo(outputZip) }
                    outputZip.closeEntry()
                }
            }
        }
    }
}
