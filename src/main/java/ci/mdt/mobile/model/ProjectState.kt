package ci.mdt.mobile.model

/**
 * Project state. The defaults describe a new project with a blank drawing, no CAD file, no
 * selected lot and no identification.
 */
data class ProjectState(
    val id: String,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    /** Date du dernier accès ouvert. Distinct de updatedAt.
     *  0 = jamais ouvert. */
    val lastOpenedAt: Long = 0L,
    val cadUri: String? = null,
    val cadDisplayName: String? = null,
    val blankDrawing: Boolean = true,
    val bornes: List<Borne> = emptyList(),
    val sketch: List<SketchEntity> = emptyList(),
    val dt: DtInfo = DtInfo(),
    val pl: PlInfo = PlInfo(),
    val selectedLot: SelectedLotData? = null,
    /** Données d'identification rattachées au projet. null tant que rien
     *  n'a été rattaché. */
    val identification: IdentificationData? = null
)
