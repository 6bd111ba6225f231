/*
 * Writes the fixed DXF scaffolding that surrounds drawing content: header units and world UCS
 * variables, the CLASSES section, the VPORT, VIEW, UCS, APPID and DIMSTYLE tables, a paper-space
 * VIEWPORT entity, and the OBJECTS section with dictionaries and layouts. Nothing is buffered;
 * each group code and value goes straight to the caller's `pair` callback, so the order of calls
 * is the order of output. Handles are fixed hex strings that point at one another across methods,
 * so changing one means changing every reference to it. The `r14` flag leaves out the entries
 * written only for later formats, and `bounds` is read as minX, minY, maxX, maxY.
 */
package ci.mdt.mobile.cad

/** Required DXF structure for paperspace, units, UCS, classes, tables, viewports and layouts. */
object CadDxfStructure {
    fun worldUcsHeader(
        paperSpace: Boolean,
        pair: (Int, Any) -> Unit,
    ) {
        pair(9, "\$LUNITS")
        pair(70, 2)
        pair(9, "\$LUPREC")
        pair(70, 3)
        pair(9, "\$AUNITS")
        pair(70, 0)
        pair(9, "\$AUPREC")
        pair(70, 3)
        // Each prefix gets origin (0,0,0), X axis (1,0,0) and Y axis (0,1,0), the world axes;
        // `paperSpace` adds a second `$PUCS` copy.
        for (prefix in if (paperSpace) listOf("\$UCS", "\$PUCS") else listOf("\$UCS")) {
            pair(9, "${prefix}ORG")
            pair(10, 0)
            pair(20, 0)
            pair(30, 0)
            pair(9, "${prefix}XDIR")
            pair(10, 1)
            pair(20, 0)
            pair(30, 0)
            pair(9, "${prefix}YDIR")
            pair(10, 0)
            pair(20, 1)
            pair(30, 0)
        }
    }

    fun classes(
        instanceCounts: Boolean,
        pair: (Int, Any) -> Unit,
    ) {
        pair(0, "SECTION")
        pair(2, "CLASSES")
        for ((name, dxf) in listOf("ACDBDICTIONARYWDFLT" to "AcDbDictionaryWithDefault", "ACDBPLACEHOLDER" to "AcDbPlaceHolder", "LAYOUT" to "AcDbLayout")) {
            pair(0, "CLASS")
            pair(1, name)
            pair(2, dxf)
            pair(3, "ObjectDBX Classes")
            pair(90, 0)
            // These counts match what `objects` writes when `r14` is false: two LAYOUT objects,
            // and one each of the dictionary-with-default and the placeholder.
            if (instanceCounts) pair(91, if (name == "LAYOUT") 2 else 1)
            pair(280, 0)
            pair(281, 0)
        }
        pair(0, "ENDSEC")
    }

    fun extraTables(
        bounds: DoubleArray,
        r14: Boolean,
        pair: (Int, Any) -> Unit,
    ) {
        // Group 70 is the record count, so it must equal the records written before the following
        // ENDTAB: 1 for VPORT, 0 for VIEW and UCS, 1 for APPID and DIMSTYLE.
        fun table(name: String, handle: String, count: Int) {
            pair(0, "TABLE")
            pair(2, name)
            pair(5, handle)
            pair(330, "0")
            pair(100, "AcDbSymbolTable")
            pair(70, count)
        }

        table("VPORT", "8", 1)
        pair(0, "VPORT")
        pair(5, "23")
        pair(330, "8")
        pair(100, "AcDbSymbolTableRecord")
        pair(100, "AcDbViewportTableRecord")
        pair(2, "*Active")
        pair(70, 0)
        pair(10, 0)
        pair(20, 0)
        pair(11, 1)
        pair(21, 1)
        // View center is the midpoint of the bounds; bounds [0,0,100,50] give (50,25).
        pair(12, (bounds[0] + bounds[2]) / 2)
        pair(22, (bounds[1] + bounds[3]) / 2)
        pair(13, 0)
        pair(23, 0)
        pair(14, 1)
        pair(24, 1)
        pair(15, 1)
        pair(25, 1)
        pair(16, 0)
        pair(26, 0)
        pair(36, 1)
        pair(17, 0)
        pair(27, 0)
        pair(37, 0)
        // View height covers the drawing's height, or its width divided by the 1.34 aspect written
        // under group 41 if that is larger, with a floor of 1.0 and a 10% margin. For
        // [0,0,100,50]: max(50, 74.63) × 1.1 ≈ 82.09; a single-point drawing gives 1.1.
        val span = maxOf(bounds[3] - bounds[1], maxOf((bounds[2] - bounds[0]) / 1.34, 1.0)) * 1.1
        pair(40, span)
        pair(41, 1.34)
        pair(42, 50)
        pair(43, 0)
        pair(44, 0)
        pair(50, 0)
        pair(51, 0)
        pair(71, 0)
        pair(72, 1000)
        pair(73, 1)
        pair(74, 3)
        pair(75, 0)
        pair(76, 0)
        pair(77, 0)
        pair(78, 0)
        // Groups after 78 are written only when `r14` is false.
        if (!r14) {
            pair(281, 0)
            pair(65, 1)
            pair(110, 0); pair(120, 0); pair(130, 0)
            pair(111, 1); pair(121, 0); pair(131, 0)
            pair(112, 0); pair(122, 1); pair(132, 0)
            pair(79, 0); pair(146, 0)
        }
        pair(0, "ENDTAB")
        table("VIEW", "7", 0); pair(0, "ENDTAB")
        table("UCS", "6", 0); pair(0, "ENDTAB")
        table("APPID", "3", 1)
        pair(0, "APPID"); pair(5, "24"); pair(330, "3")
        pair(100, "AcDbSymbolTableRecord"); pair(100, "AcDbRegAppTableRecord"); pair(2, "ACAD"); pair(70, 0)
        pair(0, "ENDTAB")
        table("DIMSTYLE", "4", 1)
        pair(100, "AcDbDimStyleTable")
        // DIMSTYLE records take their handle under group 105 rather than 5.
        pair(0, "DIMSTYLE"); pair(105, "25"); pair(330, "4")
        pair(100, "AcDbSymbolTableRecord"); pair(100, "AcDbDimStyleTableRecord"); pair(2, "Standard"); pair(70, 0)
        pair(3, ""); pair(4, "")
        pair(40, 1); pair(41, 2.5); pair(42, 0.625); pair(43, 3.75); pair(44, 1.25)
        pair(140, 2.5); pair(141, 2.5); pair(144, 1); pair(147, 0.625)
        pair(271, 2); pair(272, 2); pair(278, 44)
        if (!r14) {
            pair(277, 2)
            pair(340, "26")
        }
        pair(0, "ENDTAB")
    }

    fun printViewport(
        owner: String,
        handle: String,
        size: Pair<Int, Int>,
        pair: (Int, Any) -> Unit,
    ) {
        // The viewport is centered on the sheet in millimetres, so a 297×210 sheet puts its center
        // at (148.5, 105); group 67 = 1 places it in paper space.
        val (widthMm, heightMm) = size
        pair(0, "VIEWPORT")
        pair(5, handle)
        pair(330, owner)
        pair(100, "AcDbEntity")
        pair(67, 1)
        pair(8, "0")
        pair(100, "AcDbViewport")
        pair(10, widthMm / 2.0)
        pair(20, heightMm / 2.0)
        pair(30, 0)
        pair(40, widthMm)
        pair(41, heightMm)
        pair(68, 1)
        pair(69, 2)
        pair(12, widthMm / 2.0)
        pair(22, heightMm / 2.0)
        pair(16, 0); pair(26, 0); pair(36, 1)
        pair(42, 50)
        pair(45, heightMm)
        pair(51, 0)
        pair(90, 16384)
    }

    fun objects(
        model: String,
        paper: String,
        bounds: DoubleArray,
        r14: Boolean,
        paperSizeMm: Pair<Int, Int>?,
        pair: (Int, Any) -> Unit,
    ) {
        pair(0, "SECTION")
        pair(2, "OBJECTS")
        // Root dictionary "A" is owned by "0". The R14 layout keeps only the group and mline-style
        // entries, and the later format adds layout, plot-settings and plot-style-name entries,
        // each naming a handle written below.
        val rootEntries = mutableListOf("ACAD_GROUP" to "C", "ACAD_MLINESTYLE" to "10")
        if (!r14) rootEntries.addAll(listOf("ACAD_LAYOUT" to "D", "ACAD_PLOTSETTINGS" to "11", "ACAD_PLOTSTYLENAME" to "12"))
        dictionary(pair, "A", "0", rootEntries)
        dictionary(pair, "C", "A", emptyList())
        dictionary(pair, "10", "A", listOf("Standard" to "22"))
        pair(0, "MLINESTYLE"); pair(5, "22"); pair(330, "10"); pair(100, "AcDbMlineStyle")
        pair(2, "Standard"); pair(70, 0); pair(3, ""); pair(62, 256); pair(51, 90); pair(52, 90); pair(71, 2)
        // Two elements at +0.5 and −0.5, matching the element count of 2 written under group 71.
        listOf(0.5, -0.5).forEach { offset ->
            pair(49, offset); pair(62, 256); pair(6, "BYLAYER")
        }
        if (!r14) {
            dictionary(pair, "D", "A", listOf("Model" to "1A", "Layout1" to "1E"))
            dictionary(pair, "11", "A", emptyList())
            // Dictionary "12" names "Normal" as handle "13" and also makes it the default; the
            // placeholder written next carries that handle and is owned by "12".
            pair(0, "ACDBDICTIONARYWDFLT"); pair(5, "12"); pair(330, "A"); pair(100, "AcDbDictionary")
            pair(280, 0); pair(281, 1); pair(3, "Normal"); pair(350, "13")
            pair(100, "AcDbDictionaryWithDefault"); pair(340, "13")
            pair(0, "ACDBPLACEHOLDER"); pair(5, "13"); pair(330, "12")
            // Handles "1A" and "1E" are the entries of layout dictionary "D"; `model` and `paper`
            // end up as each layout's closing 330 owner reference.
            layout(pair, paperSizeMm, bounds, "1A", model, "Model", 0)
            layout(pair, paperSizeMm, bounds, "1E", paper, "Layout1", 1)
        }
        pair(0, "ENDSEC")
    }

    private fun dictionary(out: (Int, Any) -> Unit, handle: String, owner: String, entries: List<Pair<String, String>>) {
        // Each entry becomes a name under group 3 followed by its handle under group 350.
        out(0, "DICTIONARY"); out(5, handle); out(330, owner); out(100, "AcDbDictionary"); out(280, 0); out(281, 1)
        for ((name, ref) in entries) {
            out(3, name); out(350, ref)
        }
    }

    private fun layout(out: (Int, Any) -> Unit, paperSizeMm: Pair<Int, Int>?, bounds: DoubleArray, handle: String, block: String, name: String, order: Int) {
        out(0, "LAYOUT"); out(5, handle); out(330, "D"); out(100, "AcDbPlotSettings")
        val realSize = paperSizeMm ?: (297 to 210)
        // The model layout (order 0) always uses 297×210; the paper layout uses the requested
        // size, or 297×210 when none is given.
        val (widthMm, heightMm) = if (order == 0) 297 to 210 else realSize
        // Only the paper layout carries the requested size; the model layout keeps the default.
        val requested = if (paperSizeMm != null && order != 0) paperSizeMm else null
        // A size of 210×297 maps to "A4" and 420×297 maps to "A3", and no request also gives "A4".
        // Any other paper size becomes a dimension name, for example 500×300 gives "500_x_300_mm";
        // even 297×210 asked for explicitly gives "297_x_210_mm".
        val canonical = when (requested) {
            210 to 297 -> "A4"
            420 to 297 -> "A3"
            null -> "A4"
            else -> "${widthMm}_x_${heightMm}_mm"
        }
        out(1, "")
        out(4, canonical); out(6, "")
        listOf(40, 41, 42, 43).forEach { out(it, 0) }
        out(44, widthMm); out(45, heightMm)
        listOf(46, 47, 48, 49, 140, 141).forEach { out(it, 0) }
        out(142, 1); out(143, 1); out(70, if (order == 0) 1024 else 0); out(72, 1); out(73, 0)
        out(74, 5); out(7, ""); out(75, 16); out(147, 1); out(148, 0); out(149, 0)
        out(100, "AcDbLayout"); out(1, name); out(70, 1); out(71, order)
        out(10, 0); out(20, 0); out(11, widthMm); out(21, heightMm)
        out(12, 0); out(22, 0); out(32, 0)
        // The bounds' min and max corners go out as the layout's extents, with Z set to 0.
        out(14, bounds[0]); out(24, bounds[1]); out(34, 0)
        out(15, bounds[2]); out(25, bounds[3]); out(35, 0)
        out(146, 0); out(13, 0); out(23, 0); out(33, 0)
        out(16, 1); out(26, 0); out(36, 0); out(17, 0); out(27, 1); out(37, 0); out(76, 1)
        out(330, block)
    }
}
