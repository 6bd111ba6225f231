package ci.mdt.mobile.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun persistAndPreviewPl(
    model: MdtViewModel,
    info: PlInfo,
    project: ProjectState,
    busy: MutableState<Boolean>,
    ctx: Context,
    docBornes: List<Borne>,
    selectedLot: SelectedLotData?,
    scale: MutableIntState,
    onPreviewPdf: (File) -> Unit
) {
    busy.value = true
    // Second argument is passed as false here.
    val persistedProject = model.persistPlSnapshot(info, false)
    // Fall back to the current project when nothing was persisted
    val effectiveProject = persistedProject ?: project
    // Any exception from preview generation is captured, so busy is always cleared below and the
    // failure surfaces as a toast; cancellation is rethrown after busy is cleared.
    val bundle = runCatching {
        withContext(Dispatchers.IO) {
            buildPlPreviewBundle(ctx, effectiveProject, info, docBornes, selectedLot, scale)
        }
    }
    // Cleared before the callback or toast, so the preview opens with busy already false.
    busy.value = false
    bundle.onSuccess(onPreviewPdf).onFailure {
        if (it is CancellationException) throw it
        // Falls back to a fixed text when the exception has no message.
        Toast.makeText(ctx, it.message ?: "Visualisation Soit-Transmis + PL impossible", Toast.LENGTH_LONG).show()
    }
}
