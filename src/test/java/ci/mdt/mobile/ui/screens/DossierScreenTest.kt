/*
 * Drives the dossier screen with Robolectric and the Compose test APIs. Each test fills fields by
 * label, taps buttons and dialog actions, then checks the view model, the project store, toasts
 * and the Downloads media store. setUp registers PickedFiles under "picked", builds a view model
 * holding a blank project and a selected lot, and renders DossierScreen with callbacks that
 * collect handed-over files into cads and pdfs. Background results reach the UI through the main
 * looper, so every tap first waits, idling that looper, until its text appears. Production tests
 * end by naming a folder in a dialog, then wait for a toast or savedArtifact and list
 * Download/<folder>/.
 */
package ci.mdt.mobile.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DossierScreenTest {
    /**
     * The rule launches a bare ComponentActivity. Its application backs the view model, and its
     * content resolver and cache dir serve the provider and download checks.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: MdtViewModel
    /**
     * Filled by the callbacks passed to DossierScreen. A non-empty list means the screen handed a
     * preview file to its caller.
     */
    private val pdfs = mutableListOf<File>()
    private val cads = mutableListOf<File>()
    /**
     * Throws if no project is current; setUp prevents that by creating one before any test runs.
     */
    private val id get() = vm.current.value!!.id

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        vm = MdtViewModel(compose.activity.application)
        vm.createBlank("Parcelle 12")
        // The lot is a 30 m by 40 m rectangle in UTM zone 30 north. The selected point (385015,
        // 590020) is its centre: 385000 + 30/2 and 590000 + 40/2.
        vm.updateSelectedLot(SelectedLotData(LOT, Point2(385015.0, 590020.0), utmZone = 30, northern = true, lotLabel = "12", ilotLabel = "3"))
        // The callbacks are positional: the first collects into cads, the second into pdfs, and
        // the last does nothing.
        compose.setContent { DossierScreen(vm, PaddingValues(), { cads += it }, { pdfs += it }, {}) }
    }

    /** Background work hands its result to the main looper, which the test runs until [done]. */
    private fun waitFor(timeoutMillis: Long = 20_000, done: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    /**
     * Counts nodes whose text equals the argument exactly. Unlike assertExists,
     * fetchSemanticsNodes returns an empty list on no match, so this can be polled inside waitFor.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps a tab, a dialog button or a button of the scrolled DT / PL section. */
    private fun tap(text: String, scroll: Boolean = false) {
        // Dialogs and sections appear only after the looper has run, so the text is awaited before
        // the click.
        waitFor { shown(text) }
        // The first match is taken because a label such as "Produire" can occur more than once.
        // Scrolling is asked for only for buttons further down the column.
        compose.onAllNodesWithText(text).onFirst().apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * Matches the single editable node whose text includes the label, brings it into view, then
     * replaces its whole contents with the value.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    private fun typeInDialog(label: String?, value: String) {
        // Restricts matching to text fields inside a dialog window. With a null label the dialog
        // must hold exactly one field, because onNode fails when several match.
        val field = hasSetTextAction() and hasAnyAncestor(isDialog())
        waitFor { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(if (label == null) field else field and hasText(label)).performTextReplacement(value)
    }

    /** The parcel forms are lazy lists: the row is brought into the list before it is used. */
    private fun inForm(matcher: SemanticsMatcher) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)

    /**
     * Scrolls the lazy list until the row exists, then clicks the first node with that text.
     */
    private fun tapInForm(text: String) {
        inForm(hasText(text))
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    /**
     * The "Champs requis vides" dialog lists the empty required fields. Its confirm text depends
     * on the flow, so the caller passes "Visualiser quand même" or "Produire quand même".
     */
    private fun proceedDespiteWarning(action: String) {
        waitFor { shown("Champs requis vides") }
        tap(action)
    }

    private fun produceInto(folder: String) {
        typeInDialog("Nom du dossier", folder)
        // The button is matched inside the dialog so that the section's own "Produire" button is
        // not taken.
        compose.onNode(hasText("Produire") and hasAnyAncestor(isDialog())).performClick()
    }

    /**
     * ShadowToast counts toasts across the whole test, so a second preview waits for 2. The 60 s
     * timeout leaves room for document generation.
     */
    private fun toastShown(count: Int) = waitFor(60_000) { ShadowToast.shownToastCount() >= count }

    /**
     * Keeps the display names of Downloads rows whose relative path is exactly
     * "Download/<folder>/". The names are sorted so assertions compare in a fixed order; an empty
     * list means nothing was published there.
     */
    private fun downloads(folder: String): List<String> =
        compose.activity.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH), null, null, null,
        )!!.use { cursor ->
            buildList { while (cursor.moveToNext()) if (cursor.getString(1) == "Download/$folder/") add(cursor.getString(0)) }
        }.sorted()

    @Test
    fun dossierDataSignersAndScalesAreFoundAfterReopening() {
        type("Titre foncier", "TF 1234")
        type("Date de bornage", "09/05/2026")
        tap("Échelles du Dossier Technique", scroll = true)
        tap("Manuelle…  (1/N ou N)")
        // The manual dialog is given "1/750" here and a bare "3000" later; the assertion below
        // expects 750 and 3000, so both forms are accepted.
        typeInDialog(null, "1/750")
        tap("OK")
        tap("Appliquer")

        tap("Plan de localisation")
        type("Nom ou raison sociale", "Société Alpha")
        tap("Chef / Signataire", scroll = true)
        typeInDialog("Chef de service", "M. Yao KOUASSI")
        typeInDialog("Signataire", "M. Ali TRAORÉ")
        tap("Appliquer")
        tap("Échelle du Plan de localisation", scroll = true)
        tap("Manuelle…  (1/N ou N)")
        typeInDialog(null, "3000")
        tap("OK")
        tap("Appliquer")
        // Waits until the store holds the signer, the last value applied, so the reopened model
        // reads the saved project rather than a partial one.
        waitFor { vm.projectStore().load(id)?.pl?.signataire == "M. Ali TRAORÉ" }

        // A fresh view model on the same application can only see what was persisted, not the
        // first model's memory.
        val reopened = MdtViewModel(compose.activity.application)
        assertTrue(runBlocking { reopened.openProjectAsync(id) })
        val project = reopened.current.value!!
        assertEquals("TF 1234", project.dt.titreFoncier)
        assertEquals("09/05/2026", project.dt.dateBornage)
        // Typing a date by hand turns the automatic bornage date off.
        assertFalse(project.dt.dateBornageAutomatic)
        assertEquals("Société Alpha", project.pl.raisonSociale)
        assertEquals("M. Yao KOUASSI" to "M. Ali TRAORÉ", project.pl.chefService to project.pl.signataire)
        val scales = reopened.documentScaleSettings(id)
        assertEquals(listOf(750, 3000), listOf(scales.dtMainScale, scales.plScale))
        assertFalse(scales.dtMainAuto || scales.plAuto)
        // The DT situation scale was never set, so it is the one scale still automatic.
        assertTrue(scales.dtSituationAuto)
    }

    @Test
    fun dtCalquePreviewAsPdfAndAsDxfEndsInTheEnginesMessage() {
        tap("Visualiser le PDF du calque", scroll = true)
        proceedDespiteWarning("Visualiser quand même")
        toastShown(1)
        tap("Visualiser le DXF du calque", scroll = true)
        proceedDespiteWarning("Visualiser quand même")
        toastShown(2)
        assertEquals("Structure TEXT officielle inattendue pour le HANDLE 4B6.", ShadowToast.getTextOfLatestToast())
        assertTrue(pdfs.isEmpty() && cads.isEmpty())
    }

    @Test
    fun dtProductionNamesTheOneEmptyFieldThenEndsInTheEnginesMessageWithNothingPublished() {
        listOf(
            "Titre foncier" to "TF 1234", "Morcellement TF" to "M 5", "Section" to "B", "Livre foncier" to "ALOBE",
            "Demandeur" to "M. Koné", "Lotissement" to "Extension", "Cabinet" to "Cabinet Géo",
        ).forEach { (label, value) -> type(label, value) }
        tap("Produire", scroll = true)
        waitFor { shown("Champs requis vides") }
        compose.onNode(hasText("• Cédant")).assertExists()
        tap("Produire quand même")
        tap("Appliquer")
        produceInto("DT Parcelle 12")
        toastShown(1)
        assertEquals("Structure TEXT officielle inattendue pour le HANDLE 4B6.", ShadowToast.getTextOfLatestToast())
        assertNull(vm.savedArtifact.value)
        assertEquals(emptyList<String>(), downloads("DT Parcelle 12"))
        // list() returns null and the !! throws if the DT directory is missing, so the test also
        // requires that the folder exists, empty.
        assertEquals(0, File(vm.projectStore().projectDir(id), "DT").list()!!.size)
    }

    @Test
    fun soitTransmisAndPlPreviewSavesTheRevisionThenEndsInTheEnginesMessage() {
        tap("Plan de localisation")
        type("Nom ou raison sociale", "Société Alpha")
        tap("Visualiser le Soit-Transmis + PL", scroll = true)
        proceedDespiteWarning("Visualiser quand même")
        toastShown(1)
        // Only the start of the message is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sous-classe AcDbRasterImage introuvable pour "))
        assertEquals(listOf("Société Alpha"), vm.plRevisions.value.map { it.pl.raisonSociale })
        assertTrue(pdfs.isEmpty())
    }

    @Test
    fun plProductionSavesTheRevisionThenEndsInTheEnginesMessage() {
        tap("Plan de localisation")
        tap("Produire", scroll = true)
        proceedDespiteWarning("Produire quand même")
        // After the warning a format dialog appears, and it must be applied before the folder-name
        // dialog opens.
        waitFor { shown("Format du Plan de localisation") }
        tap("Appliquer")
        produceInto("PL Parcelle 12")
        toastShown(1)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sous-classe AcDbRasterImage introuvable pour "))
        assertEquals(1, vm.plRevisions.value.size)
        assertNull(vm.savedArtifact.value)
        assertEquals(emptyList<String>(), downloads("PL Parcelle 12"))
    }

    @Test
    fun savedPlRevisionIsReopenedForEditing() {
        runBlocking { vm.persistPlSnapshot(vm.current.value!!.pl.copy(raisonSociale = "Société Alpha")) }
        vm.updatePl(vm.current.value!!.pl.copy(raisonSociale = "Société Beta"))
        tap("Plan de localisation")
        tap("Rééditer un PL enregistré", scroll = true)
        tap("Société Alpha")
        tap("Rééditer")
        waitFor { vm.current.value!!.pl.raisonSociale == "Société Alpha" }
        assertEquals("Plan de localisation rouvert.", ShadowToast.getTextOfLatestToast())
        // The revision picker dialog has closed once the PL is reopened.
        assertFalse(shown("Choisir le PL à rééditer"))
    }

    @Test
    fun situationPlanIsPreviewedAndProducedAsPdfDxfAndPng() {
        tap("Plan de situation")
        inForm(hasText("Demandeur"))
        listOf("Lotissement" to "Extension", "Titre foncier" to "TF 1234", "Demandeur" to "M. Koné").forEach { (label, value) ->
            inForm(hasSetTextAction() and hasText(label))
            compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
        }
        tapInForm("Logo DGI")
        tapInForm("Visualiser le plan")
        waitFor { pdfs.isNotEmpty() }
        // Only the first 5 bytes are decoded; "%PDF" is the PDF file signature.
        assertTrue(pdfs.single().readBytes().decodeToString(endIndex = 5).startsWith("%PDF"))
        for ((label, extension) in listOf("Plan PDF" to "pdf", "Dessin DXF" to "dxf", "Image PNG" to "png")) {
            tapInForm(label)
            produceInto("PS $extension")
            waitFor(60_000) { vm.savedArtifact.value != null }
            assertEquals("Téléchargements / PS $extension", vm.savedArtifact.value!!.title)
            assertEquals(listOf("PLAN_DE_SITUATION.$extension"), downloads("PS $extension"))
            // Clearing the artifact makes the next iteration's waitFor see only the new one.
            vm.clearSavedArtifact()
        }
    }

    @Test
    fun registrationPlanIsProducedAsCompleteDossierWithWordDocumentsAndAsPng() {
        // The CSV uses ";" separators and decimal commas. The report assertion below expects X as
        // 385100.5000, with a point and four decimals.
        File(compose.activity.cacheDir, "rattachement.csv").writeText("Nom;X;Y\nR1;385100,5;590100,25\n")
        tap("Plan d'immatriculation", scroll = true)
        tapInForm("Certificat foncier")
        tapInForm("Importer TXT / CSV")
        // The import starts the system document picker. Robolectric records that intent, and the
        // test answers it with the provider URI of the CSV.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/rattachement.csv")))
        // The point count label confirms that one row was parsed.
        waitFor { shown("Points de rattachement : 1") }

        tapInForm("Dossier complet")
        proceedDespiteWarning("Produire quand même")
        produceInto("IM complet")
        waitFor(60_000) { vm.savedArtifact.value != null }
        val files = downloads("IM complet")
        // The expected list is written in sorted order to match what downloads returns.
        assertEquals(
            listOf("PLAN_IMMATRICULATION.dxf", "PLAN_IMMATRICULATION.pdf", "SANS_REFERENCE_DOSSIER_DOMAINE_RURAL.docx", "SANS_REFERENCE_RAPPORT_DOMAINE_RURAL.docx", "SANS_REFERENCE_RETOUR_DOMAINE_RURAL.docx", "SANS_REFERENCE_TABLEAU_DE_COORDONNEES_DOMAINE_RURAL.docx"),
            files,
        )
        val report = File(vm.savedArtifact.value!!.folderPath, "SANS_REFERENCE_RAPPORT_DOMAINE_RURAL.docx")
        // A .docx is a zip archive, and word/document.xml holds its body text.
        assertTrue(ZipFile(report).use { zip -> zip.getInputStream(zip.getEntry("word/document.xml")).readBytes().decodeToString() }.contains("385100.5000"))
        vm.clearSavedArtifact()

        tapInForm("Image PNG")
        proceedDespiteWarning("Produire quand même")
        produceInto("IM png")
        waitFor(60_000) { vm.savedArtifact.value != null }
        assertEquals(listOf("PLAN_IMMATRICULATION.png"), downloads("IM png"))
    }

    private companion object {
        /**
         * Corners in order, counter-clockwise from the south-west corner: 30 m east, then 40 m
         * north, then back west.
         */
        val LOT = listOf(Point2(385000.0, 590000.0), Point2(385030.0, 590000.0), Point2(385030.0, 590040.0), Point2(385000.0, 590040.0))
    }
}
