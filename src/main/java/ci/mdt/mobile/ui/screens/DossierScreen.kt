/*
 * Builds the Dossier tab of the mobile app, where the user edits the document fields of the open
 * project and previews or produces the Dossier Technique, the Plan de localisation and the parcel
 * plans. DossierScreen reads the current project, keeps only the tabs the licence enables and
 * hands the resolved bornes to DtSection or PlSection, which hold the scales, the toggles and the
 * open/closed flags of their dialogs. A production goes through a fixed chain: the missing-field
 * warning, then FormatDialog, then the folder-name dialog, then the export coroutine. ScaleChoice
 * and FormatDialog edit MutableState values that the calling section owns, and the withField
 * extensions write one edited field back into the DT or PL model before it is sent to the view
 * model.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.GeneratedCadFormat
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.withAutomaticDates
import ci.mdt.mobile.security.MobileFeature
import ci.mdt.mobile.security.canExportFormat
import ci.mdt.mobile.security.mobileFeatureEnabled
import ci.mdt.mobile.templates.TemplateV2ProductionEngine
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each of these small composables only emits one fixed French caption; the RowScope ones are used
 * as button content and the others as dialog titles or field labels.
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
@Composable private fun RowScope.selectLotEditOutlinedButton() { Text("Sélectionner un lot dans le dessin") }
@Composable private fun choosePlTitle() { Text("Choisir le PL à rééditer") }
@Composable private fun RowScope.editTextButton() { Text("Rééditer") }
@Composable private fun RowScope.closeTextButton() { Text("Fermer") }
@Composable private fun RowScope.editSavedPlOutlinedButton() { Text("Rééditer un PL enregistré") }
@Composable private fun plFormatTitle() { Text("Format du Plan de localisation") }
@Composable private fun RowScope.applyFormatTextButton() { Text("Appliquer") }
@Composable private fun manualScaleOption() { Text("Manuelle…  (1/N ou N)") }
@Composable private fun manualScaleTitle() { Text("Échelle manuelle") }
@Composable private fun RowScope.okButton() { Text("OK") }
@Composable private fun notProvidedLabel() { Text("Non renseigné") }

/**
 * The Dossier tab: Dossier Technique, Plan de localisation, plan de situation and plan
 * d'immatriculation of the current project, each on a tab of its own when the licence allows it.
 * The DT and PL work runs from the main thread, where its toasts are shown once the files are done.
 */
@Composable
fun DossierScreen(
    vm: MdtViewModel,
    padding: PaddingValues,
    onPreviewCad: (File) -> Unit,
    onPreviewPdf: (File) -> Unit,
    onOpenLot: () -> Unit,
) {
    // A null project shows the empty card below instead of any tab.
    val current by vm.current.collectAsState()
    // A tab title is kept only when its licence feature is enabled, so the list may hold between
    // zero and four titles, and an index into it can point at a different document from one
    // licence to another.
    val tabs = listOfNotNull(
        "Dossier technique".takeIf { mobileFeatureEnabled(MobileFeature.TECHNICAL_FILE) },
        "Plan de localisation".takeIf { mobileFeatureEnabled(MobileFeature.LOCATION_PLAN) },
        "Plan de situation".takeIf { mobileFeatureEnabled(MobileFeature.SITUATION_PLAN) },
        "Plan d'immatriculation".takeIf { mobileFeatureEnabled(MobileFeature.REGISTRATION) },
    )
    // The index survives configuration changes, but it is only an index into the filtered list,
    // not a tab identity.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val fieldWarning = rememberDocumentFieldWarning()
    Column(Modifier.fillMaxSize().padding(padding)) {
        val project = current
        MdtHeader("Dossier", project?.name ?: "Aucun dessin ouvert")
        // With no project or no enabled tab, only the header and the empty card show;
        // return@Column leaves the column lambda, so the shared warning dialog below is still
        // composed.
        if (project == null || tabs.isEmpty()) {
            Column(Modifier.padding(16.dp)) { EmptyCard("Ouvrez ou créez un dessin pour préparer son dossier.") }
            return@Column
        }
        // A saved index past the end of a shorter list falls back to the first tab; for example,
        // index 3 with only two enabled tabs selects tab 0.
        val selectedTab = tabs.getOrElse(tab) { tabs.first() }
        // The row highlights the title actually shown, which differs from tab after the fallback
        // above.
        ScrollableTabRow(selectedTabIndex = tabs.indexOf(selectedTab), edgePadding = 8.dp) {
            tabs.forEachIndexed { index, title -> Tab(selected = title == selectedTab, onClick = { tab = index }, text = { Text(title) }) }
        }
        // The calque, the reports and the PL take the lot selected in the drawing, or the
        // project's bornes when no lot is selected.
        val docBornes = TemplateV2ProductionEngine.resolvedBornes(project.bornes, project.selectedLot)
        // The weight lets the chosen section fill the height left under the header and the tab
        // row, so its own vertical scroll has a bounded height.
        val sectionModifier = Modifier.fillMaxWidth().weight(1f)
        // The dispatch compares titles, so these strings must match the ones in the tab list
        // exactly; the else branch is the registration plan, the only title left, and passes true
        // to ParcelDocumentForm.
        when (selectedTab) {
            "Dossier technique" -> DtSection(vm, project, docBornes, fieldWarning, onPreviewCad, onPreviewPdf, onOpenLot, sectionModifier)
            "Plan de localisation" -> PlSection(vm, project, docBornes, fieldWarning, onPreviewPdf, onOpenLot, sectionModifier)
            "Plan de situation" -> ParcelDocumentForm(vm, project, false, onPreviewCad, onPreviewPdf, onOpenLot, sectionModifier)
            else -> ParcelDocumentForm(vm, project, true, onPreviewCad, onPreviewPdf, onOpenLot, sectionModifier)
        }
    }
    // A single warning instance is shared by both sections and composed outside the column, so its
    // dialog can appear whichever tab asked for a confirmation.
    fieldWarning.Dialog()
}

@Composable
private fun DtSection(
    vm: MdtViewModel,
    project: ProjectState,
    docBornes: List<Borne>,
    fieldWarning: DocumentFieldWarning,
    onPreviewCad: (File) -> Unit,
    onPreviewPdf: (File) -> Unit,
    onOpenLot: () -> Unit,
    modifier: Modifier,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // The stored scale settings are read again only when the project id changes; the PL's last
    // scale is passed along with the id.
    val settings = remember(project.id) { vm.documentScaleSettings(project.id, project.pl.lastScale) }
    val mainScale = remember(project.id) { mutableIntStateOf(settings.dtMainScale) }
    val mainAuto = remember(project.id) { mutableStateOf(settings.dtMainAuto) }
    val situationScale = remember(project.id) { mutableIntStateOf(settings.dtSituationScale) }
    val situationAuto = remember(project.id) { mutableStateOf(settings.dtSituationAuto) }
    // Eight display toggles, all on at first; the index order matches the label list below and the
    // shown[0] to shown[7] arguments of the preview and export calls.
    val shown = remember { List(8) { mutableStateOf(true) } }
    val points = docBornes.map { Point2(it.x, it.y) }
    // Both recommendations are recomputed from the current bornes on every recomposition.
    val recommendedMain = TemplateV2ProductionEngine.recommendedDtMainScale(points)
    val recommendedSituation = TemplateV2ProductionEngine.recommendedDtSituationScale(points)
    // Keyed on the recommendations and the auto flags, this keeps an automatic scale in step with
    // the bornes: if the main scale is automatic and the recommendation moves from 500 to 1000,
    // mainScale becomes 1000. A manual scale is never touched here.
    LaunchedEffect(recommendedMain, recommendedSituation, mainAuto.value, situationAuto.value) {
        if (mainAuto.value) mainScale.intValue = recommendedMain
        if (situationAuto.value) situationScale.intValue = recommendedSituation
    }
    var scalesOpen by remember { mutableStateOf(false) }
    var formatOpen by remember { mutableStateOf(false) }
    var folderOpen by remember { mutableStateOf(false) }
    val format = remember { mutableStateOf(GeneratedCadFormat.PDF) }
    val withReports = remember { mutableStateOf(true) }
    // The production folder name starts as the project name and resets when another project is
    // opened.
    var folder by remember(project.id) { mutableStateOf(project.name) }
    val dt = project.dt
    // Previews, exports and the field warning all use this copy with automatic dates applied,
    // while the editor below shows and edits the stored dt.
    val effective = dt.withAutomaticDates()
    // The preview coroutine starts only from the block passed to fieldWarning.confirm, together
    // with the label of the button that proceeds despite the warning; the pdf flag picks the PDF
    // or the DXF preview.
    fun preview(pdf: Boolean) = fieldWarning.confirm(effective.documentFields(), "Visualiser quand même") {
        scope.launch(Dispatchers.Main) {
            previewDt(pdf, onPreviewPdf, onPreviewCad, busy, ctx, project, effective, docBornes, project.selectedLot, mainScale, situationScale, shown[0], shown[1], shown[2], shown[3], shown[4], shown[5], shown[6], shown[7])
        }
    }
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = onOpenLot, modifier = Modifier.fillMaxWidth()) { selectLotOutlinedButton() }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            centreLabel()
            Text(dt.centre, style = MaterialTheme.typography.titleSmall)
        }
        // Each edit rebuilds the DT through withField, keyed by the displayed label, and sends the
        // new copy to the view model.
        dt.documentFields().forEach { (label, value) -> ParcelField(label, value, false) { vm.updateDt(dt.withField(label, it)) } }
        OutlinedButton(onClick = { scalesOpen = true }, modifier = Modifier.fillMaxWidth()) { dossierScalesTitle() }
        Text("Plan 1/${mainScale.intValue} · Situation 1/${situationScale.intValue}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        listOf("Angles", "Distances", "Bornes", "Croisillons", "Lots voisins", "Îlots", "Lots de la situation", "Îlots de la situation")
            .forEachIndexed { index, label -> ParcelToggle(label, shown[index].value) { shown[index].value = it } }
        // Every action button is disabled while busy is set, so a second preview or export cannot
        // start on top of a running one.
        OutlinedButton(onClick = { preview(true) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { viewLayerPdfOutlinedButton() }
        OutlinedButton(onClick = { preview(false) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("Visualiser le DXF du calque") }
        Button(
            onClick = { fieldWarning.confirm(effective.documentFields(), "Produire quand même") { formatOpen = true } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { produceTextButton() }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // The drafts are remembered inside this branch, so they are dropped when the dialog closes;
    // each opening starts from the live values, and Cancel leaves those values unchanged.
    if (scalesOpen) {
        val main = remember { mutableIntStateOf(mainScale.intValue) }
        val mainIsAuto = remember { mutableStateOf(mainAuto.value) }
        val situation = remember { mutableIntStateOf(situationScale.intValue) }
        val situationIsAuto = remember { mutableStateOf(situationAuto.value) }
        // Apply copies the drafts into the live scale state and also saves them for the project,
        // so the settings read again at project change match what is shown.
        AlertDialog(
            onDismissRequest = { scalesOpen = false },
            title = { dossierScalesTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ScaleChoice("Plan du lot", main, mainIsAuto, recommendedMain)
                    ScaleChoice("Plan de situation", situation, situationIsAuto, recommendedSituation)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    mainScale.intValue = main.intValue
                    mainAuto.value = mainIsAuto.value
                    situationScale.intValue = situation.intValue
                    situationAuto.value = situationIsAuto.value
                    vm.saveDtScales(project.id, main.intValue, mainIsAuto.value, situation.intValue, situationIsAuto.value)
                    scalesOpen = false
                }) { applyDossierTextButton() }
            },
            dismissButton = { TextButton(onClick = { scalesOpen = false }) { cancelDossierTextButton() } },
        )
    }
    // Apply closes the format dialog and opens the folder dialog in the same step; the reports
    // toggle is passed as extra content below the format options.
    if (formatOpen) {
        FormatDialog({ Text("Format du Dossier Technique") }, format, { formatOpen = false }, { formatOpen = false; folderOpen = true }) {
            ParcelToggle("Rapports DOSSIER, RAPPORT, TABLEAU, RETOUR (RTF et PDF)", withReports.value) { withReports.value = it }
        }
    }
    // Confirming a name closes the dialog before the export coroutine starts, and the run uses the
    // chosen format, the reports flag and the current scales and toggles.
    if (folderOpen) {
        ProductionFolderDialog("Dossier Technique", folder, { folder = it }, { folderOpen = false }) { name ->
            folderOpen = false
            scope.launch(Dispatchers.Main) {
                runDtExport(busy, vm, project, ctx, name, effective, docBornes, project.selectedLot, format.value, withReports.value, mainScale, situationScale, shown[0], shown[1], shown[2], shown[3], shown[4], shown[5], shown[6], shown[7])
            }
        }
    }
}

@Composable
private fun PlSection(
    vm: MdtViewModel,
    project: ProjectState,
    docBornes: List<Borne>,
    fieldWarning: DocumentFieldWarning,
    onPreviewPdf: (File) -> Unit,
    onOpenLot: () -> Unit,
    modifier: Modifier,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // The PL scale settings are read and kept in step with the recommendation in the same way as
    // the DT scales above.
    val settings = remember(project.id) { vm.documentScaleSettings(project.id, project.pl.lastScale) }
    val scale = remember(project.id) { mutableIntStateOf(settings.plScale) }
    val auto = remember(project.id) { mutableStateOf(settings.plAuto) }
    val recommended = TemplateV2ProductionEngine.recommendedPlScale(docBornes.map { Point2(it.x, it.y) })
    LaunchedEffect(recommended, auto.value) { if (auto.value) scale.intValue = recommended }
    var signersOpen by remember { mutableStateOf(false) }
    var scaleOpen by remember { mutableStateOf(false) }
    var formatOpen by remember { mutableStateOf(false) }
    var folderOpen by remember { mutableStateOf(false) }
    // These two are held as MutableState objects rather than delegated vars because the states
    // themselves are passed to reopenPlRevision.
    val reeditOpen = remember { mutableStateOf(false) }
    val selectedRevisionId = remember { mutableStateOf<String?>(null) }
    val format = remember { mutableStateOf(GeneratedCadFormat.PDF) }
    var folder by remember(project.id) { mutableStateOf(project.name) }
    val pl = project.pl
    // The preview and the export get this copy of the PL carrying the scale shown on screen, built
    // from the state at the last recomposition.
    val snapshot = pl.copy(lastScale = scale.intValue)
    // The field warning checks the fields of the copy with automatic dates, while the editor below
    // lists and edits the stored PL fields.
    val fields = pl.withAutomaticDates().documentFields()
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = onOpenLot, modifier = Modifier.fillMaxWidth()) { selectLotEditOutlinedButton() }
        pl.documentFields().forEach { (label, value) -> ParcelField(label, value, false) { vm.updatePl(pl.withField(label, it)) } }
        OutlinedButton(onClick = { signersOpen = true }, modifier = Modifier.fillMaxWidth()) { chiefSignatoryLabel() }
        Text("${pl.chefService} · ${pl.signataire}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(onClick = { scaleOpen = true }, modifier = Modifier.fillMaxWidth()) { plScaleTitle() }
        Text("1/${scale.intValue}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(
            onClick = {
                fieldWarning.confirm(fields, "Visualiser quand même") {
                    // The runner gets the scale state as well as the snapshot, along with the
                    // bornes, the selected lot and busy.
                    scope.launch(Dispatchers.Main) { persistAndPreviewPl(vm, snapshot, project, busy, ctx, docBornes, project.selectedLot, scale, onPreviewPdf) }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Visualiser le Soit-Transmis + PL") }
        Button(
            onClick = { fieldWarning.confirm(fields, "Produire quand même") { formatOpen = true } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { produceTextButton() }
        // The re-edit list is also locked while busy, like the preview and production buttons.
        OutlinedButton(onClick = { reeditOpen.value = true }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { editSavedPlOutlinedButton() }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // The two text drafts start from the stored names each time the dialog opens; only Apply sends
    // them to the view model, and Cancel or dismiss discard them.
    if (signersOpen) {
        var chef by remember { mutableStateOf(pl.chefService) }
        var signataire by remember { mutableStateOf(pl.signataire) }
        AlertDialog(
            onDismissRequest = { signersOpen = false },
            title = { chiefSignatoryLabel() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(chef, { chef = it }, label = { chiefOfServiceLabel() }, singleLine = true)
                    OutlinedTextField(signataire, { signataire = it }, label = { signatoryLabel() }, singleLine = true)
                }
            },
            confirmButton = { TextButton(onClick = { vm.updateSigners(chef, signataire); signersOpen = false }) { applyPlTextButton() } },
            dismissButton = { TextButton(onClick = { signersOpen = false }) { cancelPlTextButton() } },
        )
    }
    // Same draft-and-apply pattern as the DT scales, for the single PL scale, saved through
    // savePlScale.
    if (scaleOpen) {
        val draft = remember { mutableIntStateOf(scale.intValue) }
        val draftAuto = remember { mutableStateOf(auto.value) }
        AlertDialog(
            onDismissRequest = { scaleOpen = false },
            title = { plScaleTitle() },
            text = { ScaleChoice("Plan de localisation", draft, draftAuto, recommended) },
            confirmButton = {
                TextButton(onClick = {
                    scale.intValue = draft.intValue
                    auto.value = draftAuto.value
                    vm.savePlScale(project.id, draft.intValue, draftAuto.value)
                    scaleOpen = false
                }) { applyPlTextButton() }
            },
            dismissButton = { TextButton(onClick = { scaleOpen = false }) { cancelPlTextButton() } },
        )
    }
    // The PL format dialog has no extra content, so it falls back to the default empty slot.
    if (formatOpen) {
        FormatDialog({ plFormatTitle() }, format, { formatOpen = false }, { formatOpen = false; folderOpen = true })
    }
    if (folderOpen) {
        ProductionFolderDialog("Plan de localisation", folder, { folder = it }, { folderOpen = false }) { name ->
            folderOpen = false
            // The export object is built and run inside a main-thread coroutine with the snapshot,
            // the chosen folder name and the chosen format.
            scope.launch(Dispatchers.Main) { PlExportRunner(busy, vm, snapshot, project, ctx, name, docBornes, project.selectedLot, format.value, scale).run() }
        }
    }
    if (reeditOpen.value) {
        // The saved revisions are collected only while this dialog is composed.
        val revisions by vm.plRevisions.collectAsState()
        AlertDialog(
            onDismissRequest = { reeditOpen.value = false },
            title = { choosePlTitle() },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    if (revisions.isEmpty()) Text("Aucun PL enregistré.")
                    // Rows are single-choice by revision id; the chosen id is remembered outside
                    // the dialog, so it is still set when the dialog is opened again.
                    revisions.forEach { revision ->
                        Row(
                            Modifier.fillMaxWidth().selectable(revision.id == selectedRevisionId.value) { selectedRevisionId.value = revision.id },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(revision.id == selectedRevisionId.value, null)
                            Column {
                                // A revision with a blank company name is listed as not provided
                                // instead of as an empty line.
                                if (revision.pl.raisonSociale.isBlank()) notProvidedLabel() else Text(revision.pl.raisonSociale)
                                Text(formatTimestamp(revision.savedAt), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { selectedRevisionId.value?.let { id -> scope.launch(Dispatchers.Main) { reopenPlRevision(vm, id, ctx, busy, reeditOpen, selectedRevisionId) } } },
                    enabled = selectedRevisionId.value != null && !busy.value,
                ) { editTextButton() }
            },
            dismissButton = { TextButton(onClick = { reeditOpen.value = false }) { closeTextButton() } },
        )
    }
}

/** Automatic scale (the recommended one) or a manual 1/N typed in its own dialog. */
@Composable
private fun ScaleChoice(title: String, scale: MutableIntState, auto: MutableState<Boolean>, recommended: Int) {
    // The manual entry dialog is local to this chooser and is separate from the dialog that hosts
    // it.
    var manualOpen by remember { mutableStateOf(false) }
    Column {
        Text(title, style = MaterialTheme.typography.labelLarge)
        // Picking the automatic row sets the scale to the recommendation at once, without waiting
        // for the host dialog's Apply.
        Row(Modifier.fillMaxWidth().selectable(auto.value) { auto.value = true; scale.intValue = recommended }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(auto.value, null)
            Text("Automatique : 1/$recommended")
        }
        // Picking the manual row only opens the entry dialog; the mode and scale change only on
        // OK, so dismissing it keeps the previous choice.
        Row(Modifier.fillMaxWidth().selectable(!auto.value) { manualOpen = true }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(!auto.value, null)
            manualScaleOption()
        }
        if (!auto.value) Text("1/${scale.intValue}")
    }
    if (manualOpen) {
        var text by remember { mutableStateOf("") }
        // Input is trimmed, an optional leading 1/ is dropped, then it is parsed and bounded: " 1/
        // 2500 " gives 2500 and "750" gives 750, while "50", "1:500" or "2 000 000" give null,
        // which marks the field in error and disables OK.
        val value = text.trim().removePrefix("1/").trim().toIntOrNull()?.takeIf { it in 100..1_000_000 }
        AlertDialog(
            onDismissRequest = { manualOpen = false },
            title = { manualScaleTitle() },
            text = { OutlinedTextField(text, { text = it }, placeholder = { Text("1/750") }, isError = text.isNotBlank() && value == null, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { scale.intValue = value!!; auto.value = false; manualOpen = false }, enabled = value != null) { okButton() }
            },
        )
    }
}

/** Format of a production; DXF and DWG only with the CAD export right. */
@Composable
private fun FormatDialog(
    title: @Composable () -> Unit,
    format: MutableState<GeneratedCadFormat>,
    onDismiss: () -> Unit,
    onApply: () -> Unit,
    extra: @Composable () -> Unit = { emptyContent() },
) {
    // The list of offered formats depends on both the CAD export right and canExportFormat for
    // each extension.
    val cad = mobileFeatureEnabled(MobileFeature.CAD_EXPORT)
    val formats = GeneratedCadFormat.entries.filter { canExportFormat(it.extension, cad) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column {
                formats.forEach { option ->
                    Row(Modifier.fillMaxWidth().selectable(option == format.value) { format.value = option }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(option == format.value, null)
                        Text(option.label)
                    }
                }
                extra()
            }
        },
        confirmButton = { TextButton(onClick = onApply, enabled = format.value in formats) { applyFormatTextButton() } },
        dismissButton = { TextButton(onClick = onDismiss) { cancelFormatTextButton() } },
    )
}

/** The DT field behind a label of [documentFields]; a date typed blank becomes automatic again. */
private fun DtInfo.withField(label: String, value: String): DtInfo = when (label) {
    "Lot" -> copy(lot = value)
    "Îlot" -> copy(ilot = value)
    "Titre foncier" -> copy(titreFoncier = value)
    "Morcellement TF" -> copy(morcellementTf = value)
    "Section" -> copy(section = value)
    "Livre foncier" -> copy(livreFoncier = value)
    "Cédant" -> copy(cedant = value)
    "Demandeur" -> copy(demandeur = value)
    "Lotissement" -> copy(lotissement = value)
    "Cabinet" -> copy(cabinet = value)
    "Date de bornage" -> copy(dateBornage = value, dateBornageAutomatic = value.isBlank())
    "Date de consultation" -> copy(dateConsultation = value, dateConsultationAutomatic = value.isBlank())
    else -> this
}

/**
 * Routes a label shown in PlSection to its PL field; a label that matches none returns the PL
 * unchanged, the phone label writes cellulaire, and a blank plan date turns the automatic date
 * back on.
 */
private fun PlInfo.withField(label: String, value: String): PlInfo = when (label) {
    "Nom ou raison sociale" -> copy(raisonSociale = value)
    "Téléphone" -> copy(cellulaire = value)
    "Promoteur" -> copy(promoteur = value)
    "Nature d’occupation" -> copy(natureOccupation = value)
    "Nature d’activité" -> copy(natureActivite = value)
    "NCC" -> copy(ncc = value)
    "Ville" -> copy(ville = value)
    "Commune" -> copy(commune = value)
    "Quartier" -> copy(quartier = value)
    "Lieu-dit" -> copy(lieuDit = value)
    "Lot" -> copy(lot = value)
    "Îlot" -> copy(ilot = value)
    "Section" -> copy(section = value)
    "Parcelle" -> copy(parcelle = value)
    "Propriétaire" -> copy(proprietaire = value)
    "N° de dossier" -> copy(dossier = value)
    "N° de plan" -> copy(numeroPlan = value)
    "Date du plan" -> copy(dateDresse = value, dateDresseAutomatic = value.isBlank())
    else -> this
}
