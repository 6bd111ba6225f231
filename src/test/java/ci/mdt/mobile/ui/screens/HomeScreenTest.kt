package ci.mdt.mobile.ui.screens

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import ci.mdt.mobile.MdtViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Serves files of the test's folder as content://picked/<name>, for reading and writing. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Whatever projection is asked for, it returns one row with only DISPLAY_NAME, set to the
     * URI's last path segment.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * parseMode turns the mode string into open flags, so an export can write through the same URI
     * that an import reads.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: MdtViewModel
    /**
     * Incremented by the onOpenWorkspace callback. Tests compare it with a value read before the
     * action.
     */
    private var workspaceOpened = 0

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        vm = MdtViewModel(compose.activity.application)
        compose.setContent { HomeScreen(vm, PaddingValues(), onOpenWorkspace = { workspaceOpened++ }) }
    }

    /** Background work hands its result to the main looper, which the test runs until [done]. */
    private fun waitFor(timeoutMillis: Long = 10_000, done: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** A dialog opens in a window of its own, which shows once the main looper has run. */
    private fun clickWhenShown(text: String) {
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Index 1 takes the second "Renommer" node, the dialog's confirm button, rather than the row
     * action that opened the dialog.
     */
    private fun rename(name: String) {
        compose.onNodeWithText("Renommer").performClick()
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        compose.onAllNodesWithText("Renommer")[1].performClick()
    }

    private fun picked(name: String): Uri = Uri.parse("content://picked/$name")

    /** Answers the activity the last click started with [uri], as the document picker would. */
    private fun answerPicker(action: String, uri: Uri) {
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // Fails the test if the click started any other action.
        assertEquals(action, started.intent.action)
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Copies PLAN into the cache dir, answers the picker with it, and waits until the workspace
     * opens once more. The import finishes in the background, which is why the count is read after
     * answering.
     */
    private fun importPlan(name: String) {
        File(compose.activity.cacheDir, name).writeText(PLAN)
        compose.onNodeWithText("Ouvrir un plan").performClick()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, picked(name))
        val before = workspaceOpened
        waitFor(10_000) { workspaceOpened > before }
    }

    @Test
    fun pickedDxfBecomesAProjectWithItsPlanAndTheSameFileFindsIt() {
        importPlan("parcelle.dxf")
        val project = vm.current.value!!
        assertEquals("parcelle", project.name)
        val plan = File(vm.projectStore().projectDir(project.id), "Plans/parcelle.dxf")
        assertEquals(PLAN, plan.readText())
        assertEquals(Uri.fromFile(plan).toString(), project.cadUri)

        importPlan("parcelle.dxf")
        assertEquals(project.id, vm.current.value!!.id)
        assertEquals(listOf(project.id), vm.projects.value.map { it.id })
    }

    @Test
    fun blankDrawingStartsAndRecentOnesReopenRenameAndDelete() {
        compose.onNodeWithText("Dessin vierge").performClick()
        val blank = vm.current.value!!
        assertEquals("Dessin 1", blank.name)
        assertTrue(blank.blankDrawing)
        assertEquals(1, workspaceOpened)

        waitFor { vm.projects.value.isNotEmpty() }
        compose.onNodeWithText("Dessin 1").performClick()
        waitFor { workspaceOpened == 2 }

        rename("  Lot   12 ")
        waitFor { vm.projects.value.single().name == "Lot 12" }
        rename("   ")
        // The dialog closing is the signal that the blank rename has been handled.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        assertEquals("Lot 12", vm.projectStore().load(blank.id)!!.name)

        compose.onNodeWithText("Supprimer").performClick()
        waitFor { vm.projects.value.isEmpty() }
        assertNull(vm.projectStore().load(blank.id))
        compose.onAllNodesWithText("Lot 12").assertCountEquals(0)
    }

    @Test
    fun recentProjectIsExportedToAChosenDocumentSharedAndRefusedAsDwg() {
        importPlan("lot.dxf")
        // Each export writes copie.<label> in the cache dir. The DXF must contain "LINE" and the
        // PDF "%PDF". ISO-8859-1 maps every byte to one char, so binary content cannot break the
        // read.
        for ((label, mark) in listOf("DXF" to "LINE", "PDF" to "%PDF")) {
            compose.onNodeWithText("Exporter").performClick()
            clickWhenShown(label)
            waitFor(20_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
            answerPicker(Intent.ACTION_CREATE_DOCUMENT, picked("copie.$label"))
            waitFor(10_000) { File(compose.activity.cacheDir, "copie.$label").length() > 0 }
            assertTrue(File(compose.activity.cacheDir, "copie.$label").readText(Charsets.ISO_8859_1).contains(mark))
        }

        val app = compose.activity.application as Application
        shadowOf(app).clearNextStartedActivities()
        compose.onNodeWithText("Partager").performClick()
        clickWhenShown("DXF")
        // The pickers above are recorded here too; the share is the chooser among them.
        var chooser: Intent? = null
        waitFor(20_000) {
            // Each poll consumes recorded intents, and generateSequence stops at the first null,
            // so the search ends on an empty queue.
            chooser = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared stream is a content URI under the authority ci.mdt.mobile.files.
        assertEquals("ci.mdt.mobile.files", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        compose.onNodeWithText("Exporter").performClick()
        clickWhenShown("DWG")
        // The DWG export ends in a message that contains this text, matched as a substring.
        waitFor(20_000) { compose.onAllNodesWithText("Moteur DWG natif indisponible", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private companion object {
        /**
         * A minimal DXF of group-code and value pairs joined by CRLF, with a trailing CRLF. Its
         * ENTITIES section holds one LINE on layer LIMITES, from (385000, 590000) to (385040,
         * 590030).
         */
        val PLAN = listOf(
            "0", "SECTION", "2", "ENTITIES",
            "0", "LINE", "8", "LIMITES", "10", "385000", "20", "590000", "11", "385040", "21", "590030",
            "0", "ENDSEC", "0", "EOF",
        ).joinToString("\r\n", postfix = "\r\n")
    }
}
