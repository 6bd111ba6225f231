/*
 * Holds the fields of a plan record as one immutable value: the occupant and parcel identity and
 * location, the signatories, photo settings, last scale, and save and revision timestamps.
 */
package ci.mdt.mobile.model

import kotlin.text.isBlank

/**
 * dateDresseAutomatic takes its default from the dateDresse passed in, so a blank date gives true
 * and a filled one gives false. copy() keeps the stored flag and does not recompute it.
 */
data class PlInfo(
    val raisonSociale: String = "",
    val promoteur: String = "",
    val natureOccupation: String = "",
    val natureActivite: String = "",
    val ncc: String = "",
    val ville: String = "ABIDJAN",
    val commune: String = "BINGERVILLE",
    val quartier: String = "",
    val lieuDit: String = "",
    val lot: String = "",
    val ilot: String = "",
    val section: String = "",
    val parcelle: String = "",
    val proprietaire: String = "",
    val cellulaire: String = "",
    val chefService: String = "M. Paul MARTIN",
    val signataire: String = DEFAULT_SIGNATAIRE,
    val dossier: String = "",
    val numeroPlan: String = "",
    val dateDresse: String = "",
    val photoEnabled: Boolean = false,
    val photoPath: String = "",
    val lastSavedAt: Long = 0L,
    val lastScale: Int = 2500,
    val revisionId: String = "",
    val revisionSelectedAt: Long = 0L,
    val dateDresseAutomatic: Boolean = dateDresse.isBlank()
)
