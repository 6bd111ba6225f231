package ci.mdt.mobile.model

import java.time.Clock
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale

/**
 * Types de date acceptés par les modèles des PV.
 *  - `pl` : "dd MMMM yyyy" (ex. 09 mai 2026)
 *  - `dt` : "dd - MM - yyyy" (ex. 09 - 05 - 2026)
 *
 * Stockage interne : toujours "dd/MM/yyyy" (ex. 09/05/2026).
 */
object MdtDates {
    /** Locale FR pour les noms de mois en français. */
    private val fr = Locale.FRANCE

    /**
     * Matches the first entry of parsers, so stored values always parse back.
     */
    private val storageFormatter = DateTimeFormatter.ofPattern("dd/MM/uuuu", fr)
    /** PV PL : "09 mai 2026" — mis en majuscules côté résultat (see [forPlTemplate]). */
    private val plTemplateFormatter = DateTimeFormatter.ofPattern("dd MMMM uuuu", fr)
    /** PV du : "09 - 05 - 2026". */
    private val dtTemplateFormatter = DateTimeFormatter.ofPattern("dd - MM - uuuu", fr)

    /** Formats acceptés en saisie (tolérance utilisateur). */
    private val parsers: List<DateTimeFormatter> = listOf(
        DateTimeFormatter.ofPattern("dd/MM/uuuu", fr),
        DateTimeFormatter.ofPattern("d/M/uuuu", fr),
        DateTimeFormatter.ofPattern("dd-MM-uuuu", fr),
        DateTimeFormatter.ofPattern("d-M-uuuu", fr),
        DateTimeFormatter.ofPattern("dd - MM - uuuu", fr),
        DateTimeFormatter.ofPattern("d - M - uuuu", fr),
        DateTimeFormatter.ISO_LOCAL_DATE,
        DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendPattern("d MMMM uuuu")
            .toFormatter(fr),
    )

    /**
     * Pass a fixed Clock to pin today's date, for example in tests.
     */
    fun today(clock: Clock = Clock.systemDefaultZone()): String =
        LocalDate.now(clock).format(storageFormatter)

    /** "09 MAI 2026" — date tout en majuscules. */
    fun forPlTemplate(value: String): String =
        format(value, plTemplateFormatter)
            .uppercase(fr)

    /** "soit transmis…" — date des PV tout en minuscules. */
    fun forSoitTransmis(value: String): String =
        format(value, plTemplateFormatter)
            .lowercase(fr)

    /** "09 - 05 - 2026". */
    fun forDtTemplate(value: String): String =
        format(value, dtTemplateFormatter)

    /** Même format que [forDtTemplate]. */
    fun forReport(value: String): String = forDtTemplate(value)

    private fun format(value: String, formatter: DateTimeFormatter): String {
        val trimmed = value.trim()
        // Blank or whitespace-only input yields today's date, not an empty string.
        if (trimmed.isEmpty()) return LocalDate.now().format(formatter)
        // Unparseable text is returned trimmed but otherwise unchanged, never an error.
        val parsed = parseFlexible(trimmed) ?: return trimmed
        return parsed.format(formatter)
    }
    private fun parseFlexible(value: String): LocalDate? {
        // Réduit les suites d'espaces à un seul ("09  -  05 - 2026")
        val cleaned = value.trim().replace(Regex("\\s+"), " ")
        // Tried in order and the first success wins. Padded patterns come first, so "9/5/2026"
        // fails "dd/MM/uuuu", then matches "d/M/uuuu": 09/05/2026.
        for (f in parsers) {
            // The last parser is case-insensitive, so "09 MAI 2026" from forPlTemplate parses
            // back.
            try {
                return LocalDate.parse(cleaned, f)
            } catch (_: Exception) {
                // essaie le suivant
            }
        }
        // Null means no accepted pattern matched.
        return null
    }
}
