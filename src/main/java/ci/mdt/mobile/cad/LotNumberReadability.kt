/*
 * Picks the display scale for lot numbers from a layer name. The name is normalized, uppercased
 * and split into tokens, then tested by ordered rules that return NUMBER_SCALE for lot or parcel
 * numbering layers and 1.0 otherwise.
 */
package ci.mdt.mobile.cad

import java.text.Normalizer
import java.util.Locale

/** Échelle d'affichage des numéros de lot selon le nom du calque. */
object LotNumberReadability {
    const val NUMBER_SCALE = 1.8
    private val separators = Regex("")
    private val marks = Regex("")
    private val excluded = setOf(
        "COTE", "COTES", "COTATION", "COTATIONS", "",
        "DIMENSION", "DIMENSIONS", "ANGLE", "ANGLES",
        "GISEMENT", "DISTANCE", "DISTANCES", "SURFACE", "SURFACES", "AIRE", "AIRES",
    )
    private val kinds = setOf("", "", "NUM", "NUMERO", "NUMEROS", "", "NOMS", "", "LABEL", "LABELS", "ETIQUETTE", "ETIQUETTES", "REF")
    private val subjects = setOf("", "LOTS", "PARCEL", "PARCELLE", "PARCELLES")

    @JvmStatic
    fun visualScale(layerName: String): Double {
        val normalized = Normalizer.normalize(layerName, Normalizer.Form.NFD)
            .replace(marks, "").uppercase(Locale.ROOT).replace(separators, "_").trim(*charArrayOf())
        val tokens = normalized.split(*charArrayOf())
        // This runs before every other rule, so any name containing ILOT stays at 1.0 even if it
        // also names lots.
        if ("ILOT" in normalized) return 1.0
        if (tokens.any { it in excluded }) return 1.0
        if (normalized in subjects) return NUMBER_SCALE
        val compact = normalized.replace("_", "")
        // Matches at either end of the compacted name, so a compacted value such as NUMLOT12
        // qualifies by its prefix.
        if (listOf(
                "LOTNOM", "LOTNUM", "NUMLOT", "NUMEROLOT", "NUMEROSLOT", "LOTID",
                "PARCELLENOM", "PARCELLENUM", "NUMPARCELLE", "NPARCELLE", "NUMEROPARCELLE",
            ).any { compact.startsWith(it) || compact.endsWith(it) }
        ) return NUMBER_SCALE
        // The last rule requires both a subject token and a kind token. A subject alone is not
        // enough unless it is the whole name.
        return if (tokens.any { it in subjects } && tokens.any { it in kinds }) NUMBER_SCALE else 1.0
    }
}
