package ci.mdt.mobile.cad

/**
 * Un type de ligne DXF : nom, description, longueur totale du motif et éléments du motif.
 */
data class CadLinetype(
    val name: String,
    val description: String = "",
    val patternLength: Double = 0.0,
    val pattern: List<Double> = emptyList(),
)
