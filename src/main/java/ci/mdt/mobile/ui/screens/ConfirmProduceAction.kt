/*
 * Collects the document fields that the chosen output uses and hands each label, with its current
 * value, to the field warning for confirmation. Which fields are listed depends on whether
 * registration is on and which output was picked. Each value is read through parcelValue, which is
 * given both the info map and the overrides. Accepting the warning runs a ProduceWarningAction,
 * which receives every input this class holds.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.IdentificationLot
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.templates.ParcelCrs
import ci.mdt.mobile.templates.ParcelOutput
import ci.mdt.mobile.ui.ProducedDocumentBundle
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Shows the document fields the chosen output uses and asks for confirmation before
 *  producing or previewing it. */
internal class ConfirmProduceAction(
    private val option: ParcelOutput,
    private val registration: Boolean,
    private val fieldWarning: DocumentFieldWarning,
    private val info: Map<String, String>,
    private val overrides: MutableState<Map<String, String>>,
    private val autoCrs: ParcelCrs?,
    private val identification: IdentificationData?,
    private val selected: SelectedLotData?,
    private val lots: List<IdentificationLot>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val multi: MutableState<Boolean>,
    private val onSaved: (String, ProducedDocumentBundle) -> Unit,
    private val onOpenCad: (File) -> Unit,
    private val onPreview: (File) -> Unit,
    private val context: Context,
    private val logoDir: File,
    private val contours: List<List<Point2>>,
    private val cad: Boolean,
    private val projectDir: File,
    private val mode: String,
    private val pendingOutput: MutableState<ParcelOutput?>
) : () -> Unit {
    override fun invoke() {
        // PREVIEW and OPEN only show a document, so they get the viewing button text, and
        // ProduceWarningAction produces them at once instead of leaving them pending.
        val readOnly = option == ParcelOutput.PREVIEW || option == ParcelOutput.OPEN
        // Without registration, only psFields are checked. With registration, the checked list
        // starts from imFields and adds reportFields for WORD, reportFields plus cabinet and
        // geometre for COMPLETE, and only cabinet and geometre for any other output. For example,
        // a registered PREVIEW checks imFields plus the two office fields.
        val fields = if (!registration) psFields
            else if (option == ParcelOutput.WORD) imFields + reportFields
            else if (option == ParcelOutput.COMPLETE) imFields + reportFields + listOf("cabinet" to "Cabinet", "geometre" to "Géomètre")
            else imFields + listOf("cabinet" to "Cabinet", "geometre" to "Géomètre")
        // The readOnly flag picks the button text and is also passed on as ProduceWarningAction's
        // preview flag, so the dialog wording and what happens after acceptance always match.
        fieldWarning.confirm(fields.map { (key, label) -> label to parcelValue(info, overrides, key) }, if (readOnly) "Visualiser quand même" else "Produire quand même", ProduceWarningAction(readOnly, option, info, autoCrs, identification, selected, lots, scope, busy, message, error, overrides, multi, onSaved, onOpenCad, onPreview, registration, context, logoDir, contours, cad, projectDir, mode, pendingOutput))
    }
}
