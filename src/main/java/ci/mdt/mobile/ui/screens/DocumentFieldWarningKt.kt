/*
 * Builds the labelled field lists that DocumentFieldWarning.confirm checks, pairing each French
 * display label with a DtInfo or PlInfo property value. It also provides a composable that keeps
 * one warning instance across recompositions.
 */
@file:JvmName("DocumentFieldWarningKt")

package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.PlInfo
import kotlin.Pair

/**
 * remember with no keys keeps the same instance, and its pending request, while the caller stays
 * in composition.
 */
@Composable
fun rememberDocumentFieldWarning() = remember { DocumentFieldWarning() }

/**
 * The list order is the order in which blank fields appear in the dialog's bullet list.
 */
fun DtInfo.documentFields(): List<Pair<String, String>> = listOf(
    "Lot" to lot,
    "Îlot" to ilot,
    "Titre foncier" to titreFoncier,
    "Morcellement TF" to morcellementTf,
    "Section" to section,
    "Livre foncier" to livreFoncier,
    "Cédant" to cedant,
    "Demandeur" to demandeur,
    "Lotissement" to lotissement,
    "Cabinet" to cabinet,
    "Date de bornage" to dateBornage,
    "Date de consultation" to dateConsultation,
)

fun PlInfo.documentFields(): List<Pair<String, String>> = listOf(
    "Nom ou raison sociale" to raisonSociale,
    "Téléphone" to cellulaire,
    "Promoteur" to promoteur,
    "Nature d’occupation" to natureOccupation,
    "Nature d’activité" to natureActivite,
    "NCC" to ncc,
    "Ville" to ville,
    "Commune" to commune,
    "Quartier" to quartier,
    "Lieu-dit" to lieuDit,
    "Lot" to lot,
    "Îlot" to ilot,
    "Section" to section,
    "Parcelle" to parcelle,
    "Propriétaire" to proprietaire,
    "N° de dossier" to dossier,
    "N° de plan" to numeroPlan,
    "Date du plan" to dateDresse,
)
