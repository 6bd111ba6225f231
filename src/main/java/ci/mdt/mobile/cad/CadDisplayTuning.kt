package ci.mdt.mobile.cad

/**
 * Réglages centralisés de lisibilité de l'affichage.
 *
 * La taille d'affichage ne modifie jamais les coordonnées.
 */
object CadDisplayTuning {
    const val PAPER_TEXT_VISUAL_SCALE = 1.36
    const val TEXT_VISUAL_SCALE = 1.00
    /**
     * Cadastral text keeps the base scale, 1.00.
     */
    const val CADASTRAL_TEXT_VISUAL_SCALE = TEXT_VISUAL_SCALE

    /**
     * Matched after trimming and upper-casing, so " lot_num2 " counts; some names must match
     * exactly, others by prefix or substring.
     */
    fun isCadastralTextLayer(layerName: String): Boolean {
        val layer = layerName.trim().uppercase()
        return layer == "LOT" ||
            layer.startsWith("LOT_NOM") ||
            layer.startsWith("LOT_NUM") ||
            layer.contains("NUMLOT") ||
            layer.contains("LOTNUM") ||
            layer == "ILOT" ||
            layer.startsWith("ILOT_NOM") ||
            layer.startsWith("ILOT_NUM") ||
            layer.contains("NUMILOT") ||
            layer.contains("ILOTNUM") ||
            layer.startsWith("PARCELLE") ||
            layer == "NUMPARCELLE" ||
            layer.startsWith("NUM_PARCELLE") ||
            layer == "N_PARCELLE" ||
            layer.startsWith("SECTION_NOM") ||
            layer.startsWith("QUARTIER_NOM")
    }

    /** Échelle visuelle du texte pour le calque donné. */
    fun textVisualScale(layerName: String): Double = LotNumberReadability.visualScale(layerName)

    /** Couleur de texte du visualiseur ; la couleur est renvoyée inchangée. */
    fun viewerTextColor(argb: Int): Int = argb
}
