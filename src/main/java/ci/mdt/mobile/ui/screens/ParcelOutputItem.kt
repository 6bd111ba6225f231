/*
 * Renders one action button per lazy list row for producing a parcel output. The ParcelOutput at
 * index i is combined with the screen's data, state holders and callbacks into a
 * ConfirmProduceAction. That action is remembered across recompositions and used as the button's
 * onClick. The row's style depends on the output kind and the registration flag. The button is
 * disabled while busyDelegate holds true or usable is false.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.IdentificationLot
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.templates.ParcelCrs
import ci.mdt.mobile.templates.ParcelOutput
import ci.mdt.mobile.ui.ProducedDocumentBundle
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ParcelOutputItem(
    private val items: List<ParcelOutput>,
    private val registration: Boolean,
    private val fieldWarning: DocumentFieldWarning,
    private val overridesDelegate: androidx.compose.runtime.MutableState<Map<String, String>>,
    private val info: Map<String, String>,
    private val busyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val messageDelegate: androidx.compose.runtime.MutableState<String>,
    private val errorDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val autoCrs: ParcelCrs?,
    private val multiDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val identification: IdentificationData?,
    private val selected: SelectedLotData?,
    private val lots: List<IdentificationLot>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val logoDir: File,
    private val contours: List<List<Point2>>,
    private val cad: Boolean,
    private val projectDir: File,
    private val mode: String,
    private val onSaved: (String, ProducedDocumentBundle) -> Unit,
    private val onOpenCad: (File) -> Unit,
    private val onPreview: (File) -> Unit,
    private val usable: Boolean,
    private val pendingOutputDelegate: androidx.compose.runtime.MutableState<ParcelOutput?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val output = items[i]
        // The action is rebuilt only when one of these keys changes; pendingOutputDelegate and
        // usable are not keys, so a change to just those reuses the existing action.
        val action =
            remember(
                output,
                registration,
                fieldWarning,
                overridesDelegate,
                info,
                busyDelegate,
                messageDelegate,
                errorDelegate,
                autoCrs,
                multiDelegate,
                identification,
                selected,
                lots,
                this@ParcelOutputItem.scope,
                context,
                logoDir,
                contours,
                cad,
                projectDir,
                mode,
                onSaved,
                onOpenCad,
                onPreview,
            ) {
                ConfirmProduceAction(output, registration, fieldWarning, info, overridesDelegate, autoCrs, identification, selected, lots, this@ParcelOutputItem.scope, busyDelegate, messageDelegate, errorDelegate, multiDelegate, onSaved, onOpenCad, onPreview, context, logoDir, contours, cad, projectDir, mode, pendingOutputDelegate)
            }
        // COMPLETE always gets a filled Button, and PDF gets one only when registration is false;
        // PDF with registration true falls to the outlined branch, as does every other output.
        if (output == ParcelOutput.COMPLETE || (output == ParcelOutput.PDF && !registration)) {
            // Reading busyDelegate.value during composition subscribes this row to that state, so
            // flipping it recomposes the row and toggles enabled.
            Button(onClick = action, enabled = usable && !busyDelegate.value) { FilledButtonLabel(output)(this) }
        } else {
            OutlinedButton(onClick = action, enabled = usable && !busyDelegate.value) { OutlinedButtonLabel(output)(this) }
        }
    }
}
