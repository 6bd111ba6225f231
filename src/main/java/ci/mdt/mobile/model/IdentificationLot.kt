package ci.mdt.mobile.model

/** Lot ou îlot délimité par un polygone. */
data class IdentificationLot(
    val points: List<Point2>,
    val lotLabel: String = "",
    val ilotLabel: String = "",
    /** Couleur propre à ce lot, ou null si aucune. */
    val color: Int? = null,
)
