/*
 * Converts one ARGB pixel according to the chosen mode using integer arithmetic only. It derives a
 * luminance with weights 299/587/114 per thousand, then applies it either as a gray value or, for
 * contrast, as an offset added to every channel; read turns stored names back into modes.
 */
package ci.mdt.mobile.scan

import kotlin.ranges.coerceIn

/** Modes de traitement appliqués aux pixels des pages. */
enum class DocumentScanMode(val label: String, val detail: String) {
    COLOR("Couleur d’origine", "Les teintes, les signatures et les tampons sont conservés."),
    GRAYSCALE("Niveaux de gris", "Convertit les couleurs en nuances de gris."),
    BLACK_WHITE("Noir et blanc", "Deux tons pour du texte net ; certains détails pâles peuvent disparaître."),
    CONTRAST("Contraste renforcé", "Renforce les zones claires et sombres tout en gardant la couleur.");

    /** Conversion entière : même entrée, même sortie, sans dérive de flottants. */
    internal fun pixel(argb: Int): Int {
        if (this == COLOR) return argb
        val red = argb ushr 16 and 0xFF
        val green = argb ushr 8 and 0xFF
        val blue = argb and 0xFF
        // Adding 500 rounds to the nearest value: pure red 255 gives (76245+500)/1000 = 76.
        val luminance = (299 * red + 587 * green + 114 * blue + 500) / 1000
        val shifted = when (this) {
            BLACK_WHITE -> if (luminance < 160) 0 else 255
            // Yields an offset, not a level: luminance 200 stretches to 128+72*5/4 = 218, so 18 is
            // added to each channel.
            CONTRAST -> (128 + (luminance - 128) * 5 / 4).coerceIn(0, 255) - luminance
            GRAYSCALE -> luminance
            COLOR -> 0
        }
        // Alpha is kept unchanged in every mode.
        val alpha = argb and 0xFF000000.toInt()
        if (this == CONTRAST) {
            val nextRed = (red + shifted).coerceIn(0, 255)
            val nextGreen = (green + shifted).coerceIn(0, 255)
            val nextBlue = (blue + shifted).coerceIn(0, 255)
            return alpha or (nextRed shl 16) or (nextGreen shl 8) or nextBlue
        }
        val gray = shifted
        return alpha or (gray shl 16) or (gray shl 8) or gray
    }

    companion object {
        /**
         * A null or unknown name loads as COLOR, so absent mode entries fall back to it.
         */
        fun read(key: String?) = entries.firstOrNull { it.name == key } ?: COLOR
    }
}
