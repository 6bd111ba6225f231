package ci.mdt.mobile.model

/**
 * Informations d'une DT ; les dates vides sont remplies automatiquement par défaut.
 */
data class DtInfo(
    val centre: String = "BINGERVILLE",
    val ilot: String = "",
    val lot: String = "",
    val titreFoncier: String = "",
    val morcellementTf: String = "",
    val section: String = "",
    val livreFoncier: String = "",
    val cedant: String = "",
    val demandeur: String = "",
    val lotissement: String = "",
    val cabinet: String = "",
    val dateBornage: String = "",
    val dateConsultation: String = "",
    val dateBornageAutomatic: Boolean = dateBornage.isBlank(),
    val dateConsultationAutomatic: Boolean = dateConsultation.isBlank(),
)
