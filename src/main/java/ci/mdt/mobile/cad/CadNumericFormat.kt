/*
 * Rewrites the unit and precision header variables of a text DXF file when their integer values
 * fall outside allowed ranges. Group code and value lines are read in pairs. The current section
 * and the last header variable name are tracked, and out-of-range values become defaults. The
 * result is written to a hidden sibling file and handed to CadExportValidation.publish only when
 * something changed. The sibling is deleted afterwards.
 */
package ci.mdt.mobile.cad

import java.io.File

object CadNumericFormat {
    private val ranges = mapOf("$" + "LUNITS" to 1..5, "$" + "LUPREC" to 0..8, "$" + "AUNITS" to 0..4, "$" + "AUPREC" to 0..8)
    private val defaults = mapOf("$" + "LUNITS" to 2, "$" + "LUPREC" to 3, "$" + "AUNITS" to 0, "$" + "AUPREC" to 3)

    /**
     * Unknown variables always pass, and a non-integer value fails a known range: "$LUNITS" with
     * "7" fails against 1..5.
     */
    fun validValue(variable: String, value: String): Boolean = ranges[variable]?.let { range -> value.toIntOrNull()?.let { it in range } == true } ?: true

    fun repairInvalidHeader(file: File): Boolean {
        val signature = ByteArray(22); file.inputStream().use { it.read(signature) }
        val binary = String(signature, Charsets.ISO_8859_1).startsWith("AutoCAD Binary DXF")
        // Binary DXF has no line pairs, so it is left untouched.
        if (binary) return false
        val sibling = File(file.parentFile, ".${file.name}.${System.nanoTime()}.units")
        var changed = false
        try {
            sibling.bufferedWriter(Charsets.ISO_8859_1).use { output ->
                file.bufferedReader(Charsets.ISO_8859_1).use { input ->
                    var section = ""; var variable = ""; var expectingName = false; var unitsInvalid = false
                    while (true) {
                        val code = input.readLine() ?: break
                        // A code line with no value line throws, and the finally block still
                        // removes the sibling.
                        var rawValue = input.readLine() ?: error("Paire DXF incomplète.")
                        val tag = code.trim().toIntOrNull(); val value = rawValue.trim()
                        // Runs before the SECTION test, so the section name is taken from the pair
                        // after SECTION.
                        if (expectingName) { section = value; expectingName = false }
                        if (tag == 0 && value == "SECTION") expectingName = true
                        if (tag == 0 && value == "ENDSEC") section = ""
                        if (section == "HEADER" && tag == 9) variable = value
                        if (section == "HEADER" && tag == 70 && variable in ranges) {
                            // $LUNITS must come before $LUPREC for its result to reset the
                            // precision as well.
                            if (variable == "$" + "LUNITS") unitsInvalid = !validValue(variable, value)
                            if (!validValue(variable, value) || (variable == "$" + "LUPREC" && unitsInvalid)) { rawValue = defaults.getValue(variable).toString(); changed = true }
                        }
                        output.append(code).append('\n').append(rawValue).append('\n')
                    }
                }
            }
            if (changed) CadExportValidation.publish(sibling, file)
        } finally { sibling.delete() }
        return changed
    }
}
