package ci.mdt.mobile.model

/**
 * Archive immuable d'un PL.
 * `bornes` = bornes au moment de la sauvegarde.
 * `selectedLot` = snapshot du lot à l'instant T.
 */
data class PlRevision(
    val id: String,
    val sourceProjectId: String,
    val savedAt: Long,
    val pl: PlInfo,
    val bornes: List<Borne> = emptyList(),
    val selectedLot: SelectedLotData? = null
)
