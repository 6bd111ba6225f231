/*
 * Derives a DT centre name from livre foncier and lotissement, and fills date fields whose
 * automatic flag is set with today's date. Each extension returns a copy via copy().
 */
package ci.mdt.mobile.model

import java.text.Normalizer

private fun automaticDtCentreNorm(s: String): String =
    Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .uppercase()

fun automaticDtCentre(
    livreFoncier: String,
    lotissement: String,
): String {
    val lf = livreFoncier.trim().replace(Regex("\\s+"), " ")
    val lot = lotissement.trim().replace(Regex("\\s+"), " ")
    // ALOBE, compared ignoring accents and case, or a blank livre foncier maps to BINGERVILLE.
    val baseRaw = if (automaticDtCentreNorm(lf) == "ALOBE" || lf.isBlank()) {
        "BINGERVILLE"
    } else {
        lf
    }
    if (lot.isBlank()) return baseRaw.ifBlank { "BINGERVILLE" }
    // A lotissement that already starts with the base (e.g. "Bingerville Sud" with base
    // BINGERVILLE) is returned alone so the base is not repeated.
    if (automaticDtCentreNorm(lot).startsWith(automaticDtCentreNorm(baseRaw))) return lot
    return listOf(baseRaw, lot).filter { it.isNotBlank() }.joinToString(" ").trim()
}

fun DtInfo.withAutomaticCentre(): DtInfo =
    copy(centre = automaticDtCentre(livreFoncier, lotissement))

fun DtInfo.withAutomaticDates(today: String = MdtDates.today()): DtInfo =
    copy(
        dateBornage = if (dateBornageAutomatic) today else dateBornage,
        dateConsultation = if (dateConsultationAutomatic) today else dateConsultation,
    )

fun PlInfo.withAutomaticDates(today: String = MdtDates.today()): PlInfo =
    copy(dateDresse = if (dateDresseAutomatic) today else dateDresse)
