package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver means this can only be called inside a Row-scoped slot, such as a button's
 * content lambda. The other RowScope helpers here follow the same rule.
 */
@Composable private fun RowScope.selectLotOutlinedButton() { Text("Sélectionner un lot dans le dessin") }
@Composable private fun centreLabel() { Text("Centre") }
@Composable private fun RowScope.viewLayerPdfOutlinedButton() { Text("Visualiser le PDF du calque") }
// Intentionally empty slot content
@Composable private fun emptyContent() {}
@Composable private fun RowScope.cancelDossierTextButton() { Text("Annuler") }
@Composable private fun dossierScalesTitle() { Text("Échelles du Dossier Technique") }
@Composable private fun RowScope.applyDossierTextButton() { Text("Appliquer") }
@Composable private fun chiefSignatoryLabel() { Text("Chef / Signataire") }
@Composable private fun chiefOfServiceLabel() { Text("Chef de service") }
@Composable private fun signatoryLabel() { Text("Signataire") }
@Composable private fun RowScope.applyPlTextButton() { Text("Appliquer") }
@Composable private fun RowScope.cancelPlTextButton() { Text("Annuler") }
@Composable private fun plScaleTitle() { Text("Échelle du Plan de localisation") }
@Composable private fun RowScope.cancelFormatTextButton() { Text("Annuler") }
@Composable private fun RowScope.produceTextButton() { Text("Produire") }
/**
 * Same text as selectLotOutlinedButton but a separate function, so rewording one leaves the other
 * unchanged.
 */
@Composable private fun RowScope.selectLotEditOutlinedButton() { Text("Sélectionner un lot dans le dessin") }
@Composable private fun choosePlTitle() { Text("Choisir le PL à rééditer") }
@Composable private fun RowScope.editTextButton() { Text("Rééditer") }
@Composable private fun RowScope.closeTextButton() { Text("Fermer") }
@Composable private fun RowScope.editSavedPlOutlinedButton() { Text("Rééditer un PL enregistré") }
@Composable private fun plFormatTitle() { Text("Format du Plan de localisation") }
@Composable private fun RowScope.applyFormatTextButton() { Text("Appliquer") }
/**
 * The label promises both "1/N" and bare "N" input, so keep it in step with the forms the manual
 * scale accepts.
 */
@Composable private fun manualScaleOption() { Text("Manuelle…  (1/N ou N)") }
@Composable private fun manualScaleTitle() { Text("Échelle manuelle") }
@Composable private fun RowScope.okButton() { Text("OK") }
@Composable private fun notProvidedLabel() { Text("Non renseigné") }
