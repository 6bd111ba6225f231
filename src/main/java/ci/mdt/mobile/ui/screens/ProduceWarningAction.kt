/*
 * Runs once the user accepts the field warning. If preview is set, it calls produceDocument on the
 * chosen output straight away and passes on every captured input: parcel data, coroutine scope,
 * status states, callbacks and folders. Otherwise it only writes the output into pendingOutput, so
 * production then takes place only where that state is read.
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

/**
 * Every input is fixed at construction. busy, message, error, overrides, multi and pendingOutput
 * are Compose MutableState objects shared with the screen, so writes made through them show up
 * there.
 */
internal class ProduceWarningAction(
    private val preview: Boolean,
    private val option: ParcelOutput,
    private val info: Map<String, String>,
    private val autoCrs: ParcelCrs?,
    private val identification: IdentificationData?,
    private val selected: SelectedLotData?,
    private val lots: List<IdentificationLot>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val overrides: MutableState<Map<String, String>>,
    private val multi: MutableState<Boolean>,
    private val onSaved: (String, ProducedDocumentBundle) -> Unit,
    private val onOpenCad: (File) -> Unit,
    private val onPreview: (File) -> Unit,
    private val registration: Boolean,
    private val context: Context,
    private val logoDir: File,
    private val contours: List<List<Point2>>,
    private val cad: Boolean,
    private val projectDir: File,
    private val mode: String,
    private val pendingOutput: MutableState<ParcelOutput?>
) : () -> Unit {
    /**
     * ConfirmProduceAction sets preview to true only for PREVIEW and OPEN. Writing pendingOutput
     * replaces any output already pending rather than queueing a second one.
     */
    override fun invoke() {
        // Previews are produced right away; other outputs are kept pending for a later step
        if (preview) option.produceDocument(info, autoCrs, identification, selected, lots, scope, busy, message, error, overrides, multi, onSaved, onOpenCad, onPreview, registration, context, logoDir, contours, cad, projectDir, mode)
        else pendingOutput.value = option
    }
}
