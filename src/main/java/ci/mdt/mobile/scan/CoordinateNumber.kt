/*
 * Finds and parses map-coordinate numbers in recognized text. It tolerates letters that OCR
 * mistakes for digits, space-grouped digits, either decimal separator and a missing decimal point.
 * find scans with token, cleans each hit, passes it to read with ocr on, then keeps only values
 * that plausible accepts. canonical reuses read to build comparison strings, and each Reading
 * records whether a decimal point was inserted or letters were replaced.
 */
package ci.mdt.mobile.scan

import java.math.BigDecimal
import kotlin.math.abs

object CoordinateNumber {
    data class Reading(
        val value: String,
        val restoredDecimal: Boolean,
        val changedLetters: Boolean,
    )

    private const val ocrDigitChars = "[0-9OoIl|SBZGQsbzgq]"

    /**
     * Space-grouped shapes come before the plain digit runs, so a grouped number is taken as one
     * token; the lookarounds stop matches inside longer words or numbers.
     */
    private val token = Regex(
        "(?<![A-Za-z0-9])[-+]?(?:" +
            "$ocrDigitChars{3}\\s+$ocrDigitChars{3}[.,]$ocrDigitChars{1,6}|" +
            "$ocrDigitChars{3}\\s+$ocrDigitChars{3}\\s+$ocrDigitChars{3}|" +
            "$ocrDigitChars{3}\\s+$ocrDigitChars{6}|" +
            "$ocrDigitChars{6}\\s+$ocrDigitChars{3}|" +
            "$ocrDigitChars{5,7}\\s*[.,]\\s*$ocrDigitChars{1,6}|" +
            "$ocrDigitChars{8,10}|" +
            "$ocrDigitChars{5,7}" +
            ")(?![A-Za-z0-9])"
    )

    fun find(text: String): List<Pair<Reading, IntRange>> = token.findAll(text).mapNotNull { match ->
        val raw = match.value.trim('|')
        val start = match.range.first + match.value.indexOf(raw)
        // At least four real digits are required, so runs made mostly of look-alike letters are
        // dropped.
        if (raw.count { it.isDigit() } < 4) return@mapNotNull null
        val reading = read(raw, ocr = true)?.takeIf { plausible(it.value) }
            ?: return@mapNotNull null
        // Trimmed pipes also count as a letter change, and the range covers only the trimmed text
        // within the original string.
        reading.copy(changedLetters = reading.changedLetters || raw != match.value) to
            (start until start + raw.length)
    }.toList()

    fun read(source: String, ocr: Boolean = false): Reading? {
        val changedLetters = ocr && source.any { it in "OoQqIl|SsBbZzGg" }
        // Lettres souvent confondues par l'OCR avec des chiffres.
        val ocrNormalized = if (ocr) {
            source.trim().map { char ->
                when (char) {
                    'O', 'Q', 'o', 'q' -> '0'
                    'I', 'l', '|' -> '1'
                    'S', 's' -> '5'
                    'B', 'b' -> '8'
                    'Z', 'z' -> '2'
                    'G', 'g' -> '6'
                    else -> char
                }
            }.joinToString("")
        } else {
            source.trim()
        }
        val compact = ocrNormalized
            .replace('\u2212', '-')
            .replace('\u2013', '-')
            .filterNot { it.isWhitespace() || it == '\u00a0' || it == '\u202F' }
        if (!compact.matches(Regex("[-+]?[0-9]+(?:[.,][0-9]+)*"))) return null
        val sign = if (compact.startsWith('-')) "-" else ""
        val unsigned = compact.removePrefix("-").removePrefix("+")
        // The last '.' or ',' is the decimal separator and earlier ones are grouping, so
        // "1.234.567,89" becomes "1234567.89".
        val decimalSeparator = unsigned.indexOfLast { it == '.' || it == ',' }
        // Sans séparateur, 8 à 10 chiffres : les 3 derniers sont des décimales.
        val impliedPlanar = decimalSeparator < 0 && unsigned.length in 8..10
        val normalized = when {
            decimalSeparator >= 0 ->
                sign + unsigned.substring(0, decimalSeparator).filter(Char::isDigit) +
                "." + unsigned.substring(decimalSeparator + 1)
            // For example "12345678" becomes "12345.678", with restoredDecimal set.
            impliedPlanar -> sign + unsigned.dropLast(3) + "." + unsigned.takeLast(3)
            else -> sign + unsigned
        }
        val parsed = runCatching { BigDecimal(normalized) }.getOrNull() ?: return null
        if (!parsed.toDouble().isFinite()) return null
        return Reading(parsed.toPlainString(), impliedPlanar, changedLetters)
    }

    /**
     * Returns an empty string when read fails; "1234.500" gives "1234.5", so equal values written
     * differently compare equal.
     */
    fun canonical(value: String): String = read(value)?.value
        ?.toBigDecimalOrNull()
        ?.stripTrailingZeros()
        ?.toPlainString()
        .orEmpty()

    /**
     * Accepts absolute values from 10,000 to 20,000,000 inclusive; non-numeric or infinite text
     * gives false.
     */
    fun plausible(value: String): Boolean =
        value.toDoubleOrNull()?.takeIf(Double::isFinite)?.let { abs(it) in 10_000.0..20_000_000.0 } == true
}
