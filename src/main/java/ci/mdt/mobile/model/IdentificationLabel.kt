package ci.mdt.mobile.model

/** Texte d'identification positionné sur un point. */
data class IdentificationLabel(
    val text: String,
    val point: Point2,
    /** Couleur du texte, ou null si aucune. */
    val color: Int? = null,
    /** Hauteur du texte. */
    val height: Double = 0.0,
    /** Rotation du texte. */
    val rotation: Double = 0.0,
    /** Usage fonctionnel du texte ("" si aucun). */
    val role: String = "",
)
