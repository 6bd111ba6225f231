package ci.mdt.mobile.model

/** Une ligne lue par le scan : label, coordonnées et métadonnées de lecture. */
data class ScanRow(
    val label: String = "",
    val x: String = "",
    val y: String = "",
    /** Texte brut lu. */
    val raw: String = "",
    val confidence: Int = 0,
    val confirmations: Int = 0,
    val needsReview: Boolean = false,
    /** La cellule a été vérifiée/corrigée à la main. */
    val userConfirmed: Boolean = false,
    val resultCompatible: Boolean = false,
    /** Traces de lecture et d'analyse, effaçables depuis la fiche. */
    val rawLog: String = "",
    val parserLog: String = "",
    val reference: String = "",
    val quantity: Int = 0,
    val code: String = ""
)
