/*
 * Runs the DT export off the main thread and reports the result to the user. The busy flag
 * brackets the work, the bundle is produced on the IO dispatcher, and the outcome goes either to
 * the view model's save announcement or to a toast.
 */
package ci.mdt.mobile.ui.screens

import android.widget.Toast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runDtExport(
    busy:androidx.compose.runtime.MutableState<Boolean>,
    vm:ci.mdt.mobile.MdtViewModel,
    project:ci.mdt.mobile.model.ProjectState,
    ctx:android.content.Context,
    folder:String,
    effective:ci.mdt.mobile.model.DtInfo,
    docBornes:List<ci.mdt.mobile.model.Borne>,
    selectedLot:ci.mdt.mobile.model.SelectedLotData?,
    format:ci.mdt.mobile.cad.GeneratedCadFormat,
    withReports:Boolean,
    mainScale:androidx.compose.runtime.MutableIntState,
    situationScale:androidx.compose.runtime.MutableIntState,
    showMainAngles:androidx.compose.runtime.MutableState<Boolean>,
    showMainDistances:androidx.compose.runtime.MutableState<Boolean>,
    showMainBornes:androidx.compose.runtime.MutableState<Boolean>,
    showMainCrosses:androidx.compose.runtime.MutableState<Boolean>,
    showMainNeighborLots:androidx.compose.runtime.MutableState<Boolean>,
    showMainIlots:androidx.compose.runtime.MutableState<Boolean>,
    showSituationLots:androidx.compose.runtime.MutableState<Boolean>,
    showSituationIlots:androidx.compose.runtime.MutableState<Boolean>
){
// Set before the work starts so the screen can show progress; it is cleared before either outcome
// is handled, cancellation included.
busy.value=true
    // runCatching turns any throwable from production into a Result, so the busy reset below runs
    // whatever the outcome.
    val generated=runCatching{
        // Document generation runs on the IO dispatcher, and the caller resumes on its own
        // dispatcher afterwards, where the toast and the announcement run.
        withContext(Dispatchers.IO){
            produceDtExportBundle(
                vm,
                project,
                ctx,
                folder,
                effective,
                docBornes,
                selectedLot,
                format,
                withReports,
                mainScale,
                situationScale,
                showMainAngles,
                showMainDistances,
                showMainBornes,
                showMainCrosses,
                showMainNeighborLots,
                showMainIlots,
                showSituationLots,
                showSituationIlots
            )
        }
    }
    busy.value=false
    generated.onSuccess{
        // The first argument is a display label for the destination; the bundle supplies its
        // primary entry, directory and count.
        vm.announceSaved(
            "Téléchargements / $folder",
            it.primary,
            it.directory,
            it.count
        )
    }.onFailure{
        // runCatching also captures coroutine cancellation; rethrowing it keeps the coroutine
        // cancelled instead of showing an error toast.
        if(it is CancellationException)throw it
        // Falls back to a fixed message when the exception carries none.
        Toast.makeText(ctx,it.message?:"Production DT impossible",Toast.LENGTH_LONG).show()
    }
}
